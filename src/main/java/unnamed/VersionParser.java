/*
 * Packs up to four numeric fields, split at '.' or '_', into a long with 16 bits each, first field
 * highest; "1.2_3" gives 1<<48 | 2<<32 | 3<<16.
 */
package unnamed;

public final class VersionParser {
  public static long parseVersion(String version) {
    long versionNumber = 0;
    int endPos = 0;

    for (int i = 0; i < 4; i++) {
      // Shifting on every pass, even past the end of the string, leaves missing trailing fields as
      // 0.
      versionNumber <<= 16;

      if (endPos < version.length()) {
        try {
          int nextPos = version.indexOf(".", endPos);
          if (nextPos == -1) {
            nextPos = version.length();
          }

          int underscorePos = version.indexOf("_", endPos);
          if (underscorePos != -1 && underscorePos < nextPos) {
            nextPos = underscorePos;
          }

          String s = version.substring(endPos, nextPos);
          endPos = nextPos + 1;
          // endPos has already moved past this field, so a non-numeric field counts as 0 and
          // parsing continues with the next one.
          versionNumber += Integer.parseInt(s);
        } catch (Exception e) {
        }
      }
    }

    return versionNumber;
  }
}
