/*
 * Static build identity: version name, build number, an optional suffix and a build date held as
 * the integer form of an eight-digit string.
 */
package unnamed;

public final class VersionInfo {
    public static int buildDate;
    public static String extraInfo;
    public static String suffix = "";
    public static int buildNumber = Integer.parseInt("1320");
    public static String versionName = "1.6.36 ";

    static {
        String tmp = "20160729";
        buildDate = 0;
        buildDate = Integer.parseInt(tmp);
    }
}
