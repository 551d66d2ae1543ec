/*
 * On a click, sends the menu's current entry together with this listener's form item to the
 * owner's menu manager; nothing happens while no entry is current.
 */
package unnamed;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    private TextItem owner;
    private FormItem item;

    ItemClickListener(TextItem owner, FormItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        MenuManager menuManager = this.owner.getMenu();
        MenuEntry activeItem = menuManager.getCurrentItem();
        if (activeItem != null) {
            menuManager.dispatchToSecondary(activeItem, this.item);
        }
    }
}
