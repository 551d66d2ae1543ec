/*
 * Integer and string mixing helpers that fold names and numeric codes into hashes with a fixed
 * count of decimal digits, and into short strings drawn from a 16-character table. computeHash
 * hashes a name, splits the code by a divisor derived from that hash, interleaves the digits and
 * then fixes the length with normalizeDigits. makeCheckChars, toHex, scramble and makeSuffix map
 * values onto the table one nibble at a time.
 */
package unnamed;

public class CodeHasher {
    protected static char[] alphabet;

    static {
        int sze = "adgjmptwbehknqux".length();
        alphabet = new char[sze];
        for (int i = 0; i < sze; i++) {
            alphabet[i] = "adgjmptwbehknqux".charAt(i);
        }
    }

    /**
     * A non-negative value is cut to normalizeTo digits by dropping low digits, or grown by
     * multiplying by 9 until it has that many. With 6, for example, 1234567 gives 123456, and 12
     * goes 108, 972, 8748, 78732, 708588.
     */
    public static int normalizeDigits(int hash, int normalizeTo) {
        if (hash < 0) {
            hash = -hash;
        }
        int pva = 1;
        for (int i = 0; i < normalizeTo; i++) {
            pva *= 10;
        }
        int lim = pva / 10;
        while (hash >= pva) {
            hash /= 10;
        }
        if (hash == 0) {
            hash = 987654;
        }
        while (hash < lim) {
            hash *= 9;
        }
        return hash;
    }

    public static int computeHash(int code, String name) {
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            hash = (hash + name.charAt(i)) << 1;
        }
        int code2 = 0;
        try {
            // Example with name "a" and code 100000: hash is 194, armature 195 and asn "512".
            // 100000 % 195 + 194 = 354, which normalizes to 258066. Reversed this is 660852, and
            // putting '5' at index 1 and '1' at index 6 gives 65608512.
            int armature = (hash % 10000) + 1;
            String asn = Integer.toString(code / armature);
            StringBuffer rev = new StringBuffer(Integer.toString(normalizeDigits((code % armature) + hash, 6)));
            rev.reverse();
            rev.insert(1, asn.charAt(0));
            rev.insert(6, asn.charAt(1));
            code2 = Integer.parseInt(rev.toString());
        } catch (Exception e) {
            System.out.println("Warning - hash failed  for " + code + " " + hash + ", " + e);
            code2 = code + hash;
        }
        return normalizeDigits(code2, 8);
    }

    public static String toHex(long n) {
        StringBuffer b = new StringBuffer();
        while (n != 0) {
            // Emits the low nibble first, so 0x12 yields alphabet[2] then alphabet[1], and zero
            // yields an empty string.
            b.append(alphabet[(int) (15 & n)]);
            n >>>= 4;
        }
        return b.toString();
    }

    protected static char[] scramble(String text) {
        try {
            if (text.length() != 6) {
                throw new Exception("incorrect length");
            }
            char[] chars = text.toCharArray();
            for (int i = 0; i < 6; i++) {
                // Each character is shifted by seven times its position and taken modulo 16. For
                // example, '0' at position 1 gives (48 + 7) % 16 = 7.
                int index = (chars[i] + i * 7) % 16;
                chars[i] = alphabet[index];
            }
            return chars;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected static char[] makeCheckChars(String serial, String extra) {
        char[] cs = new char[2];
        int verifier = computeHash(serial.hashCode(), extra);
        for (int i = 0; i < 2; i++) {
            cs[i] = alphabet[verifier & 15];
            verifier >>>= 4;
        }
        return cs;
    }

    public static int computeRatio(int x, String y) {
        if (y.length() > 10) {
            y = y.substring(0, 5) + y.substring(y.length() - 5);
        }
        String y2 = y.toLowerCase();
        int r = 0;
        for (int i = 0; i < y2.length(); i++) {
            if (r == 0) {
                r = -1;
            }
            // r restarts at -1 whenever integer division brings it to zero, and an empty y returns
            // 0.
            r = (r * x) / y2.charAt(i);
        }
        return r;
    }

    protected static char[] makeSuffix(String user) {
        int sum = -1;
        for (int i = 0; i < user.length(); i++) {
            sum -= user.charAt(i);
        }
        if (sum < 0) {
            sum = -sum;
        }
        if (sum == 0) {
            sum = 123;
        }
        // Empty input gives 1, then 15, then 225 (0xE1), which yields alphabet[1] followed by
        // alphabet[14].
        while (sum <= 15) {
            sum *= 15;
        }
        int sum2 = sum % 256;
        char[] result = {alphabet[sum2 & 15], alphabet[(sum2 & 240) >>> 4]};
        return result;
    }

    public static int sumChars(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        return sum;
    }

    public static String extractDigits(String s) {
        String ret = null;
        if (s != null && s.length() > 0) {
            String s2 = s.trim();
            StringBuffer digits = new StringBuffer(15);
            for (int i = 0; i < s2.length(); i++) {
                char ch = s2.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    digits.append(ch);
                }
            }
            ret = digits.toString();
            // Only the first 15 digits are kept. A string without digits gives "", and null or
            // empty input gives null.
            if (ret.length() > 15) {
                ret = ret.substring(0, 15);
            }
        }
        return ret;
    }

    public static final int encodeTwoChars(String s) {
        return (s.charAt(0) << 7) + s.charAt(1) + 14610;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
