/*
 * Fixed menu entry named ItemStateChange; only package code can construct it.
 */
package unnamed;

public final class ItemStateChangeEvent extends MenuEntry {
    ItemStateChangeEvent() {
        super("ItemStateChange", 4, 9);
    }
}
