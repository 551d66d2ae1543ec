/*
 * Form item whose text lives in the text field until createContentView builds or reuses an
 * InputField editor, after which reads come from that editor. The editor is rebuilt when the
 * constraints or maximum length differ from its own, and otherwise reset to the stored text. Key
 * and focus events on the editor flow through EditKeyListener and FocusEditText back into
 * updateValue. setText makes the stored text current again and asks for a refresh when an editor
 * exists.
 */
package unnamed;

import android.view.View;

public class EditItem extends FormItem {
    /**
     * True while text holds the current value. createContentView clears it, so reads then come from
     * the editor.
     */
    private boolean synced = true;
    InputField editor;
    String text;
    private int constraints;
    private int maxLength;

    public EditItem(String label, String text, int maxLength, int constraints) {
        super(label);
        this.text = text != null ? text : "";
        this.maxLength = maxLength;
        this.constraints = constraints;
    }

    public final String refresh() {
        return !this.synced && this.editor != null ? this.editor.getText().toString() : this.text;
    }

    public final void setText(String text) {
        this.text = text;
        // Setting text makes the stored text current again. Reads ignore the editor until the next
        // createContentView.
        this.synced = true;
        if (this.editor != null) {
            this.scheduleRefresh();
        }
    }

    public final int getMaxLength() {
        return this.maxLength;
    }

    @Override
    protected final View createContentView() {
        int flags;
        if (this.editor == null || this.constraints != this.editor.inputType || this.maxLength != this.editor.maxLength) {
            // NoteSpec items get no flags, every other item gets the multi-line flag.
            flags = this instanceof NoteSpec ? 0 : InputField.multiLineFlag;
            this.editor = new FocusEditText(AndroidPlatform.context,
                    this.text, this.maxLength, this.constraints, flags, this);
            this.editor.setOnKeyListener(new EditKeyListener(this, this));
        } else {
            this.editor.setText(this.text);
        }
        this.synced = false;
        return this.editor;
    }

    public final int getConstraints() {
        return this.constraints;
    }

    @Override
    protected final Object getValue() {
        return !this.synced && this.editor != null ?
                this.editor.getText().toString() : this.text;
    }
}
