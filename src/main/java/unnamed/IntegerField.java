/*
 * Text field holding an integer. setValue writes the number as text, and getIntValue trims and
 * parses the text. getIntValue returns -1 when the field is empty or the text is not a valid int,
 * such as 12a or a number beyond int range.
 */
package unnamed;

public final class IntegerField extends EditItem {
    /* ─────────────── Constructor / Initialization ─────────────── */
   public IntegerField(String label, String defaultText) {
        super(label, defaultText, 5, 2);
    }

    /* ─────────────── Public API ─────────────── */
    public final void setValue(int value) {
        super.setText(String.valueOf(value));
    }

    public final int getIntValue() {
        int result = -1;
        String text = super.refresh().trim();
        if (text.length() > 0) {
            try {
                result = Integer.parseInt(text);
            } catch (Exception ignore) { } //swallow parse problems – default to -1
        }
        return result;
    }
}
