/*
 * Orders byte arrays lexicographically, reading each byte as unsigned 0..255. A null sorts before
 * any array, and two nulls are equal. When one array is a prefix of the other, the shorter one
 * sorts first.
 */
package unnamed;

/**
 * A Comparator that will use the natural order of the byte[] contained within.
 * Byte arrays or nulls may be passed.
 */
public final class ByteArrayComparator implements RecordComparator {
    @Override
    public final int compare(final byte[] rec1, final byte[] rec2) {
        int iRc = 0;
        if (rec1 == null) {
            if (rec2 != null) {
                iRc = -1;
            }
        } else if (rec2 == null) {
            iRc = 1;
        } else {
            int iLen = Math.min(rec1.length, rec2.length);
            for (int i = 0; i < iLen; i++) {
                // Masking with 0xFF makes (byte) 0x80 compare as 128 rather than -128, so it sorts
                // after 0x7F.
                int iByte1 = rec1[i] & 0xFF;
                int iByte2 = rec2[i] & 0xFF;
                if (iByte1 < iByte2) {
                    iRc = -1;
                    break;
                } else if (iByte1 > iByte2) {
                    iRc = 1;
                    break;
                }
            }
            // The common prefix matched, so length decides: {1,2} sorts before {1,2,0}.
            if (iRc == 0) {
                if (rec1.length < rec2.length) {
                    iRc = -1;
                } else if (rec1.length > rec2.length) {
                    iRc = 1;
                }
            }
        }
        return iRc;
    }
}
