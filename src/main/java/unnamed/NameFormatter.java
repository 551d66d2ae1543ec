/*
 * Turns a class-style name into space-separated words. A space goes before each uppercase letter
 * whose previous character was not uppercase, and '$' is dropped, so "MainActivity$Inner" becomes
 * "Main Activity Inner".
 */
package unnamed;

import java.util.Vector;

public final class NameFormatter {
    static {
        new Vector();
        new Vector();
    }

    public static String toWords(String s) {
        StringBuffer out = new StringBuffer();
        boolean lower = false;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (lower) {
                    out.append(' ');
                    lower = false;
                }
            } else {
                lower = true;
            }
            if (ch != '$') {
                out.append(ch);
            }
            i++;
        }
        return out.toString();
    }
}
