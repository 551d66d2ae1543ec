/*
 * Copies the editor's text into the item on every key event and calls the parent's
 * updateValue(false) on key release, returning false so the key is not consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

final class EditKeyListener implements View.OnKeyListener {
    private EditItem item;
    private FormItem parent;

    EditKeyListener(EditItem item, FormItem parent) {
        this.item = item;
        this.parent = parent;
    }

    @Override
    public final boolean onKey(View v, int key, KeyEvent e) {
        this.item.text = this.item.editor.getText().toString();
        if (e.getAction() == KeyEvent.ACTION_UP) {
            this.parent.updateValue(false);
        }
        return false;
    }
}
