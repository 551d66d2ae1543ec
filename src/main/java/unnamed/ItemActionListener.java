/*
 * Callback that receives a menu action together with the form item it concerns.
 */
package unnamed;

public interface ItemActionListener {
    public void onItemAction(MenuEntry action, FormItem item);
}
