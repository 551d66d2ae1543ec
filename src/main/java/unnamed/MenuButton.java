/*
 * Focusable, clickable button bound to a MenuEntry, which MenuManager.onClick dispatches. It is
 * built on AndroidPlatform.context, so a platform instance must exist first.
 */
package unnamed;

import android.widget.Button;

public final class MenuButton extends Button {
    MenuEntry item;

    MenuButton(MenuEntry item) {
        super(AndroidPlatform.context);
        this.item = item;
        if (!super.hasFocusable()) {
            setFocusable(true);
        }
        if (!super.isClickable()) {
            super.setClickable(true);
        }
    }

    @Override // android.view.View
    protected final void onMeasure(int wspec, int hspec) {
        int w = BaseView.measure(wspec, 100);
        int h = Math.max(super.getSuggestedMinimumHeight(), 50);
        int scrW = AndroidPlatform.context.getResources().getDisplayMetrics().widthPixels;
        // Width is capped at half the screen width, and height is at least 50 pixels.
        setMeasuredDimension(Math.min(w, scrW / 2), h);
    }
}
