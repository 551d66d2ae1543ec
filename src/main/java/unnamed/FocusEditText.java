/*
 * Input field that tells its owning form item of each focus change, passing whether focus was
 * gained, before the view runs its own focus handling.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;

final class FocusEditText extends InputField {
    private FormItem owner;

    FocusEditText(Context context, String text, int maxLength, int constraints, int flags, FormItem owner) {
        super(context, text, maxLength, constraints, flags);
        this.owner = owner;
    }

    @Override
    protected final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        this.owner.updateValue(gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
