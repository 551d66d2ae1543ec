/*
 * Compares two encoded records by one field that the schema describes, or by the whole record when
 * the index is -1. setFieldIndex picks the field and also picks the comparison path. Numeric
 * fields are compared through their decoded values, and every other field through its raw unsigned
 * bytes, located with RecordCodec.locateField. Call setFieldIndex before compare, because that
 * call sets both fieldIndex and cachedField.
 */
package unnamed;

/**
 * A Comparator that orders records by the field chosen with setFieldIndex,
 * numerically when the field is numeric and otherwise by its raw bytes.
 * With a field index of -1 the whole record is compared.
 */
public final class RecordFieldComparator implements RecordComparator {
    /**
     * Stays 0 until setFieldIndex is called. The value -1 selects whole-record byte comparison.
     */
    private int fieldIndex;
    private RecordCodec schema;
    /**
     * Non-null only when the chosen field is numeric. Being set is all compare checks to pick
     * value comparison over byte comparison.
     */
    private FormItem cachedField;

    public RecordFieldComparator(RecordCodec schema) {
        this.schema = schema;
    }

    @Override
    public final int compare(final byte[] rec1, final byte[] rec2) {
        int iRc = 0;
        if (rec1 == null) {
            iRc = (rec2 == null ? 0 : -1);
        } else if (rec2 == null) {
            iRc = 1;
        } else {
            // Byte path: each side is narrowed to its field's byte range, then compared like
            // ByteArrayComparator, with the shorter range first on a tie.
            if (cachedField == null) {
                int iVal = -1;
                int len1 = 0;
                int len2 = 0;
                int off1 = 0;
                int off2 = 0;
                if (fieldIndex != -1) {
                    // the field location holds the end in the upper and the
                    // start in the lower 16 bits
                    iVal = schema.locateField(rec1, fieldIndex);
                    // Example: a location of (10 << 16) | 4 gives offset 4 and length 10 - 4 = 6,
                    // so bytes 4..9 are compared.
                    off1 = iVal & 0xFFFF;
                    len1 = (iVal >>> 16) - off1;
                    iVal = schema.locateField(rec2, fieldIndex);
                    off2 = iVal & 0xFFFF;
                    len2 = (iVal >>> 16) - off2;
                } else {
                    // With index -1 both offsets stay 0 and the full arrays are compared.
                    len1 = rec1.length;
                    len2 = rec2.length;
                }
                int iLen = Math.min(len1, len2);
                for (int i = 0; i < iLen; i++) {
                    int iByte1 = rec1[i + off1] & 0xFF;
                    int iByte2 = rec2[i + off2] & 0xFF;
                    if (iByte1 < iByte2) {
                        iRc = -1;
                        break;
                    } else if (iByte1 > iByte2) {
                        iRc = 1;
                        break;
                    }
                }
                if (iRc == 0) {
                    if (len1 < len2) {
                        iRc = -1;
                    } else if (len1 > len2) {
                        iRc = 1;
                    }
                }
            } else {
                // Value path: two Integers compare numerically. Any other pair compares by
                // toString, so the Integers 9 and 10 give -1, while the strings "9" and "10" give
                // a positive result.
                Object value1 = schema.readValue(rec1, fieldIndex);
                Object value2 = schema.readValue(rec2, fieldIndex);
                int iVal = 0;
                if (value1 instanceof Integer
                    && value2 instanceof Integer) {
                    int val1 = ((Integer) value1).intValue();
                    int val2 = ((Integer) value2).intValue();
                    if (val1 < val2) {
                        iVal = -1;
                    }
                    if (val1 > val2) {
                        iVal = 1;
                    }
                } else {
                    String sVal1 = value1.toString();
                    String sVal2 = value2.toString();
                    iVal = sVal1.compareTo(sVal2);
                }
                if (iVal < 0) {
                    iRc = -1;
                } else if (iVal > 0) {
                    iRc = 1;
                }
            }
        }
        return iRc;
    }

    /**
     * Resets the cache each time, so a switch from a numeric field to a non-numeric one falls back
     * to byte comparison.
     */
    public final void setFieldIndex(int index) {
        fieldIndex = index;
        cachedField = null;
        if (index != -1) {
            // we can only treat this as numeric if the field
            // was defined as being numeric.
            if (schema.isNumeric(index)) {
                cachedField = schema.cloneField(index);
            }
        }
    }
}
