/*
 * Screen showing one InputField with a title, initial text, maximum length and constraint flags.
 * The field is created on the first createView and reused afterwards. getText reads from that
 * field, so createView must have run first.
 */
package unnamed;

import android.view.View;

public final class TextField extends ScreenBase {
    private InputField textView;
    private String text;
    private int flags;
    private int maxLength;

    public TextField(String title, String initialText, int maxSize, int constraints) {
        this.setTitle(title);
        this.text = initialText;
        this.maxLength = maxSize;
        this.flags = constraints;
    }

    @Override
    protected final View createView() {
        if (this.textView == null) {
            this.textView = new InputField(AndroidPlatform.context,
                    this.text, this.maxLength, this.flags, 0);
        }
        return this.textView;
    }

    public final String getText() {
        return this.textView.getText().toString();
    }
}
