/*
 * Keeps the model behind a choice list: a vector of ChoiceEntry rows plus the index of the one
 * checked row. Each mutator changes the vector and the selection under the lock, then
 * dispatchChange posts an event code (1000 added, 1001 inserted, 1002 row changed, 1003 removed,
 * with index -1 for a clear) carrying the row and the adapter to the host's handler. Those
 * messages are what keep the adapter's snapshot in step. Nothing is posted until createView has
 * built the list view. Clicks arrive through ChoiceListView or the host's onItemClick and end in
 * setChecked.
 */
package unnamed;

import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

/**
 * Holds the choice items and the selected index. Once a list view exists, each change is also
 * posted to the host's handler. Changes and the snapshot createView takes hold this controller's
 * lock, so a change made from another thread while the view is built is not lost. Modes 1 and 3
 * allow one checked item, tracked in selection. Other modes check items independently.
 */
public final class ChoiceController {

    // Constructors

    public ChoiceController(ActionListener host, int choiceMode) {
        this.host = host;
        this.choices = new Vector();
        // -1 means no row is checked; modes 1 and 3 keep this index pointing at the single checked
        // row.
        this.selection = -1;
        itemsCopy = new Vector();
        this.choiceMode = choiceMode;
    }

    /**
     * Rows are appended one by one through addItem, so each starts unchecked; no change is posted
     * because no list view exists yet.
     */
    public ChoiceController(ActionListener host, int choiceMode, String[] initial) {
        this(host, choiceMode);
        for (int i = 0; i < initial.length; i++) {
            addItem(initial[i], null);
        }
    }

    // Item management

    public final int getCount() {
        return this.choices.size();
    }

    /**
     * The returned index is the size after the append minus one; adding to a two-row list returns
     * 2. The add event carries index -1 because the row always goes at the end.
     */
    public final synchronized int addItem(String text, ImageData img) {
        ChoiceEntry item = new ChoiceEntry(text, img);
        this.choices.add(item);
        int index = this.choices.size() - 1;
        dispatchChange(1000, -1, item);
        return index;
    }

    /**
     * The selection follows the row it pointed at: with selection 3, removing row 1 moves it to 2,
     * removing row 3 resets it to -1, and removing row 5 leaves it at 3.
     */
    public final synchronized void removeItem(int index) {
        this.choices.remove(index);
        if (index < this.selection) {
            this.selection--;
        } else if (index == this.selection) {
            this.selection = -1;
        }
        dispatchChange(1003, index, null);
    }

    /**
     * Inserting at or before the selected row pushes the selection down one: with selection 2,
     * inserting at 2 makes it 3, while inserting at 4 leaves it at 2.
     */
    public final synchronized void insertItem(int index, String text) {
        ChoiceEntry item = new ChoiceEntry(text, null);
        this.choices.insertElementAt(item, index);
        if (index <= this.selection) {
            this.selection++;
        }
        dispatchChange(1001, index, item);
    }

    /**
     * Posts the same removal code as removeItem, with index -1 standing for every row.
     */
    public final synchronized void clear() {
        this.choices.clear();
        this.selection = -1;
        dispatchChange(1003, -1, null);
    }

    // Item content

    public final String getLabel(int index) {
        return ((ChoiceEntry)this.choices.get(index)).label;
    }

    /**
     * Replacing the label also drops the row's icon, so an icon must be set again after a relabel.
     */
    public final synchronized void setLabel(int index, String text) {
        ChoiceEntry item = (ChoiceEntry)this.choices.elementAt(index);
        item.icon = null;
        item.label = text;
        dispatchChange(1002, index, item);
    }

    public final ImageData getIcon(int index) {
        return ((ChoiceEntry)this.choices.get(index)).icon;
    }

    /**
     * The labels come back in row order, which ChoicePanel relies on when it builds one radio
     * button per label.
     */
    public final String[] getLabels() {
        int count = this.choices.size();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = ((ChoiceEntry)this.choices.get(i)).label;
        }
        return result;
    }

    // Selection

    public final int getSelectedIndex() {
        return this.selection;
    }

    /**
     * Only acts when the requested flag differs from the row's flag. In modes 1 and 3, checking a
     * row unchecks the previously selected row and moves the selection to it. A request to uncheck
     * leaves the row checked, so a row can only lose its check by another being checked. Other
     * modes just store the flag.
     */
    public final synchronized void setChecked(int index, boolean checked) {
        ChoiceEntry item = (ChoiceEntry)this.choices.get(index);
        if (checked != item.checked) {
            switch (this.choiceMode) {
                case 1:
                case 3:
                    if (checked) {
                        if (this.selection != -1) {
                            ((ChoiceEntry)this.choices.get(this.selection)).checked = false;
                        }
                        item.checked = true;
                        this.selection = index;
                    }
                    break;
                default:
                    item.checked = checked;
            }
            dispatchChange(1002, index, item);
        }
    }

    /**
     * Applies each state through setChecked, so single-check rules hold. In mode 1, the states
     * {true, false, true} first check row 0, then check row 2 and uncheck row 0, leaving the
     * selection at 2. Extra trailing states are ignored.
     */
    public final void setCheckedAll(boolean[] states) {
        int count = this.choices.size();
        if (states.length < count) {
            throw new IllegalArgumentException(states.length + " <> " + count);
        }
        for (int i = 0; i < count; i++) {
            setChecked(i, states[i]);
        }
    }

    /**
     * Fills states for every row and returns how many are checked. Once a list view exists, the
     * ListView's own record wins: in its multiple mode (2) a sparse array is read, otherwise its
     * single checked position. When that position is -1 and there is no sparse array, each entry's
     * own flag is used.
     */
    public final int getCheckedStates(boolean[] states) {
        SparseBooleanArray sparseArray = null;
        int singleSel = -1;
        int checkedCount = 0;
        int count = this.choices.size();
        if (states.length < count) {
            throw new IllegalArgumentException(states.length + " <> " + count);
        } else {
            if (listView != null) {
                if (listView.getChoiceMode() == 2) {
                    sparseArray = listView.getCheckedItemPositions();
                } else if (listView.getChoiceMode() == 1) {
                    singleSel = listView.getCheckedItemPosition();
                } else {
                    singleSel = listView.getCheckedItemPosition();
                }
            }
            for (int i = 0; i < count; i++) {
                boolean checked;
                if (singleSel != -1) {
                    checked = singleSel == i;
                } else if (sparseArray != null) {
                    checked = sparseArray.get(i);
                } else {
                    checked = ((ChoiceEntry)this.choices.get(i)).checked;
                }
                if (checked) {
                    checkedCount++;
                }
                states[i] = checked;
            }
            return checkedCount;
        }
    }

    // View creation

    public final synchronized View createView() {
        // The list view is built once and reused. Only mode 1 gets the single-choice row layout
        // and CHOICE_MODE_SINGLE; every other mode shows plain rows with no list-level choice, so
        // checks live only in the entries.
        if (this.listView == null) {
            int choiceMode = ListView.CHOICE_MODE_NONE;
            int listItemLayout;
            switch (this.choiceMode) {
                case 1:
                    listItemLayout = android.R.layout.simple_list_item_single_choice;
                    choiceMode = ListView.CHOICE_MODE_SINGLE;
                    break;
                default:
                    listItemLayout = android.R.layout.simple_list_item_1;
                    break;
            }
            // The adapter counts and draws its rows from this snapshot, which the posted changes
            // keep in step with the choices vector.
            this.itemsCopy = (Vector)this.choices.clone();
            this.choiceAdapter = new ChoiceAdapter(this, AndroidPlatform.context, listItemLayout, itemsCopy);
            this.listView = new ChoiceListView(AndroidPlatform.context, this);
            this.listView.setAdapter(this.choiceAdapter);
            this.listView.setChoiceMode(choiceMode);
            this.listView.setOnItemClickListener(this.host);
        }
        return this.listView;
    }

    // Event dispatch

    private void dispatchChange(int eventType, int index, ChoiceEntry item) {
        // Posts what=1, arg1 = event code, arg2 = index, obj = {row, adapter}. The host is cast to
        // ChoiceItem to reach its handler, and nothing is sent while that handler is null.
        if (this.listView != null) {
            UiHandler handler = ((ChoiceItem)this.host).getHandler();
            if (handler != null) {
                Object[] args = {
                    item,
                    this.choiceAdapter
                };
                handler.sendMessage(Message.obtain(handler, 1, eventType, index, args));
            }
        }
    }

    /**
     * In mode 3 a click checks the row and then dispatches SELECT_ITEM through the host's menu.
     * Other modes check the row only if it is not already checked.
     */
    public final void onItemClicked(AdapterView parent, int position) {
        if (this.choiceMode == 3) {
            setChecked(position, true);
            this.host.getMenu().dispatchItem(ChoiceItem.SELECT_ITEM, (ChoiceItem)this.host);
        } else {
            ChoiceEntry item = (ChoiceEntry)this.choices.get(position);
            if (!item.checked) {
                setChecked(position, true);
            }
        }
        // Redraws the list so the row colours set in ChoiceItemView.bind reflect the new flags.
        parent.invalidate();
    }

    // Fields 

    Vector choices;
    /**
     * The mode this controller was created with: 1 and 3 allow one checked row, 3 also fires
     * SELECT_ITEM on each click, and any other value checks rows independently.
     */
    int choiceMode;
    private int selection;
    ActionListener host;
    ChoiceListView listView;
    /**
     * The vector the adapter counts and draws from. It is a copy taken in createView, distinct
     * from choices.
     */
    private Vector itemsCopy;
    private ChoiceAdapter choiceAdapter;
}
