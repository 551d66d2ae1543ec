/*
 * Holds the menu entries of one screen or one form item, sorted by order, and routes their
 * selection to a MenuCallback for a screen or an ItemActionListener for a form item. Entries reach
 * the user three ways. populateMenu copies them into an Android options menu, buildFixedButtons
 * picks up to three as on-screen buttons when Honeycomb support is absent, and onBackKey sends the
 * first back-group entry for key code 4. Each menu fill is recorded per Menu in a static map so
 * refreshMenu can remove it, and the methods that change the item list are synchronized.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class MenuManager implements View.OnClickListener {
    /**
     * Fixed buttons are used only when Honeycomb support is absent; otherwise isFixedItem is
     * always false and buildFixedButtons leaves all slots empty.
     */
    private static final boolean useFixedButtons = !CompatDelegate.HAS_HONEYCOMB;
    private static MenuEntry optionsItem = new MenuEntry("Options", 0, 99);
    /**
     * Static map from each Android Menu to the item list it was last filled from, so refreshMenu
     * can remove exactly those ids.
     */
    private static HashMap menuItemsByMenu = new HashMap();
    private MenuCallback listener;
    private ItemActionListener secondaryListener;
    private ArrayList items = new ArrayList();
    /**
     * First entry of group 2, 3 or 7 found by the last populateMenu; onBackKey does nothing until
     * a menu has been populated.
     */
    private MenuEntry backItem = null;
    private MenuEntry currentItem = null;
    /**
     * Slot 1 takes a group 4 or 6 entry and slot 2 a group 2, 3 or 7 entry. Slot 0 falls to
     * leftover entries or, when there are more than three items, to the options entry.
     */
    private MenuEntry[] fixedButtons = new MenuEntry[3];
    private FormActivity activity;
    private Component screen;
    private FormItem owner;

    public MenuManager(Component screen) {
        this.screen = screen;
    }

    public MenuManager(FormItem form) {
        this.owner = form;
    }

    private void populateMenu(Menu menu) {
        Iterator it = this.items.iterator();
        MenuItem menuItem = null;
        this.backItem = null;
        while (it.hasNext()) {
            MenuEntry cmd = (MenuEntry) it.next();
            int cmdType = cmd.getGroupId();
            if (this.backItem == null && (cmdType == 2 || cmdType == 3 || cmdType == 7)) {
                this.backItem = cmd;
            }
            // ScreenController.backCommand and entries already shown as fixed buttons are left out
            // of the menu.
            if (cmd != ScreenController.backCommand && !isFixedItem(cmd)) {
                menuItem = cmd.addTo(menu);
                if (CompatDelegate.HAS_HONEYCOMB) {
                    int showAsAction = 0;
                    if (menuItem.getIcon() != null) {
                        showAsAction = 1;
                    } else if (cmdType == 4 || cmd.getTitle().equals("OK")) {
                        showAsAction = 5;
                    }
                    CompatDelegate.getInstance().setShowAsAction(menuItem, showAsAction);
                }
            }
        }
        // A copy is stored so later addItem or removeItem calls cannot change which ids
        // refreshMenu removes.
        ArrayList snapshot = (ArrayList) this.items.clone();
        menuItemsByMenu.put(menu, snapshot);
    }

    private boolean isFixedItem(MenuEntry cmd) {
        return useFixedButtons && (cmd.sameAs(this.fixedButtons[0]) || cmd.sameAs(this.fixedButtons[1]) || cmd.sameAs(this.fixedButtons[2]));
    }

    public final MenuEntry getCurrentItem() {
        return this.currentItem;
    }

    public final void setSecondaryListener(ItemActionListener listener) {
        this.secondaryListener = listener;
    }

    public final synchronized void addItem(MenuEntry cmd) {
        int order = cmd.getOrder();
        int i = 0;
        // Inserts after every entry whose order is equal or lower, so equal orders keep insertion
        // order. For example, with orders 1, 3, 3, 5 a new 3 goes in at index 3.
        while (i < this.items.size() && order >= ((MenuEntry) this.items.get(i)).getOrder()) {
            i++;
        }
        this.items.add(i, cmd);
    }

    public final void dispatchItem(MenuEntry cmd, Component form) {
        // Before buildFixedButtons sets activity, optionsItem goes to the listener like any other
        // entry.
        if (cmd == optionsItem && this.activity != null) {
            this.activity.openOptionsMenu();
        } else if (this.listener != null) {
            this.listener.onEntrySelected(cmd, form);
        }
    }

    public final void dispatchToSecondary(MenuEntry cmd, FormItem formItem) {
        if (this.secondaryListener != null) {
            this.secondaryListener.onItemAction(cmd, formItem);
        }
    }

    public final void setListener(MenuCallback listener) {
        this.listener = listener;
    }

    public final synchronized boolean onBackKey(int key) {
        boolean ret;
        ret = false;
        if (this.listener != null && key == 4 && this.backItem != null) {
            this.listener.onEntrySelected(this.backItem, this.screen);
            ret = true;
        }
        return ret;
    }

    public final synchronized boolean onPrepareMenu(Menu menu) {
        populateMenu(menu);
        return true;
    }

    public final boolean onMenuItemSelected(MenuItem menuItem) {
        if (this.listener != null) {
            int id = menuItem.getItemId();
            MenuEntry cmd = null;
            // The action bar's home item maps to ScreenController.backCommand; other ids are
            // matched against the items by getId.
            if (id == android.R.id.home) {
                cmd = ScreenController.backCommand;
            } else {
                synchronized (this) {
                    Iterator it = this.items.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            cmd = null;
                            break;
                        }
                        cmd = (MenuEntry) it.next();
                        if (id == cmd.getId()) {
                            break;
                        }
                    }
                }
            }
            if (cmd != null) {
                if (this.screen != null && this.listener != null) {
                    this.listener.onEntrySelected(cmd, this.screen);
                } else if (this.owner != null && this.secondaryListener != null) {
                    this.secondaryListener.onItemAction(cmd, this.owner);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final synchronized MenuEntry[] buildFixedButtons(FormActivity act) {
        this.activity = act;
        this.fixedButtons[1] = null;
        this.fixedButtons[2] = null;
        this.fixedButtons[0] = null;
        if (useFixedButtons) {
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                MenuEntry cmd = (MenuEntry) it.next();
                int cmdType = cmd.getGroupId();
                int pos = cmd.getOrder();
                // The lowest-order entries of groups 2, 3 or 7 and of groups 4 or 6 claim slots 2
                // and 1. For example, Back (group 2, order 1) and OK (group 4, order 2) take slots
                // 2 and 1.
                if (cmdType == 2 || cmdType == 3 || cmdType == 7) {
                    if (this.fixedButtons[2] == null || pos < this.fixedButtons[2].getOrder()) {
                        this.fixedButtons[2] = cmd;
                    }
                } else if ((cmdType == 4 || cmdType == 6) && (this.fixedButtons[1] == null || pos < this.fixedButtons[1].getOrder())) {
                    this.fixedButtons[1] = cmd;
                }
            }
            // Counts empty slots; slot 0 is always empty at this point, so n is 1 to 3.
            int n = (this.fixedButtons[0] == null ? 1 : 0) + (this.fixedButtons[1] == null ? 1 : 0) + (this.fixedButtons[2] == null ? 1 : 0);
            if (n > 0) {
                Vector fixed = new Vector(n);
                Iterator itemIt = this.items.iterator();
                while (itemIt.hasNext()) {
                    MenuEntry cmd = (MenuEntry) itemIt.next();
                    if (!isFixedItem(cmd)) {
                        int cmdType = cmd.getGroupId();
                        int pos = cmd.getOrder();
                        // Group 2 and 7 entries never fill the remaining slots, but group 3
                        // entries can; candidates are kept sorted by order.
                        if (cmdType != 2 && cmdType != 7) {
                            int i = 0;
                            while (i < n) {
                                if (i >= fixed.size()) {
                                    fixed.add(cmd);
                                    break;
                                } else if (pos < ((MenuEntry) fixed.elementAt(i)).getOrder()) {
                                    fixed.insertElementAt(cmd, i);
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        }
                    }
                }
                // Candidates fill slot 1 first, then slot 0, then slot 2, and the loop stops once
                // all three are taken.
                Iterator fixedIt = fixed.iterator();
                while (fixedIt.hasNext()) {
                    MenuEntry cmd = (MenuEntry) fixedIt.next();
                    if (this.fixedButtons[1] == null) {
                        this.fixedButtons[1] = cmd;
                    } else if (this.fixedButtons[0] == null) {
                        this.fixedButtons[0] = cmd;
                    } else if (this.fixedButtons[2] != null) {
                        break;
                    } else {
                        this.fixedButtons[2] = cmd;
                    }
                }
            }
            // With more than three items, slot 0 becomes the options entry, replacing any
            // candidate placed there.
            if (this.items.size() > 3) {
                this.fixedButtons[0] = optionsItem;
            }
        }
        // The same array is returned on every call, so an earlier result changes when this method
        // runs again.
        return this.fixedButtons;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final synchronized void removeItem(MenuEntry cmd) {
        this.items.remove(cmd);
    }

    public final synchronized boolean refreshMenu(Menu menu) {
        // Removes the ids this menu was last filled with before refilling it, so entries are not
        // added twice.
        ArrayList items = (ArrayList) menuItemsByMenu.get(menu);
        if (items != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                MenuEntry cmd = (MenuEntry) it.next();
                menu.removeItem(cmd.getId());
            }
        }
        populateMenu(menu);
        return true;
    }

    public final synchronized void setCurrentItem(MenuEntry cmd) {
        // The previous current entry is taken out of the list and the new one inserted by order;
        // null only removes.
        if (this.currentItem != null) {
            removeItem(this.currentItem);
        }
        this.currentItem = cmd;
        if (cmd != null) {
            addItem(cmd);
        }
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (view instanceof MenuButton) {
            // A focused item on a Form screen is cleared before the entry is dispatched.
            if (this.screen instanceof Form) {
                ((Form) this.screen).clearFocusedItem();
            }
            dispatchItem(((MenuButton) view).item, this.screen);
        }
    }
}
