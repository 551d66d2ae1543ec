/*
 * Splits a string on one character into a Vector of its pieces, keeping empty ones. For example,
 * "a,,b" gives a, empty, b, and "a," gives a, empty.
 */
package unnamed;

import java.util.Vector;

public final class SplitVector extends Vector {
  public SplitVector(String s, char separator) {
    int sLength = s.length();
    int i = 0;

    if (sLength > 0) {
      while (i < sLength) {
        int j = i;
        while (j < sLength && s.charAt(j) != separator) {
          j++;
        }

        this.addElement(s.substring(i, j));
        i = j + 1;
      }

      // The loop stops just past a final separator, so the empty last piece is added here; empty
      // input yields no elements.
      if (s.charAt(sLength - 1) == separator) {
        this.addElement("");
      }
    }
  }
}
