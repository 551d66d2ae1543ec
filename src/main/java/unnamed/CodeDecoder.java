/*
 * Verifies and decodes a typed code. decode strips spaces, splits off four check characters, and
 * verifies both checks with the CodeHasher helpers. Only then does it turn the body back into
 * text. A mismatch throws a checked Exception, Code Incorrect, that no method declares.
 */
package unnamed;

public final class CodeDecoder extends CodeHasher {
    /* ───── Instance fields ───── */
    private FavouriteSettings source;

    /* ───── Constructor ───── */
    public CodeDecoder(FavouriteSettings settings) {
        this.source = settings;
    }

    /* ───── Helper: locate a char in the internal alphabet ───── */
    private static int alphabetIndex(char c) {
        for (int i = 0; i < alphabet.length; i++) {
            if (alphabet[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /* ───── Decode pairs of alphabet chars into characters ───── */
    private String decodeChars(String uid, char[] cipher, String key, char[] keyChars) {
        StringBuffer sb = new StringBuffer(cipher.length / 2);
        // The starting sum mixes the key's character total with the settings' unique id; a
        // non-null uid adds its own total too.
        int mask = sumChars(key) + source.getUniqueId();
        int prev = uid == null ? mask : mask + sumChars(uid);
        for (int idx = 0, i = 0; i < cipher.length; i += 2) {
            int ai = alphabetIndex(cipher[i]);
            int bi = alphabetIndex(cipher[i + 1]);
            // Each pair of alphabet characters gives one value, with the first character as the
            // low nibble: indices 3 and 2 give 3 + (2 << 4) = 35. An odd body length overruns the
            // array at cipher[i + 1].
            int val = ai + (bi << 4);
            int original = val - prev - keyChars[idx];
            // Wraps the difference into 0..255: 35 - 300 - 70 = -335 becomes 177 after two
            // additions.
            while (original < 0) {
                original += 256;
            }
            // prev grows by the encoded value, not the decoded one, so each output character
            // depends on every earlier pair.
            prev += val;
            sb.append((char) original);
            idx++;
            if (idx >= 6) {
                idx = 0;
            }
        }
        return sb.toString();
    }

    /* ───── Validate check characters ───── */
    private static void verifyCode(char[] a, char[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                throw sneakyThrow(new Exception("Code Incorrect"));
            }
        }
    }

    /* ───── Throws a checked exception without declaring it ───── */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /* ───── Public entry point ───── */
    public final String decode(String uid, String header, String code) {
        /* Strip spaces */
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            if (ch != ' ') {
                buf.append((char) ch);
            }
        }
        String clean = buf.toString().replace(' ', 'h');
        char[] chars = clean.toCharArray();

        String secret = header.substring(1);
        char[] checkA = new char[2];
        char[] checkB = new char[2];
        char[] body = new char[clean.length() - 2 - checkA.length];

        /* Extract the check characters */
        checkA[0] = chars[0];
        // The first four characters interleave the two checks: positions 0 and 2 form checkA, and
        // positions 3 and 1 form checkB.
        checkB[1] = chars[1];
        checkA[1] = chars[2];
        checkB[0] = chars[3];

        int writeIdx = 0, readIdx = 4;
        while (writeIdx < body.length) {
            body[writeIdx++] = chars[readIdx++];
        }

        char[] keyChars = scramble(secret);

        char[] regen = makeCheckChars(secret, new String(body));
        // checkB covers the body plus checkA, so checkA is verified first, and both pass before
        // any decoding happens.
        verifyCode(regen, checkA);
        char[] suffix = makeSuffix(new String(body) + new String(checkA));
        verifyCode(suffix, checkB);

        String result = decodeChars(uid, body, secret, keyChars);
        /* Drop trailing padding characters */
        for (int j = result.length(); result.charAt(--j) == (char) 0x80; ) {
            result = result.substring(0, j);
        }
        return result;
    }
}
