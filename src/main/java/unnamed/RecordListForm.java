/*
 * Drives a record-list screen over a RecordStoreFacade. commandAction prepares each screen's
 * payload and menu (forms, read-only views, confirmations, the search box). getLabel acts on what
 * the user chose and returns the name of the next command. The records vector and the recordList
 * rows run in parallel, index for index. Every change keeps both in step, or else starts run() on
 * a fresh loadThread to rebuild them under the current filter and sortComparator. When the schema
 * has a key field, inserts, key edits and deletes call reorderRecords to renumber keys from 1 and
 * then reload. Command names map to Invocations in commandMap, and displayed titles map back to
 * names in labelToKey.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A record list form with search, view, new, edit, copy, paste and delete
 * commands.
 */
public class RecordListForm extends CommandItem implements Runnable {

    // record list items - see run() method also
    private FormItem editedField;
    /**
     * Built from an EditField on an "Edit" event. getLabel recognises that edit's OK by comparing
     * command.payload with this object.
     */
    private TextField editForm;
    /**
     * Row i is filled by indexRecord and belongs to element i of records, so rows and records must
     * be added, inserted or removed together.
     */
    private ChoiceItem recordList;
    /**
     * The enumeration of the load in progress. run sets it to null once it is exhausted.
     */
    private Enumeration recordEnumeration;
    // thread used to load (or refresh) the record list
    private boolean reloadPending;
    /**
     * run compares the current thread with this field. Setting it to null, or to a newer thread,
     * makes an older load stop at its next check.
     */
    private Thread loadThread;
    // top level list commands
    protected MenuEntry okCommand = new MenuEntry("OK", 2, 2);
    /**
     * Set as the list's secondary command. getLabel matches it through command.type and starts a
     * reload.
     */
    private MenuEntry refreshCommand = new MenuEntry("Refresh", 1, 3);
    /**
     * Set after the list is changed in place without a reload, so addCommands offers Refresh. run
     * clears it.
     */
    private boolean refreshNeeded = false;
    // current record fields
    private Object selectedRecord;
    /**
     * Set by Copy. Paste is offered and handled only while this is non-null.
     */
    private Object clipboardRecord;
    private RecordStoreFacade recordStore;
    private RecordCodec recordSchema;
    /**
     * Passed to enumerateRecords in run. When it is null, the list screen is shown as soon as the
     * first row loads.
     */
    private RecordComparator sortComparator;
    /**
     * Null means no filter. A non-null filter also replaces Delete ALL with Delete These in the
     * menu.
     */
    private RecordFilter filterQuery;
    /**
     * Keeps the last search text under the key "filter", which the Filter screen reads back as its
     * starting value.
     */
    private SettingsMap settingsStore;
    /**
     * Fields of the record being viewed, edited, created or pasted. commandAction sets them and
     * getLabel writes them to the store.
     */
    private FormItem[] currentFields;
    /**
     * Exists only between building the Filter screen and applying the search. Both apply paths set
     * it back to null.
     */
    private EditItem searchField;

    private MenuEntry newCommand = new MenuEntry("New", 1, 2);
    private MenuEntry editCommand = new MenuEntry("Edit", 8, 2);
    private MenuEntry viewCommand = new MenuEntry("View", 8, 2);
    private MenuEntry copyCommand = new MenuEntry("Copy", 8, 3);
    private MenuEntry pasteCommand = new MenuEntry("Paste", 8, 3);
    private MenuEntry deleteCommand = new MenuEntry("Delete", 8, 4);

    // maps command names to their invocations
    protected Hashtable commandMap = new Hashtable();
    // maps from current command titles to command names
    private Hashtable labelToKey = new Hashtable();

    // Text for current search string. May be blank if not a filter loaded.
    private String filterText = "";
    /**
     * The value returned by recordStore.open(). Zero means not opened yet, and commandAction then
     * opens the store lazily. Bit 2 enables New, Edit, Copy, Paste and the delete commands.
     */
    private int recordFlags = 0;
    // synchronization related
    private String lockName = "RMrun";
    /**
     * The record objects shown in the list, in row order.
     */
    private Vector records = new Vector();

    // add main commands
    public RecordListForm(LicenceManager context, String title) {
        // Commands registered with a null entry show their own name as the title. The others show
        // the MenuEntry title. Copy and Paste are not registered here, so addCommands offers them
        // only if another registerCommand call adds them.
        super(context, title);
        registerCommand(
            "Search",
            null,
            new Object[] {"Search", 
                ScreenController.backCommand});
        registerCommand(
            "View",
            viewCommand,
            new Object[] {ScreenController.backCommand});
        registerCommand(
            "New",
            null,
            new Object[] {ScreenController.okCommand, ScreenController.cancelCommand});
        registerCommand(
            "Edit",
            editCommand,
            new Object[] {ScreenController.okCommand, ScreenController.cancelCommand});
        registerCommand(
            "Delete",
            deleteCommand,
            new Object[] {"Delete Now",
                              ScreenController.cancelCommand});
        registerCommand(
            "Delete ALL",
            null,
            new Object[] {"Delete ALL Now",
                              ScreenController.cancelCommand});
        registerCommand(
            "Delete These",
            null,
            new Object[] {"Delete Now",
                          ScreenController.cancelCommand});
        registerCommand(
            "Refresh",
            null,
            null);
    }

    /**
     * Returns null for any bad index, including -1 when no row is selected, and for rows removed
     * by a concurrent reload.
     */
    private Object recordAt (int n) {
        // Records may be altered by the background load process
        // this guarantees that in this situation we will return null.
        Object record = null;
        try {
            record = records.elementAt(n);
        } catch (Exception ex) {
            // ignore - will return null
        }
        return record;
    }

    private void addSizeInfo(Form form) {
        // Capacity is shown only when it is a real bound: a positive value other than
        // Integer.MAX_VALUE.
        int recordSize = recordStore.getCapacity();
        if (recordSize > 0
            && recordSize != Integer.MAX_VALUE) {
            form.addItem(new TextItem("Available size", " "
                + recordSize));
        }
    }

    /**
     * Trims the text, saves it in the settings and builds the filter. An empty result turns
     * filtering off, while "  Ab " is stored as "Ab". Callers pass lower-cased search text.
     */
    private void setFilter(String filter) {
        filter = filter.trim();
        filterText = filter;
        if (filter != null && settingsStore != null) {
            settingsStore.store("filter", filter);
        }
        if (filterText.length() == 0) {
            filterQuery = null;
        } else {
            filterQuery = new RecordFilter(filterText);
        }
    }

    /**
     * Enumerates every record sorted by the key field and sorts each one into one of four groups
     * compared with newRecord's key: lower, same, higher, or no key (-1). It then renumbers the
     * keys 1, 2, 3 and so on in that group order, writing only the records whose key changed. It
     * returns true if any record was rewritten. Example: keys 1,2,3 plus a new record keyed 2 give
     * lower [1], same [new, old 2] and higher [3], so the result is 1, new=2, old=3 and 4. Any
     * exception ends the pass silently.
     */
    private boolean reorderRecords(Object newRecord, int keyIndex) {
        boolean needReload = false;
        try {
            int keyValue = -1;
            String currentKey = null;
            if (newRecord != null) {
                IntegerField keyField = (IntegerField) recordStore.readField(
                    newRecord, keyIndex);
                keyValue = keyField.getIntValue();
                currentKey = newRecord.toString();
            }

            RecordFieldComparator comparator = new RecordFieldComparator(
                recordSchema);
            comparator.setFieldIndex(keyIndex);

            Vector lowerKeys = new Vector();
            Vector sameKey = new Vector();
            Vector higherKeys = new Vector();
            Vector noKey = new Vector();
            // This local array hides the records field. Its order is the numbering order of the
            // groups.
            Vector[] records = {lowerKeys, sameKey,higherKeys,noKey};
            // Remembers each record's original key, so the renumbering pass can skip records whose
            // key is already right.
            Hashtable keyMap = new Hashtable();
            recordStore.setMode(2);
            // iterate records and sort them into groups:
            // 1 records with a key before the current key
            // 2 matching key records (the current record first)
            // 3 records with a key after the current key
            // 4 records without a key (-1)
            Enumeration recordEnum = recordStore.enumerateRecords(null, comparator);
            while (recordEnum.hasMoreElements()) {
                Object record = recordEnum.nextElement();
                IntegerField key = (IntegerField) recordStore.readField(
                    record, keyIndex);
                int recordKey = key.getIntValue();
                keyMap.put(record, new Integer(recordKey));
                // Records without a key are numbered last, after all keyed records.
                if (recordKey == -1) {
                    // these go on the apparent end
                    noKey.addElement(record);
                    continue;
                }
                // With no reference record (keyValue -1), every keyed record lands here, and the
                // pass only closes gaps, e.g. 1,3,4 becomes 1,2,3.
                if (keyValue < 0 || recordKey < keyValue) {
                    lowerKeys.addElement(record);
                    continue;
                }
                if (keyValue == recordKey) {
                    // The reference record is recognised by equal toString text and put first
                    // among its equal keys.
                    if (record.toString().equals(currentKey)) {
                        sameKey.insertElementAt(record, 0);
                        continue;
                    }
                    sameKey.addElement(record);
                    continue;
                }
                higherKeys.addElement(record);
            }
            int current = 1;
            for (int listIndex = 0; listIndex < records.length; listIndex++) {
                Vector list = records[listIndex];
                // Example: keys 1,3 and a new record keyed 3. When the same-key group is reached,
                // current is 2, which is not 3, so the new record moves behind the old one: old
                // becomes 2 and new becomes 3.
                if (list == sameKey && keyValue != -1) {
                    // unless its key is the next number, move the current
                    // record behind the others with the same key
                    if (list.size() > 1) {
                        Object object = list.elementAt(0);
                        if (keyValue != current) {
                            list.removeElementAt(0);
                            list.addElement(object);
                        }
                    }
                }
                // renumber the keys sequentially
                for (int keyRecord = 0; keyRecord < list.size(); keyRecord++) {
                    Object object = list.elementAt(keyRecord);
                    Integer originalKey = (Integer) keyMap.get(object);
                    // Only records whose key differs are read, changed and updated in the store,
                    // and only those set needReload.
                    if (originalKey.intValue() != current) {
                        FormItem[] fields = recordStore.readRecord(
                            object, recordSchema);
                        IntegerField keyField = (IntegerField) fields[keyIndex];
                        keyField.setValue(current);
                        recordStore.updateRecord(object, fields);
                        needReload = true;
                    }
                    current++;
                }
            }
            // Mode 2 was set for the enumeration and rewrite. It is set back to 1 when the pass
            // completes.
            recordStore.setMode(1);
        } catch (Exception ex) {
            // ignore
        }
        return needReload;
    }

    /**
     * Gives the displayed title of a command. A MenuEntry entry gives its title, any other entry
     * gives its toString, and a command with no registration or a null entry gives its own name.
     * Example: "Delete ALL" was registered with a null entry, so it gives "Delete ALL".
     */
    private String labelFor(String command) {
        Object curLabel = null;
        Invocation invocation = (Invocation) commandMap.get(command);
        if (invocation != null) {
            curLabel = invocation.entry;
            if (curLabel == null) {
                curLabel = command;
            }
        } else {
            curLabel = command;
        }
        return (curLabel == null ? null : curLabel instanceof MenuEntry
            ? ((MenuEntry) curLabel).getTitle()
            : curLabel.toString());
    }

    /**
     * Turns a displayed title back into a command name through labelToKey, then returns that
     * registration's args. Unknown titles give null.
     */
    private Object commandData(String command) {
        command = (String) labelToKey.get(command);
        Invocation invocation = (Invocation) commandMap.get(command);
        return (invocation == null) ? null : invocation.args;
    }

    /**
     * When RecordFile.progressFor returns an item, that item is shown instead of the plain
     * message. Progress is hidden right after showing.
     */
    private void showStatus(String message) {
        FormItem progress = null;
        if (recordStore != null) {
            progress = RecordFile.progressFor(message);
        }
        if (progress != null) {
            message = null;
        }
        display.showMessage(message, progress);
        ScreenController.hideProgress();
    }

    /**
     * Opens the store and loads its flags, codec and metadata. Without a store, the earlier values
     * stay.
     */
    private void refreshSettings() {
        if (recordStore != null) {
            recordFlags = recordStore.open();
            recordSchema = recordStore.getCodec();
            settingsStore = recordStore.getMetadata();
        }
    }

    /**
     * Example: name "Notes" with filter "ab" gives "Notes '..ab..'". With no filter it gives just
     * "Notes".
     */
    private String listTitle() {
        StringBuffer buf = new StringBuffer(super.getName());
        if (filterText.length() > 0) {
            buf.append(" '.." + filterText + "..'");
        }
        return buf.toString();
    }

    /**
     * Changes the contents of the specified row in the record list using the
     * data in the record.
     *
     * @param index The row number (0 based) to change, or -1 to add a row.
     * @param list The list to change.
     * @param recordStore The record store holding the record.
     * @param record The record object to describe.
     * @return The new index of the list row.
     */
    protected int indexRecord(int index, ChoiceItem list, RecordStoreFacade recordStore,
        Object record) {
        // The row text comes from readField with index -1. An empty result is shown as "Unknown"
        // so no row is blank.
        String data = RecordCodec.fieldToString(recordStore.readField(record, -1));
        if (data.length() == 0) {
        	data = "Unknown";
        }
        // With -1, the row index is taken from addOption on the text instead of overwriting an
        // existing row.
        if (index == -1) {
            // The returned index is where the row was appended. run uses it to decide which row to
            // select.
            index = list.addOption(data);
        } else {
            list.setOption(index, data);
        }
        return index;
    }

    /**
     * Creates an edit form for this group of fields
     *
     * @param name String
     * @param fields FormItem[]
     * @return Form
     */
    protected Form createEditForm(String name, FormItem[] fields) {
        // Each EditField gets the display for its item commands. The form reports item changes to
        // the display only if at least one such field exists.
        Form form = new Form(name, fields);
        // Only EditField items get the display as a secondary menu listener. The form's listener
        // is set once one is found.
        for (int i = 0; i < fields.length; ++i) {
            FormItem item = fields[i];
            if (item instanceof EditField) {
                EditField editItem = (EditField) item;
                editItem.getMenu().setSecondaryListener(display);
                form.setListener(display);
            }
        }
        return form;
    }

    /**
     * Add a command to this backing screen.
     *
     * @param command The name of the command.
     * @param entry The menu entry (or title) of the command. May be null,
     *        in which case the command name is used as the title.
     * @param data Parameters that accompany the command. This may be null.
     * @return The menu title of the command.
     */
    protected final String registerCommand(final String command, Object entry,
        Object[] data) {
        // Registering the same name again replaces its Invocation. A title shared by two commands
        // maps back only to the one registered last.
        commandMap.put(command, new Invocation(entry, data));
        String title = labelFor(command);
        labelToKey.put(title, command);
        return title;
    }

    protected String describeFields(FormItem[] fields) {
        // Hook called before each insert and update and from applyFields. Here it does nothing
        // with the fields.
        return null;
    }

    public final void setSortComparator(RecordComparator sortComparator) {
        this.sortComparator = sortComparator;
    }

    /**
     * Some event on the screen needs to be report here. Sub classes typically
     * override this and process some events, but defer unknown events to
     * this called - the superclass.
     * @param command The command that needs to be processed.
     */
    @Override
    public final void commandAction(Command command) {
        // Tags are compared with ==, so a branch matches only when the tag is the same String
        // object as the literal or the labelFor result.
        String eventTag = command.name;
        // allow for some minimal set up. May do nothing.
        if (recordFlags == 0) {
            showStatus("Opening " + getName());
            refreshSettings();
        }
        int recordNumber = -1;
        if (recordList != null) {
            recordNumber = recordList.getSelectedIndex();
        }
        // Editing a single EditField: its text is copied into a standalone TextField, and getLabel
        // copies it back on OK.
        if (command.handler instanceof EditField && eventTag == "Edit") {
            editedField = (EditField) command.handler;
            EditField source = (EditField) command.handler;
            editForm = new TextField(source.getLabel(),
                source.getText(), source.getPreferredWidth(), source.getFlags());
            command.payload = editForm;
            command.data = new Object[] {okCommand,
                ScreenController.cancelCommand};
        } else if (eventTag == labelFor("Filter")) {
            String currentFilter = settingsStore.lookup("filter");
            if (currentFilter == null) {
                currentFilter = "";
            }
            searchField = new EditItem("Search", currentFilter, 20, 0);
            command.payload = new Object[] { searchField,
                "Enter search text, or set blank for all records.",
                " Only records containing this text will be shown."};
            command.data = commandData("Search");
        } else if (eventTag == labelFor("Search")
                   && recordList == null) { // Don't do anything if a search was already performed
            setFilter(searchField.refresh().toLowerCase());
            String listTitle = listTitle();
            recordList = new ChoiceItem(listTitle);
            command.payload = recordList;
            command.kind = 8;
            Vector menu = new Vector();
            // always use full menu
            addCommands(menu);
            command.data = menu;
            currentMenu();
            command.secondaryType = refreshCommand;
            searchField = null;
        } else if (eventTag == "(Main Menu)") {
            // The first visit creates the list. Later visits reuse it but clear its rows through
            // context.clearList.
            if (recordList == null) {
                String listTitle = listTitle();
                recordList = new ChoiceItem(listTitle);
                command.payload = recordList;
                Vector menu = new Vector();
                addCommands(menu);
                command.data = menu;
                currentMenu();
                command.secondaryType = refreshCommand;
            } else {
                command.payload = recordList;
                context.clearList(recordList);
                command.data = ScreenController.cancelCommand;
                command.secondaryType = refreshCommand;
            }
        } else if (eventTag == labelFor("New")) {
            // For a keyed schema, the new key is the selected row's key + 1, or 1 when no row is
            // selected. Example: selected key 4 gives 5, and saving then shifts the later keys up.
            currentFields = newFields();
            int keyIndex = recordSchema.findKeyField();
            if (keyIndex != -1) {
                selectedRecord = recordAt(recordNumber);
                int newKey = 1;
                if (selectedRecord != null) {
                    IntegerField keyField = (IntegerField) recordStore.readField(
                        selectedRecord, keyIndex);
                    newKey = keyField.getIntValue() + 1;
                }
                ((IntegerField) (currentFields[keyIndex])).setValue(newKey);
            }
            Form form = createEditForm(eventTag, currentFields);
            addSizeInfo(form);
            command.payload = form;
            command.kind |= 0x400;
            command.data = commandData(eventTag);
        } else if (eventTag == labelFor("View")) {
            // The view payload is set only when the store returns fields for the selected record.
            selectedRecord = recordAt(recordNumber);
            currentFields = recordStore.readRecord(selectedRecord,
                recordSchema);
            if (currentFields != null) {
                command.payload = RecordCodec.toTextFields(currentFields);
                command.data = commandData(eventTag);
            }
        } else if (eventTag == labelFor("Edit")) {
            // Safe to assume we are only working from a list
            selectedRecord = recordAt(recordNumber);
            if (selectedRecord != null) {
                currentFields = recordStore.readRecord(selectedRecord,
                    recordSchema);
                Form form = createEditForm(eventTag, currentFields);
                addSizeInfo(form);
                command.payload = form;
                command.kind |= 0x400;
                command.data = commandData(eventTag);
            }
        } else if (eventTag == labelFor("Delete")) {
            selectedRecord = recordAt(recordNumber);
            if (selectedRecord != null) {
                currentFields = recordStore.readRecord(selectedRecord,
                    recordSchema);
                command.payload = RecordCodec.toTextFields(currentFields);
                selectedRecord = recordAt(recordNumber);
                command.data = commandData(eventTag);
                command.longTitle = "";
            }
        } else if (eventTag == labelFor("Delete These")) {
            // Counts the rows currently loaded, e.g. 1 gives "1 record" and 3 gives "3 records",
            // which matches what Delete These removes.
            int count = records.size();
            command.payload = new FormItem[] {
                new TextItem(null, "This will delete "
                             + count + " record" + (count == 1 ? "" : "s")
                             + " currently showing")
            };
            command.data = commandData(eventTag);
        } else if (eventTag == labelFor("Delete ALL")) {
            command.payload = new FormItem[] {
                new TextItem(null, "This will delete ALL")
            };
            command.data = commandData(eventTag);
        } else {
            // Unrecognised tags go to the superclass.
            super.commandAction(command);
        }
    }

    /**
     * Sets or changes the record store. Any previous record store is closed
     * and the settings are read from the new one.
     *
     * @param recordStore The current record store. May be null.
     */
    public final void setRecordStore(RecordStoreFacade recordStore) {
        // Closing the old store also clears recordFlags, so the next command reopens the store. A
        // null store leaves the earlier settings in place.
        if (this.recordStore != null) {
            this.recordStore.close();
            recordFlags = 0;
        }
        this.recordStore = recordStore;
        refreshSettings();
    }

    /**
     * Fills the menu with the commands that apply to the current list.
     *
     * @param items The set of items that will populate the screen
     */
    protected void addCommands(Vector items) {
        // registered commands
        items.addElement(ScreenController.backCommand);
        // Search stays available while a filter is active even with zero rows, so the filter can
        // be cleared. View needs at least one row.
        if (records.size() > 0 || filterQuery != null) {
            if (commandMap.containsKey("Search")) {
                Invocation invocation = (Invocation) commandMap.get("Search");
                Object curLabel = (invocation == null)
                    ? "Search" : invocation.entry;
                if (curLabel == null) {
                    curLabel = "Search";
                }
                items.addElement(curLabel);
            }
        }
        if (records.size() > 0) {
            if (commandMap.containsKey("View")) {
                Invocation invocation = (Invocation) commandMap.get("View");
                Object curLabel = (invocation == null)
                    ? "View" : invocation.entry;
                if (curLabel == null) {
                    curLabel = "View";
                }
                items.addElement(curLabel);
            }
        }

        // Editing commands need bit 2 of the store flags. Edit, Copy, Paste and the delete
        // commands also need at least one row.
        if ((recordFlags & 2) > 0) {
            if (commandMap.containsKey("New")) {
                Invocation invocation = (Invocation) commandMap.get("New");
                Object curLabel = (invocation == null)
                    ? "New" : invocation.entry;
                if (curLabel == null) {
                    curLabel = "New";
                }
            	items.addElement(curLabel);
            }
            if (records.size() > 0) {
                if (commandMap.containsKey("Edit")) {
                    Invocation invocation = (Invocation) commandMap.get("Edit");
                    Object curLabel = (invocation == null)
                        ? "Edit" : invocation.entry;
                    if (curLabel == null) {
                        curLabel = "Edit";
                    }
                	items.addElement(curLabel);
                }
                if ( commandMap.containsKey("Copy")) {
                    Invocation invocation = (Invocation) commandMap.get("Copy");
                    Object curLabel = (invocation == null)
                        ? "Copy" : invocation.entry;
                    if (curLabel == null) {
                        curLabel = "Copy";
                    }
                	items.addElement(curLabel);
                }
                if (clipboardRecord != null && commandMap.containsKey("Paste")) {
                    Invocation invocation = (Invocation) commandMap.get("Paste");
                    Object curLabel = (invocation == null)
                        ? "Paste" : invocation.entry;
                    if (curLabel == null) {
                        curLabel = "Paste";
                    }
                	items.addElement(curLabel);
                }
                if (commandMap.containsKey("Delete")) {
                    Invocation invocation = (Invocation) commandMap.get("Delete");
                    Object curLabel = (invocation == null)
                        ? "Delete" : invocation.entry;
                    if (curLabel == null) {
                        curLabel = "Delete";
                    }
                    items.addElement(curLabel);
                }
                // Without a filter, the whole store can be deleted. With a filter, only the rows
                // shown can be deleted.
                if (filterQuery == null) {
                    if (commandMap.containsKey("Delete ALL")) {
                        Invocation invocation = (Invocation) commandMap.get("Delete ALL");
                        Object curLabel = (invocation == null)
                            ? "Delete ALL" : invocation.entry;
                        if (curLabel == null) {
                            curLabel = "Delete ALL";
                        }
                        items.addElement(curLabel);
                    }
                } else {
                    if (commandMap.containsKey("Delete These")) {
                        Invocation invocation = (Invocation) commandMap.get("Delete These");
                        Object curLabel = (invocation == null)
                            ? "Delete These" : invocation.entry;
                        if (curLabel == null) {
                            curLabel = "Delete These";
                        }
	                    items.addElement(curLabel);
                    }
                }
            }
        }

        // Refresh appears only after the list was changed in place instead of being reloaded.
        if (refreshNeeded && commandMap.containsKey("Refresh")) {
            Invocation invocation = (Invocation) commandMap.get("Refresh");
            Object curLabel = (invocation == null)
                ? "Refresh" : invocation.entry;
            if (curLabel == null) {
                curLabel = "Refresh";
            }
            items.addElement(curLabel);
        }
    }

    /**
     * Handles a command chosen on the screen.
     *
     * @param command The command that was chosen.
     * @return The name of the next command to run, or null.
     */
    @Override
    public String getLabel(Command command) {
        // Returns the name of the command to run next, or null to stay on the current screen.
        String nextCommand = null;
        String name = command.name;
        String title = command.title;
        int recordNumber = -1;
        int listIndex = -1;
        if (recordList != null) {
            recordNumber = recordList.getSelectedIndex();
        }
        // currentMenu returns null here, so this branch applies only when a subclass supplies a
        // menu.
        if (command.type == ChoiceItem.SELECT_ITEM && currentMenu() != null) {
            nextCommand = currentMenu().getTitle();
        } else if (title == "Cancel") {
            if (loadThread == null) {
                nextCommand = "Back";
            } else {
                loadThread = null;
            }
        } else if (command.type == ChoiceItem.SELECT_ITEM) {
            nextCommand = "View";
        } else if (command.type == refreshCommand) {
            reloadPending = true;
            loadThread = new Thread(this);
            loadThread.start();
        } else if (command.payload == editForm && title == "OK") {
            ((EditField) editedField).setText(editForm.getText());
            nextCommand = "Back";
           } else if (title == labelFor("Copy")) {
            // Copy command uses the current record
            clipboardRecord = recordAt(recordNumber);
            Vector items = new Vector();
            addCommands(items);
            currentMenu();
            display.setCommands(recordList, items, null, null);
        } else if ((name == labelFor("New") && title == "OK")
                   || (clipboardRecord != null
                       && title == labelFor("Paste"))) {
            // Paste reads the clipboard record's fields and gives the copy the selected row's key
            // + 1 (or 1 with no selection). New saves the fields already filled in the form.
            boolean paste = (title == labelFor("Paste"));
            int keyIndex = recordSchema.findKeyField();
            if (paste) {
                // insert a copy of the original
                Object origRecord = clipboardRecord;
                currentFields = recordStore.readRecord(origRecord,
                    recordSchema);
                if (keyIndex != -1) {
                    selectedRecord = recordAt(recordNumber);
                    int newKey = 1;
                    if (selectedRecord != null) {
                        IntegerField keyField = (IntegerField) recordStore.readField(
                            selectedRecord, keyIndex);
                        newKey = keyField.getIntValue() + 1;
                    }
                    ((IntegerField) (currentFields[keyIndex])).setValue(
                        newKey);
                }
            }
            describeFields(currentFields);
            Object newRecord = recordStore.insertRecord(currentFields);
            boolean needReload = false;
            // Keyed schemas always reload after an insert, whether or not reorderRecords rewrote
            // anything. run then selects the row equal to selectedRecord.
            if (keyIndex != -1) {
                reorderRecords(newRecord, keyIndex);
                needReload = true;
            }
            if (needReload) {
                selectedRecord = newRecord;
                reloadPending = true;
                loadThread = new Thread(this);
                loadThread.start();
                // the item will be selected when the list is loaded
            } else {
                // Without a key, the new row goes right after the selected one. Example: with 3
                // rows and row 1 selected, it is inserted at index 2. With row 2 selected, index 3
                // is past the end, so it is appended and listIndex stays -1.
                recordNumber++; // Add new record to next row
                if (recordNumber >= this.recordList.getCount()) {
                    records.addElement(newRecord);
                } else {
                	records.insertElementAt(newRecord, recordNumber);
                    listIndex = recordNumber;
                    // An empty placeholder row keeps rows aligned with records until indexRecord
                    // writes its text.
                    recordList.insertOption(recordNumber, "");
                }
                recordNumber = indexRecord(listIndex, recordList, recordStore,
                    newRecord);
                this.recordList.selectOption(recordNumber);
                refreshNeeded = true;
                Vector items = new Vector();
                addCommands(items);
                currentMenu();
                display.setCommands(recordList, items, null, null);
            }
            selectedRecord = newRecord;
            // Paste stays on the list. New returns from its form.
            nextCommand = (paste ? null : "Back");
        } else if (name == labelFor("Edit") && title == "OK") {
            describeFields(currentFields);
            FormItem[] fields = currentFields;
            boolean needReload = false;
            int keyIndex = recordSchema.findKeyField();
            // A reload, with renumbering, happens only when the edit changed the key value.
            // Otherwise just the selected row's text is rewritten.
            if (keyIndex != -1) {
                IntegerField keyField = (IntegerField) recordStore.readField(
                    selectedRecord, keyIndex);
                IntegerField newKey = (IntegerField) fields[keyIndex];
                if (keyField.getIntValue() != newKey.getIntValue()) {
                    needReload = true;
                }
            }
            recordStore.updateRecord(selectedRecord, fields);
            if (needReload) {
                reorderRecords(selectedRecord, keyIndex);
            }
            if (needReload) {
                reloadPending = true;
                loadThread = new Thread(this);
                loadThread.start();
            } else {
                indexRecord(recordList.getSelectedIndex(), recordList, recordStore,
                    selectedRecord);
                refreshNeeded = true;
                Vector items = new Vector();
                addCommands(items);
                currentMenu();
                display.setCommands(recordList, items, null, null);
            }
            nextCommand = "Back";
        } else if (name == labelFor("Delete")) {
            // Keyed schemas renumber and reload. Otherwise the row and its record are removed at
            // the same index to stay aligned.
            if (title == labelFor("Delete Now")) {
                recordStore.deleteRecord(selectedRecord);
                int keyIndex = recordSchema.findKeyField();
                if (keyIndex != -1) {
                    reorderRecords(null, keyIndex);
                    this.reloadPending = true;
                    loadThread = new Thread(this);
                    loadThread.start();
                } else {
                    recordList.removeOption(recordNumber);
                    records.removeElementAt(recordNumber);
                    Vector items = new Vector();
                    addCommands(items);
                    currentMenu();
                    display.setCommands(recordList, items, null, null);
                }
            }
            nextCommand = "Back";
        } else if (name == labelFor("Delete ALL")) {
            // Only the confirm title deletes. Any other answer just goes back.
            if (title == "Delete ALL Now") {
                recordStore.deleteAll();
                // reload the list in the background.
                reloadPending = true;
                loadThread = new Thread(this);
                loadThread.start();
            }
            nextCommand = "Back";
        } else if (name == labelFor("Delete These")) {
            // Deletes every loaded record, which is every record matching the filter, then clears
            // the filter and renumbers keys before reloading the full list.
            if (title == labelFor("Delete Now")) {
                int keyIndex = recordSchema.findKeyField();
                display.showMessage("deleting...");
                try {
                    recordStore.setMode(2);
                    Enumeration enumField = records.elements();
                    while (enumField.hasMoreElements()) {
                        Object record = enumField.nextElement();
                        recordStore.deleteRecord(record);
                    }
                    setFilter("");
                } finally {
                    recordStore.setMode(1);
                }
                if (keyIndex != -1) {
                    reorderRecords(null, keyIndex);
                }
                // this should force a refresh of all records.
                reloadPending = true;
                loadThread = new Thread(this);
                loadThread.start();
            }
            nextCommand = "Back";
        } else if (title == "Search") {
            // Search from the list opens the Filter screen. Search on the Filter screen applies
            // the text and reloads.
            if (name != "Filter") {
                nextCommand = "Filter";
            } else {
                setFilter(searchField.refresh().toLowerCase());
                recordList.setTitle(listTitle());
                // this will always refresh the list (including matching order).
                reloadPending = true;
                loadThread = new Thread(this);
                loadThread.start();
                searchField = null;
                nextCommand = "Back";
            }
        } else if (title == "Refresh") {
            reloadPending = true;
            loadThread = new Thread(this);
            loadThread.start();
        } else {
            nextCommand = super.getLabel(command);
        }
        return nextCommand;
    }

    /**
     * Stops any background load and closes the record store.
     */
    public final void close() {
        // Clearing loadThread makes a running load stop at its next check.
        loadThread = null;
        if (recordStore != null) {
            recordStore.close();
            recordFlags = 0;
        }
    }

    /**
     * Validate that the contents of the items are correct.
     *
     * @param items The set of related items, usually values of which are updated.
     * @return boolean True if the fields are correct.
     */
    protected final boolean applyFields(FormItem[] items) {
        // Runs the describeFields hook and accepts the fields without checking them.
        describeFields(items);
        return true;
    }

    /**
     * Hook for subclasses, called after every menu rebuild. Here it returns null.
     */
    protected MenuEntry currentMenu() {
        return null;
    }

    protected final void saveFields(FormItem[] items) {
        recordStore.updateRecord(selectedRecord, items);
    }

    protected final ChoiceItem getList() {
        return recordList;
    }

    protected FormItem[] newFields() {
        // Decoding a null record gives the blank fields for a new record.
        return recordSchema.readRecord((byte[]) null);
    }

    protected final int recordCount() {
        return records.size();
    }

    protected final RecordCodec getSchema() {
        return recordSchema;
    }

    protected final RecordStoreFacade getRecordStore() {
        return recordStore;
    }

    /**
     * Convenience function to fetch the fields currently selected.
     * This will not perform any validation.
     * There is no need to set selectedRecord before using this function.
     *
     * @return FormItem[] The fields of the currently selected
     *                    record list item. May be null.
     */
    protected final FormItem[] loadSelectedFields() {
        if (recordList != null) {
            int index = recordList.getSelectedIndex();
            if (index != -1) {
                // Sets selectedRecord and currentFields as a side effect, so a later saveFields
                // writes to this record.
                selectedRecord = recordAt(index);
                currentFields = recordStore.readRecord(selectedRecord, recordSchema);
                return currentFields;
            }
        }
        return null;
    }

    protected final FormItem[] getCurrentFields() {
        return currentFields;
    }

    protected final FormItem[] getCurrentFieldsCopy() {
        return currentFields;
    }

    // true to show a loading message and the list screen while loading
    protected boolean isRefreshable() {
        return true;
    }

    /**
     * Loads the record list in the background, using the current filter
     * and sort comparator.
     */
    @Override
    public void run() {
        // Counts loaded rows so that cancellation is checked every 20 rows, e.g. at rows 20 and
        // 40.
        int count = 0;
        // Loads run one at a time. Because lockName holds a string literal, which Java interns,
        // every instance locks the same object.
        synchronized (lockName) {
            // Clearing the flag first lets a request made during this load set it again, so the
            // thread queued behind this one still runs.
            if (reloadPending && recordList != null) {
                boolean listMenuShowing = false;
                // A list that is not refreshable is treated as already showing, so the list screen
                // is never pushed for it.
                if (!isRefreshable()) {
                    listMenuShowing = true;
                }
                try {
                    reloadPending = false;
                    refreshNeeded = false;
                    if (isRefreshable()) {
                        String message = "Loading " + getName();
                        if (filterText.trim().length() > 0) {
                            message = "Searching for " + filterText;
                        }
                        if (recordStore != null) {
                            showStatus(message);
                        } else {
                            display.showMessage(message);
                        }
                    }
                    if (display.isProgressCancelled()) {
                        loadThread = null;
                    }
                    // Another load or a cancel has replaced this thread. The early return still
                    // runs the finally block, which resets the title, menu and screen.
                    if (Thread.currentThread() != loadThread) {
                        return;
                    }
                    // Rows and records are emptied together to keep them aligned.
                    records.setSize(0);
                    context.clearList(recordList);
                    if (Thread.currentThread() != loadThread) {
                        return;
                    }
                    if (recordStore != null) {
                        recordEnumeration = recordStore.enumerateRecords(filterQuery, sortComparator);
                    }
                    while (recordEnumeration != null && loadThread != null) {
                        if (Thread.currentThread() != loadThread) {
                            return;
                        } else if (!recordEnumeration.hasMoreElements()) {
                            recordEnumeration = null; // we have finished
                            break;
                        }
                        try {
                            Object record = recordEnumeration.nextElement();
                            count++;
                            if (count % 20 == 0
                                && display.isProgressCancelled()) {
                                break;
                            }
                            int index = indexRecord(-1, recordList,
                                recordStore, record);
                            // Without a sort comparator, the list is shown as soon as its first
                            // row exists, with the rest filling in behind it.
                            if (records.size() == 0
                                && sortComparator == null) {
                                Vector items = new Vector();
                                addCommands(items);
                                currentMenu();
                                display.setCommands(recordList, items, null, null);
                                if (!listMenuShowing) {
                                    display.pushScreen(8, recordList);
                                    listMenuShowing = true;
                                }
                            }
                            records.addElement(record);
                            // Selects the first row, then any later row equal to selectedRecord,
                            // so a just-inserted record ends up selected.
                            if (index == 0 || (selectedRecord != null
                                && selectedRecord.equals(record))) {
                                recordList.selectOption(index);
                            }
                        } catch (Exception ex) {
                            // A failing record is skipped and the load goes on.
                            ex.printStackTrace();
                        }
                    }
                    if (records.size() == 0) {
                        // A filter that matched nothing shows a notice for 2000 ms.
                        if (filterQuery != null) {
                            display.showAlertTimed(null, "0 records found", null,
                                2000);
                        }
                    }

                } catch (Throwable ex) {
                    display.showException("load " + getName(), ex);
                } finally {
                    // Runs after a normal end, an error or an early return, so the title and menu
                    // always match the final state.
                    recordList.setTitle(listTitle());
                    Vector items = new Vector();
                    addCommands(items);
                    currentMenu();
                    display.setCommands(recordList, items, null, null);
                    if (!listMenuShowing) {
                        display.pushScreen(8, recordList);
                    }
                }
            }
            // Only the current load clears loadThread. A newer thread already stored there is left
            // alone.
            if (Thread.currentThread() == loadThread) {
                loadThread = null;
            }
        }
    }

}
