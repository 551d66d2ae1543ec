/*
 * Converts between form fields and one flat byte record in which the fields appear in order,
 * separated by the byte 124. Serializing writes text fields as UTF-8 and choice panels as bit
 * flags. Reading calls locateField to find a field's byte range and extractField to copy it, then
 * either makeField to build a new field through cloneField or convertValue to get a plain value.
 * The field array given to the constructor decides how each position is parsed, so a record must
 * be read with the layout it was written with.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class RecordCodec {
	/**
	 * Used in place of null record data, so every field of a missing record reads as empty.
	 */
	private static byte[] emptyBytes = new byte[0];
    private FormItem[] fields;
    private int fieldCount;

    public RecordCodec() {
    }

    public RecordCodec(FormItem[] itemArray) {
        this.fields = itemArray;
        this.fieldCount = itemArray.length;
    }

    /**
     * Builds a fresh copy of field fieldIndex that holds the decoded value: text fields get the
     * UTF-8 text cut to their maximum length, and choice panels get their checked states. The
     * value is a byte array when it comes from readField or readRecord; any other value is used
     * through its toString form. A field type not listed, or any exception on the way, yields
     * null.
     */
    private FormItem makeField(Object value, int fieldIndex) {
        final FormItem orig = this.fields[fieldIndex];
        FormItem copy;
        byte[] bytes;
        String str;
        try {
            if (value instanceof byte[]) {
                bytes = (byte[])value;
                str = null;
            }
            else {
                str = value.toString();
                bytes = null;
            }
            if (orig instanceof EditItem) {
                final EditItem ed = (EditItem)orig;
                if (bytes != null) {
                    str = fromUtf8(bytes);
                }
                // Text longer than getMaxLength() is cut. For example, length 4 turns "abcdef" into
                // "abcd".
                if (str.length() > ed.getMaxLength()) {
                    str = str.substring(0, ed.getMaxLength());
                }
                if (orig instanceof IntegerField) {
                    copy = this.cloneField(fieldIndex);
                    ((IntegerField)copy).setText(str);
                }
                else {
                    copy = this.cloneField(fieldIndex);
                    ((EditItem)copy).setText(str);
                }
            }
            else if (orig instanceof EditField) {
                final EditField er = (EditField)orig;
                if (bytes != null) {
                    str = fromUtf8(bytes);
                }
                // EditField text is cut to getMaxLength() characters.
                if (str.length() > er.getMaxLength()) {
                    str = str.substring(0, er.getMaxLength());
                }
                copy = this.cloneField(fieldIndex);
                ((EditField)copy).setText(str);
            }
            else if (orig instanceof TextItem) {
                if (bytes != null) {
                    str = fromUtf8(bytes);
                }
                copy = this.cloneField(fieldIndex);
                ((TextItem)copy).setText(str);
            }
            else if (orig instanceof PickerPanel) {
                copy = this.cloneField(fieldIndex);
                if ((bytes != null && bytes.length > 0) || (str != null && str.length() > 0)) {
                    if (str != null) {
                        LicenceManager.parseDate(str);
                    }
                    else {
                        LicenceManager.reverseBytes(bytes);
                        long timestamp = LicenceManager.readLong(bytes, 0, bytes.length);
                        new Date(timestamp);
                    }
                    PickerPanel.reset();
                }
            }
            else if (orig instanceof ChoicePanel) {
                final ChoicePanel cp = (ChoicePanel)orig;
                final boolean[] s = new boolean[cp.getCount()];
                boolean found = markMatches(str, bytes, cp, s);
                copy = this.cloneField(fieldIndex);
                // When the value matches no choice by label or flag, the copy keeps the original
                // panel's current checked states.
                if(!found) {
                  cp.getCheckedStates(s);
                }
                ((ChoicePanel)copy).setCheckedAll(s);
            }
            else {
                copy = null;
            }
        }
        catch (Exception e) {
            copy = null;
        }
        return copy;
    }

    /**
     * Gives the text shown for a field: the entry text of edit fields, the label of the selected
     * choice, or an empty string when no choice is selected. PickerPanel fields always give an
     * empty string, and types not listed use toString. A null result becomes an empty string, so
     * callers never get null.
     */
    public static String fieldToString(final FormItem field) {
        String value;
        if (field instanceof EditItem) {
            value = ((EditItem)field).refresh();
        }
        else if (field instanceof EditField) {
            value = ((EditField)field).getText();
        }
        else if (field instanceof TextItem) {
            value = ((TextItem)field).getText();
        }
        else if (field instanceof PickerPanel) {
            PickerPanel.getDate();
            value = "";
        }
        else if (field instanceof ChoicePanel) {
            final ChoicePanel cp = (ChoicePanel)field;
            final int i = cp.getSelectedIndex();
            if (i >= 0) {
                value = cp.getChoiceLabel(i);
            }
            else {
                value = "";
            }
        }
        else {
            value = field.toString();
        }
        return (value == null) ? "" : value;
    }

    // Choice flags take one byte for up to 8 choices unless its top two bits would both be set,
    // else four bytes with the top two bits set.
    private static void writeField(final FormItem field, ByteArrayOutputStream os) throws IOException {
        if (field instanceof PickerPanel) {
            PickerPanel.getDate();
        }
        else if (field instanceof ChoicePanel) {
            final ChoicePanel cp = (ChoicePanel)field;
            final int count = cp.getCount();
            final boolean[] checks = new boolean[count];
            cp.getCheckedStates(checks);
            int flags = 0;
            for (int j = 0; j < count; ) {
                if (checks[j]) {
                    flags |= 1 << j;
                }
                ++j;
            }
            // Up to 8 choices fit one byte; for example, 3 choices with 0 and 2 checked give 0x05.
            // More choices, or choices 6 and 7 both checked, are written big-endian with 0xC0 ORed
            // into the top byte; for example, choices 0 and 8 give C0 00 01 01.
            if (count < 9 && (flags & 0xC0) != 0xC0) {
                os.write(flags & 0xFF);
            }
            else {
                // Writes the four flag bytes high byte first and ORs 0xC0 into the first one only,
                // so locateField and markMatches can tell the long form by its top two bits.
                for (int i = 24; i >= 0; i -= 8) {
                    int b = flags >>> i;
                    if (i == 24) {
                        b |= 0xC0;
                    }
                    os.write(b & 0xFF);
                }
            }
        }
        else {
            os.write(toUtf8Bytes(fieldToString(field)));
        }
    }

    /**
     * Sets checks[i] for each choice the value selects and reports whether any was set. Text is
     * compared with every label ignoring case, and only the first match is marked; bytes are read
     * in the flag form that writeField produces. Null or empty text and a null or empty byte array
     * mark nothing.
     */
    private static boolean markMatches(String text, byte[] bytes, ChoicePanel choice, boolean[] checks) {
        boolean foundAny = false;
        int n = choice.getCount();
        String str;
        if(text != null && text.length() > 0) {
          str = text.toLowerCase();

          for(int i = 0;i < n;++i) {
            if(str.equals(choice.getChoiceLabel(i).toLowerCase())) {
              checks[i] = true;
              foundAny = true;
              break;
            }
          }
        }

        if(bytes != null && bytes.length > 0) {
          // The byte is sign-extended, so a first byte of 0xC0 or above gives a negative int, and
          // the three left shifts of eight push its high bits out. For example, C0 00 01 01 starts
          // at -64, becomes -256 after removing 192, and ends as 0x101, which marks choices 0 and
          // 8.
          int mask = bytes[0];
          if((mask & 192) == 192) {
            mask -= 192;
            for(int i = 1;i < 4;++i) {
              mask = (mask << 8) + (bytes[i] & 0xFF);
            }
          }

          for(int i = 0;i < n;++i) {
            if((1 << i & mask) != 0) {
              checks[i] = true;
              foundAny = true;
            }
          }
        }

        return foundAny;
    }

    /**
     * Falls back to the platform default charset only if UTF-8 is reported as unsupported;
     * fromUtf8 does the same when decoding.
     */
    private static byte[] toUtf8Bytes(final String value) {
        byte[] data;
        try {
            data = value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            data = value.getBytes();
        }
        return data;
    }

    /**
     * Replaces each field with a TextItem carrying its label and its fieldToString text, keeping
     * the same order.
     */
    public static FormItem[] toTextFields(FormItem[] fields) {
      TextItem[] array = new TextItem[fields.length];
      for(int i = 0;i < fields.length;++i) {
        FormItem field = fields[i];
        array[i] = new TextItem(field.getLabel(), fieldToString(field));
      }

      return array;
    }


    /**
     * Decodes a raw field value into a plain value. Text fields give a String, cut to the maximum
     * length for edit fields. PickerPanel fields give a Date, or the epoch (0 ms) when the value
     * is empty. ChoicePanel fields give a boolean array of checked states. Other field types and
     * any exception give null.
     */
    private Object convertValue(Object value, int fieldIndex) {
        Object result = null;
        final FormItem orig = this.fields[fieldIndex];
        byte[] bytes;
        try {
            String str;
            if (value instanceof byte[]) {
                bytes = (byte[])value;
                str = null;
            }
            else {
                str = value.toString();
                bytes = null;
            }
            if (orig instanceof EditItem) {
                final EditItem ed = (EditItem)orig;
                if (bytes != null) {
                    str = fromUtf8(bytes);
                }
                if (str.length() > ed.getMaxLength()) {
                    str = str.substring(0, ed.getMaxLength());
                }
            }
            else if (orig instanceof EditField) {
                final EditField er = (EditField)orig;
                if (bytes != null) {
                    str = fromUtf8(bytes);
                }
                if (str.length() > er.getMaxLength()) {
                    str = str.substring(0, er.getMaxLength());
                }
            }
            else if (orig instanceof TextItem) {
                if (bytes != null) {
                    str = fromUtf8(bytes);
                }
            }
            else if (orig instanceof PickerPanel) {
                if ((bytes != null && bytes.length > 0) || (str != null && str.length() > 0)) {
                    if (str != null) {
                        return LicenceManager.parseDate(str);
                    }
                    else {
                        LicenceManager.reverseBytes(bytes);
                        long timestamp = LicenceManager.readLong(bytes, 0, bytes.length);
                        return new Date(timestamp);
                    }
                }
                else {
                    return new Date(0L);
                }
            }
            else {
                if (!(orig instanceof ChoicePanel)) {
                    return result;
                }
                final ChoicePanel cp = (ChoicePanel)orig;
                final boolean[] s = new boolean[cp.getCount()];
                boolean found = markMatches(str, bytes, cp, s);
                // With no match only the panel's selected choice is marked; if no choice is
                // selected, index -1 throws and the catch returns null.
                if (!found) {
                    s[cp.getSelectedIndex()] = true;
                }
                return s;
            }
            result = str;
        }
        catch (Exception e) {
            return result;
        }
        return result;
    }

    private static String fromUtf8(final byte[] bytes) {
        String str;
        try {
            str = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            str = new String(bytes);
        }
        return str;
    }

    /**
     * Joins the fields' encodings into one array, writing the byte 124 before every field except
     * the first, so n fields give n - 1 separators. A failure in any field aborts the whole call
     * with an undeclared Exception naming that field's index.
     */
    public static byte[] serialize(FormItem[] itemArray) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bytes = null;
        int i = 0;
        while (i < itemArray.length) {
            try {
                if (i > 0) {
                    os.write(124);
                }
                writeField(itemArray[i], os);
                ++i;
            }
            catch (Exception e) {
                throw sneakyThrow(new Exception("failed to process item " + i + ", exception: " + e));
            }
        }
        bytes = os.toByteArray();
        try {
            os.close();
        }
        catch (IOException ex) {
        }
        return bytes;
    }

    /**
     * Copies field fieldIndex out of the record using the packed range from locateField; an empty
     * field gives a zero-length array. For example, a packed value of (5 << 16) + 3 copies bytes 3
     * and 4.
     */
    private byte[] extractField(byte[] bytes, int fieldIndex) {
        int position = this.locateField(bytes, fieldIndex);
        final int offset = position & 0xFFFF;
        final int end = position >>> 16;
        final int len = end - offset;
        final byte[] v = new byte[len];
        if (v.length > 0) {
            System.arraycopy(bytes, offset, v, 0, v.length);
        }
        return v;
    }

    public final int findKeyField() {
        for (int i = 0; i < this.fields.length; ++i) {
            if (this.fields[i] instanceof IntegerField) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a new field of the same kind from the original's label and current content, such as
     * its text, length limit, choice labels and icons, or progress. ChoicePanel copies take their
     * mode from LicenceManager.mode, not from the original. A type not listed gives null.
     */
    public final FormItem cloneField(final int fieldIndex) {
        final FormItem orig = this.fields[fieldIndex];
        FormItem item;
        if (orig instanceof IntegerField) {
            final IntegerField intField = (IntegerField)orig;
            item = new IntegerField(intField.getLabel(), intField.refresh());
        }
        else if (orig instanceof EditItem) {
            final EditItem ed = (EditItem)orig;
            item = new EditItem(ed.getLabel(), ed.refresh(), ed.getMaxLength(), ed.getConstraints());
        }
        else if (orig instanceof EditField) {
            final EditField e = (EditField)orig;
            item = new EditField(e.getLabel(), e.getText(), e.getMaxLength(), e.getColumns());
        }
        else if (orig instanceof TextItem) {
            final TextItem text = (TextItem)orig;
            item = new TextItem(text.getLabel(), text.getText());
        }
        else if (orig instanceof PickerPanel) {
            final PickerPanel pp = (PickerPanel)orig;
            item = new PickerPanel(pp.getLabel(), pp.getMode());
        }
        else if (orig instanceof ChoicePanel) {
            final ChoicePanel cp = (ChoicePanel)orig;
            item = new ChoicePanel(cp.getLabel(), LicenceManager.mode);
            for (int i = 0; i < cp.getCount(); ++i) {
                ((ChoicePanel)item).addChoice(cp.getChoiceLabel(i), cp.getChoiceIcon(i));
            }
        }
        else if (orig instanceof ProgressItem) {
            final ProgressItem pi = (ProgressItem)orig;
            item = new ProgressItem(pi.getLabel(), pi.isStyled(), pi.getMax(), pi.getProgress());
        }
        else {
            item = null;
        }
        return item;
    }

    /**
     * Decodes one field; locateField walks only the fields before it, not the whole record.
     */
    public final FormItem readField(byte[] data, int fieldIndex) {
        Object obj = this.extractField(data, fieldIndex);
        return this.makeField(obj, fieldIndex);
    }

    /**
     * Builds one new field for each position of the layout; a field that fails to decode is left
     * null in the result.
     */
    public final FormItem[] readRecord(byte[] bytes) {
        if (bytes == null) {
            bytes = RecordCodec.emptyBytes;
        }
        final FormItem[] answer = new FormItem[this.fieldCount];
        for (int i = 0; i < this.fieldCount; ++i) {
            final Object obj = this.extractField(bytes, i);
            answer[i] = this.makeField(obj, i);
        }
        return answer;
    }

    // Returns the field's end offset in the high 16 bits and its start offset in the low bits.
    public final int locateField(byte[] bytes, int fieldIndex) {
        if (bytes == null) {
            bytes = RecordCodec.emptyBytes;
        }
        // Each pass leaves lastIndex on the separator or the end of data after the field, and the
        // next field starts one byte later; starting at -1 makes field 0 start at 0. For example,
        // in "ab|cd" field 1 starts at 3 and ends at 5, giving (5 << 16) + 3.
        int lastIndex = -1;
        int nextIndex = 0;
        for (int i = 0; i <= fieldIndex; ++i) {
            nextIndex = lastIndex + 1;
            final FormItem field = this.fields[i];
            boolean notMoved;
            if (field instanceof PickerPanel) {
                // A PickerPanel value spans a fixed eight bytes, which are not checked for 124,
                // before the separator scan resumes; a field that starts on a separator or past
                // the end is empty.
                if (nextIndex < bytes.length && bytes[nextIndex] != 124) {
                    lastIndex = nextIndex + 8;
                    notMoved = false;
                }
                else {
                    lastIndex = nextIndex;
                    notMoved = false;
                }
            }
            else if (field instanceof ChoicePanel) {
                // The four-byte choice form is skipped whole; otherwise notMoved makes the loop
                // step over the first byte unchecked, so a one-byte flag value of 124 is not taken
                // for a separator.
                if (nextIndex < bytes.length && (bytes[nextIndex] & 0xC0) == 0xC0) {
                    lastIndex = nextIndex + 4;
                    notMoved = false;
                }
                else {
                    lastIndex = nextIndex;
                    notMoved = true;
                }
            }
            else {
                lastIndex = nextIndex;
                notMoved = false;
            }
            while (true) {
                if (notMoved) {
                    ++lastIndex;
                    notMoved = false;
                    continue;
                }
                if (lastIndex >= bytes.length || bytes[lastIndex] == 124) {
                    break;
                }
                notMoved = true;
            }
            // A skip that runs past the end of data, as with a truncated record or a field beyond
            // the last one, collapses the field to an empty range at its start.
            if (lastIndex > bytes.length) {
                lastIndex = nextIndex;
            }
        }
        // Start offsets must stay below 65536, since extractField keeps only the low 16 bits for
        // the start.
        return (lastIndex << 16) + nextIndex;
    }

    /**
     * True only for EditItem fields whose constraint value is 2, the same test readValue applies
     * before parsing an Integer.
     */
    public final boolean isNumeric(final int fieldIndex) {
        final FormItem orig = this.fields[fieldIndex];
        return orig instanceof EditItem && ((EditItem)orig).getConstraints() == 2;
    }

    /**
     * Gives an Integer for fields that isNumeric accepts when their text parses, and the field's
     * raw bytes in every other case, including a failed parse. For example, "42" in such a field
     * gives Integer 42, while "4x" gives the byte array back.
     */
    public final Object readValue(byte[] bytes, int fieldIndex) {
        final Object text = this.extractField(bytes, fieldIndex);
        Object value = null;
        try {
            final FormItem orig = this.fields[fieldIndex];
            if (orig instanceof EditItem) {
                final EditItem ed = (EditItem)orig;
                if (ed.getConstraints() == 2) {
                    final String num = (String) this.convertValue(text, fieldIndex);
                    value = new Integer(Integer.parseInt(num));
                    return value;
                }
            }
        }
        catch (Exception ex) {
            value = null;
            return (value == null) ? text : value;
        }
        return text;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
