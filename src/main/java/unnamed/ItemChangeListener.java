/*
 * Receives the item whose value changed, from FormItem.notifyChanged via the item's form.
 */
package unnamed;

public interface ItemChangeListener {
    void onItemChanged(FormItem item);
}
