package unnamed;

import android.content.Context;
import android.graphics.Rect;

final class FocusEditText extends InputField {
    private FormItem owner;

    FocusEditText(Context c, String s, int n, int n1, int n2, FormItem fi) {
        super(c, s, n, n1, n2);
        this.owner = fi;
    }

    /**
     * The owner is told of the focus change before the base class handles it.
     */
    @Override
    protected final void onFocusChanged(boolean flag1, int n, Rect rect) {
        boolean val = flag1;
        this.owner.updateValue(val);
        super.onFocusChanged(flag1, n, rect);
    }
}
