/*
 * Receives a selected menu entry together with a component.
 */
package unnamed;

public interface MenuCallback {
    public void onEntrySelected(MenuEntry menuEntry, Component component);
}
