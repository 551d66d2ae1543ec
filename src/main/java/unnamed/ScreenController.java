/*
 * Drives a stack of screens for one LicenceManager, with one controller per manager kept in a
 * static table: it builds forms from command payloads, pushes and pops them, and blocks callers
 * until a menu entry or item event arrives. The UI side reports events through onEntrySelected,
 * onItemAction and onItemChanged, which store the event in shared fields and notifyAll;
 * waitForCommand reads and clears those fields under the same monitor. runDialog and runMenu sit
 * on top: they create a screen, push it, wait for a command and then pop it. runMenu also asks the
 * CommandListener for follow-up menus or labels. setCommands keeps each screen's menu in step with
 * its command list and adds a Help entry when the help table has text for the screen. A shared
 * static progress form serves as the fallback screen whenever the stack runs empty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class ScreenController implements ItemActionListener, ItemChangeListener, Runnable, MenuCallback {
    /**
     * Returned by alerts whose Command has no choices of its own, and treated by runDialog's
     * Vector loop as "continue to the next part".
     */
    final public static MenuEntry okCommand = new MenuEntry("OK", 4, 1);

    public final static MenuEntry backCommand = new MenuEntry("Back", 2, 2);

    public final static MenuEntry selectCommand = new MenuEntry("OK", 2, 1);

    /**
     * Shared by every controller and built lazily by showMessage with four items (header, spacer,
     * gauge, details); showProgress replaces items 2 and 3 by position, so that layout must hold.
     */
    private static Form progressScreen;

    private static FormItem busyGauge;

    public final static MenuEntry cancelCommand = new MenuEntry("Cancel", 2, 2);

    private static MenuEntry helpCommand = new MenuEntry("Help", 5, 30);

    public static final MenuEntry goCommand = new MenuEntry("Go", 8, 1);

    /**
     * Returned by waitForCommand when a wait ends with no pending command, and by waitUntilReady
     * when the screen is not shown within its limit.
     */
    final private static MenuEntry timeoutCommand = new MenuEntry("Timeout", 4, 9);

    private final static TextStyle helpTopicStyle = TextStyle.create(3, 0);

    /**
     * Maps each LicenceManager to its controller, so getInstance returns the same controller for
     * the same manager until reopen removes the entry.
     */
    private static Hashtable instances;

    static {
        new TextItem(null, "");
        instances = new Hashtable();
    }

    /**
     * Creates the controller on first use for a manager and caches it, so the constructor's
     * theme-colour setup runs once per manager unless reopen forces a new instance.
     */
    public static ScreenController getInstance(LicenceManager manager) {
        ScreenController controller = (ScreenController)instances.get(manager);

        if (controller == null)
            instances.put(manager, controller = new ScreenController(manager));

        return controller;
    }

    /**
     * Supplies menu payloads through commandAction and follow-up labels through getLabel; runMenu
     * returns false while this is null.
     */
    private CommandListener menuListener;

    /**
     * Shared with the event callbacks and read by waitForCommand under this object's monitor: the
     * screen that produced the pending entry, the item that produced an item action, and the first
     * changed item that has not yet been consumed.
     */
    private Component currentScreen;

    private FormItem currentItem;

    private FormItem selectedItem;

    /**
     * Set by onEntrySelected or onItemAction and cleared once waitForCommand hands it out, so each
     * event is returned at most once.
     */
    private MenuEntry pendingCommand;

    private Thread worker;

    /**
     * Set by reopen, or by runMenu on AbortError; waitForCommand then throws AbortError at its
     * next loop pass, and screens are no longer shown.
     */
    private boolean disposed = false;

    /**
     * Keyed by Integer(screen.hashCode()), holding the MenuEntry array last applied by
     * setCommands, so a repeated call with the same entries does not touch the menu.
     */
    private Hashtable commandSets = new Hashtable();

    /**
     * Top element is the screen on display; popScreen returns the element beneath the one removed.
     */
    private Stack screenStack = new Stack();

    private LicenceManager manager;

    private HelpStrings helpTable;

    private AppContext host;

    private ScreenController(LicenceManager manager) {
        new RegistryList();
        this.manager = manager;
        helpTable = new HelpStrings();
        host = manager.getHost();
        host.newThemeColors();
        ThemeColors.loadColors();
    }

    /**
     * Records identifier in the screen's help registry only when the help table has an entry for
     * it, creating the registry on demand and skipping duplicates. The Help command is later added
     * only if this left something in the registry.
     */
    private void addHelpEntry(Component screen, Object identifier) {
        if ((identifier != null) && (helpTable != null) && (helpTable.containsKey(identifier))) {
            RegistryList registry = RegistryList.getFor(screen);

            if (registry == null)
                registry = RegistryList.createFor(screen);

            if (! registry.contains(identifier))
                registry.addElement(identifier);
        }
    }

    /**
     * Bit 0x80 empties a Form by removing its last item until none remain. Bit 0x400, which
     * createScreen sets on forms it builds, drops the screen's stored command set, so a later
     * setCommands for a screen with the same hash starts with no previous entries to compare
     * against.
     */
    private void cleanupScreen(int settings, Component screen) {
        if (((settings & 0x80) > 0) && (screen instanceof Form)) {
            Form screenForm = (Form)screen;

            for (int index = screenForm.getItemCount(); index > 0; index = screenForm.getItemCount()) {
                screenForm.removeItem(index - 1);
            }
        }

        if ((settings & 0x400) > 0) {
            commandSets.remove(new Integer(screen.hashCode()));
        }
    }

    /**
     * Splits a text at its first "http://" link; the link is preceded by the marker 3401.
     */
    public static Object[] splitAtLink(String text) {
        Vector parts = new Vector();
        int start = text.indexOf("http://");

        if (start == -1)
            parts.addElement(text);
        else {
            if (start > 0)
                parts.addElement(text.substring(0, start));

            parts.addElement(new Integer(3401));
            String rest = null;
            int end = text.indexOf(' ', start);
            String link;

            if (end == -1)
                link = text.substring(start);
            else {
                link = text.substring(start, end);
                rest = text.substring(end);
            }

            parts.addElement(link);

            if (rest != null)
                parts.addElement(rest);
        }

        Object[] result = new Object[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Asks the listener to fill in a payload for the named command, tagging the request with the
     * current item; a null payload means the listener has no menu for that name.
     */
    private Command lookupCommand(String commandName) {
        Command dialog = new Command(commandName);
        dialog.handler = currentItem;
        menuListener.commandAction(dialog);
        return (dialog.payload == null) ? null : dialog;
    }

    /**
     * Unlike showAlertTimed, this reports whether a screen remained; when the stack is exhausted
     * it shows the default progress message and returns false.
     */
    private boolean showPrevious() {
        Component screen = popScreen();
        boolean result = true;

        if (screen == null) {
            showMessage(null, null);
            result = false;
        } else if (! disposed)
            host.show(screen);

        return result;
    }

    /**
     * Pops the top screen and releases its help registry, then returns the new top without
     * removing it, or null when nothing is left.
     */
    private Component popScreen() {
        Component result;

        synchronized (this) {
            if (screenStack.empty()) {
                result = null;
            } else {
                result = (Component)screenStack.pop();
                if (result != null)
                    RegistryList.releaseFor(result);

                if (screenStack.empty())
                    result = null;
                else
                    result = (Component)screenStack.peek();
            }
        }

        return result;
    }

    /**
     * The payload decides how the screen is built: a Component is used as is, a FormItem[] becomes
     * a Form directly, and an Object[] or a single object is treated as a run list of items, menu
     * entries, strings and flag numbers. The built screen is written back into command.payload, so
     * a later call with the same command reuses it instead of building it again.
     */
    public final Component createScreen(Command command) {
        String label = command.name;
        Object content = command.payload;
        Component screen;

        synchronized (this) {
            if (content instanceof Component)
                screen = (Component)content;
            else {
                FormItem items[];

                if (content instanceof FormItem[])
                    items = (FormItem[])content;
                else {
                    Object runList[];

                    if (content instanceof Object[])
                        runList = (Object[]) content;
                    else
                        runList = new Object[] {content};

                    Vector formItems = new Vector();
                    int index = 0;
                    // Layout bits start at 1 and follow the low two flag bits of the latest item
                    // that has any set; once a button has been seen, items without those bits
                    // inherit them.
                    int layoutBits = 1;
                    // Last item added, so consecutive strings join into one plain TextItem (kind
                    // 0) instead of creating a new item each time.
                    FormItem item = null;
                    boolean buttonSeen = false;
                    boolean linkNext = false;

                    while (index < runList.length) {
                        Object element = runList[index];
                        FormItem other = null;

                        // A string right after the 3401 marker becomes a separate link item that
                        // fires goCommand back to this controller instead of merging into the
                        // preceding text.
                        if ((linkNext) && (element instanceof String)) {
                            other = new TextItem((String) element, 1);
                            other.setFlags(256);
                            other.getMenu().setSecondaryListener(this);
                            other.getMenu().setCurrentItem(goCommand);
                            linkNext = false;
                        } else if (element instanceof FormItem) {
                            other = (FormItem)element;
                        } else if (element instanceof MenuEntry) {
                            // Menu entries become button items that report to this controller.
                            // They are added directly rather than through the other branch, so
                            // their flags never change layoutBits.
                            MenuEntry action = (MenuEntry)element;
                            FormItem button = new TextItem(action.getTitle(), 2);
                            button.setFlags(819);
                            button.getMenu().setCurrentItem(action);
                            button.getMenu().setSecondaryListener(this);
                            formItems.addElement(button);
                            buttonSeen = true;
                            item = button;
                        } else {
                            if (element instanceof Integer) {
                                int value = ((Integer)element).intValue();

                                // 3401 marks the following string as a link
                                if (value == 3401) {
                                    linkNext = true;
                                    element = null;
                                } else {
                                    // Numbers are looked up as flag strings. Example: if 4205 has
                                    // no entry, 42 is tried and its text gets a leading space; if
                                    // neither exists, an empty string is added.
                                    element = FlagTable.getFlagString(value);

                                    if (element == null) {
                                        element = FlagTable.getFlagString(value / 100);

                                        if (element != null)
                                            element = " " + element;
                                        else
                                            element = "";
                                    }
                                }
                            }

                            if (element != null) {
                                String string = element.toString();

                                // Joining only happens onto a TextItem of kind 0, so text after a
                                // button or link item starts a new item.
                                if (item instanceof TextItem && ((TextItem) item).getKind() == 0) {
                                    ((TextItem)item).setText(((TextItem)item).getText() + string);
                                } else
                                    other = new TextItem(null, string);
                            }
                        }

                        if (other != null) {
                            item = other;
                            formItems.addElement(item);

                            // An item whose low two flag bits are clear takes the current
                            // layoutBits only after a button; otherwise its own nonzero bits
                            // become the layout for the items after it.
                            if ((item.getFlags() & 3) == 0) {
                                if (buttonSeen)
                                    item.setFlags(item.getFlags() | layoutBits);
                            } else
                                layoutBits = item.getFlags() & 3;
                        }

                        index++;
                    }

                    items = new FormItem[formItems.size()];

                    for (index = 0; index < formItems.size(); index++) {
                        items[index] = (FormItem)formItems.elementAt(index);
                    }
                }

                // A single text item gets the fixed flags 51 in place of whatever the run list
                // produced.
                if (items.length == 1 && items[0] instanceof TextItem)
                    items[0].setFlags(51);

                screen = new Form(label, items);
                // Marks the form as generated, so cleanupScreen later drops its command set entry.
                command.kind |= 0x400;
            }

            // With bit 0x200 the form reports item changes to this controller, which is what lets
            // waitForCommand return an ItemStateChangeEvent.
            if (((command.kind & 0x200) > 0) && (screen instanceof Form))
                ((Form)screen).setListener(this);

            // Menu entries come from command.data, and the help registry is seeded from
            // shortTitle, or from longTitle alone when that is non-null.
            setCommands(screen, command.data, command.shortTitle, command.longTitle);
            command.payload = screen;
        }

        return screen;
    }

    /**
     * Replaces this controller for the same manager with a fresh one that shares the help table
     * and command sets. This one is marked disposed, and a thread wakes anything still waiting on
     * it.
     */
    public final ScreenController reopen() {
        // Removing the entry first makes getInstance build a new controller rather than return
        // this one.
        instances.remove(manager);

        ScreenController controller = ScreenController.getInstance(manager);
        controller.helpTable = this.helpTable;
        // The same table object is handed over, so both controllers read and write the same
        // per-screen command sets.
        controller.commandSets = commandSets;
        disposed = true;
        // Waking waiters runs on a separate thread, so a caller that already holds this object's
        // monitor does not block the notification.
        worker = new Thread(this);
        worker.start();

        return controller;
    }

    /**
     * Blocks until a command arrives for the given screen, an item changes, or the wait ends. A
     * timeOut of 0 waits until notified, as with Object.wait. Throws AbortError once this
     * controller is disposed or the wait is interrupted.
     */
    public final MenuEntry waitForCommand(Component screen, int timeOut) {
        MenuEntry resultCommand = null;
        boolean shouldAbort = false;
        try {
            boolean firstPass = true;

            for (;;) {
                if (disposed) {
                    throw new AbortError();
                }

                synchronized (this) {
                    // Only on the first pass: a wait for a different screen than the one that last
                    // produced an event throws away that stale event and item state.
                    if (firstPass) {
                        if ((screen != null) && (currentScreen != screen)) {
                            pendingCommand = null;
                            currentScreen = null;
                            currentItem = null;
                            selectedItem = null;
                        }

                        firstPass = false;
                    }

                    // A pending entry is accepted when any screen is acceptable, when it came from
                    // the awaited screen, or when it came from an item action (currentItem set).
                    if ((pendingCommand != null) && ((screen == null) || (screen == currentScreen)
                            || (currentItem != null))) {
                        // Help is handled here and not returned, unless there is no help table.
                        if ((helpTable == null) || (pendingCommand != helpCommand)) {
                            resultCommand = pendingCommand;
                            pendingCommand = null;
                            break;
                        }

                        // Builds the help view from the screen's registry, as a styled topic line
                        // followed by a paragraph for each id found in the help table.
                        RegistryList registry = RegistryList.getFor(currentScreen);
                        Vector dialog = new Vector();

                        if (registry != null) {
                            for (int index = 0; index < registry.size(); index++) {
                                Object itemID = registry.elementAt(index);
                                String[] entry = helpTable.getPair(itemID);

                                if (entry != null) {
                                    TextItem topic = new TextItem(null, entry[0] + "\n");
                                    topic.setFlags(256);
                                    topic.setStyle(helpTopicStyle);
                                    dialog.addElement(topic);

                                    TextItem paragraph = new TextItem(null, entry[1] + "\n\n");
                                    paragraph.setFlags(256);
                                    paragraph.setStyle(TextStyle.getDefault());
                                    dialog.addElement(paragraph);

                                }
                            }
                        }

                        // Falls back to the "Main Help" entry when the registry yielded nothing.
                        if (dialog.size() == 0) {
                            String[] entry = helpTable.getPair("Main Help");

                            if (entry != null)
                                dialog.addElement(new TextItem(entry[0], "\n" + entry[1]));
                        }

                        if (dialog.size() > 0) {
                            FormItem[] view = new FormItem[dialog.size()];
                            dialog.copyInto(view);

                            Command helpDialog = new Command("Help", view, backCommand, (byte) 0);
                            helpDialog.longTitle = "";
                            // Runs the help dialog nested inside this wait, then showPrevious pops
                            // it and redisplays the screen underneath.
                            runDialog(helpDialog);
                            showPrevious();
                        }

                        // Clearing both makes the loop wait for a fresh event after help, rather
                        // than returning the Help entry.
                        currentScreen = null;
                        pendingCommand = null;
                    }

                    // Releases the monitor while waiting, so the callbacks can set the fields and
                    // notify.
                    wait(timeOut);

                    // An item change outranks a pending entry that arrives in the same wake-up.
                    if (selectedItem != null) {
                        resultCommand = new ItemStateChangeEvent();
                        selectedItem = null;
                        break;
                    }

                    // A wake-up with nothing pending, whether from timeout, notification or a
                    // spurious wake, ends as timeoutCommand; a pending entry that did not match
                    // loops back to be checked again.
                    if (pendingCommand == null) {
                        resultCommand = timeoutCommand;
                        break;
                    }

                }
            }
        } catch (InterruptedException ex) {
            shouldAbort = true;
        }

        if (shouldAbort)
            throw new AbortError();

        return resultCommand;
    }

    public final MenuEntry showAlert(String title, Object message, Object choices) {
        return showAlertTimed(title, message, choices, 0);
    }

    /**
     * A nonzero timeout is stored as the Command priority, which runDialog passes to
     * waitForCommand as milliseconds; zero means wait until the screen is shown and then without
     * limit.
     */
    public final MenuEntry showAlertTimed(String title, Object message, Object choices, int timeout) {
        Command popup = new Command(title, message, choices);
        if (popup.data == null)
            popup.data = okCommand;
        // Kind 6 sets bit 4, so runDialog waits for an answer, and bit 2, so pushScreen puts the
        // alert on the stack.
        popup.kind = 6;
        if (timeout != 0)
            popup.priority = timeout;

        MenuEntry action = runDialog(popup);

        // Pops the alert and shows the screen that was beneath it, or the progress message if none
        // is left.
        Component screen = popScreen();

        if (screen == null)
            showMessage(null, null);
        else if (! disposed)
            host.show(screen);

        return action;
    }

    /**
     * Waits up to waitTime for an entry from any screen, then follows it through the listener:
     * when lookupCommand finds a menu for the title, that menu is run; otherwise getLabel is asked
     * for the next entry. A null answer or a "Back" entry ends the chain.
     */
    public final void handleCommand(int waitTime) {
        synchronized (this) {
            MenuEntry action;

            if ((action = waitForCommand(null, waitTime)) == timeoutCommand)
                return;

            String actionTitle, menuTitle;
            menuTitle = actionTitle = action.getTitle();

            while (actionTitle != null) {
                Command dialog = lookupCommand(actionTitle);

                if (dialog == null) {
                    // With no current screen, the request is named after the entry's title instead
                    // of the screen's title.
                    String screenTitle = (currentScreen == null) ? actionTitle : host.getTitleOf(currentScreen);
                    dialog = new Command(screenTitle);
                    dialog.type = action;
                    dialog.title = menuTitle;
                    dialog.handler = currentItem;
                    Object result = menuListener.getLabel(dialog);
                    if (result == null)
                        return;

                    // A String answer becomes a new MenuEntry with fixed arguments 1 and 3,
                    // matching runMenu's handling.
                    action = (result instanceof String) ? new MenuEntry((String) result, 1, 3) : (MenuEntry) result;

                    if (action.getTitle().equals("Back"))
                        return;

                    actionTitle = menuTitle = action.getTitle();
                    continue;
                }

                runMenu(dialog);
                break;
            }
        }
    }

    /**
     * Bit 0x10 empties the stack first. Bit 8 replaces the top screen, unless it is already this
     * screen, in which case nothing is added. Any of bits 0x10, 8 or 2 push the screen. Example:
     * showMessage passes 1, which matches none of these bits, so the progress form is dispatched
     * and shown but never stacked. The screen is shown even when nothing was added.
     */
    public final void pushScreen(int pushTraits, Component screen) {
        synchronized (this) {
            if ((pushTraits & 0x10) > 0)
                screenStack.setSize(0);

            boolean abortAdd = false;
            if (((pushTraits & 8) > 0) && ! screenStack.empty()) {
                Component top = (Component) screenStack.peek();
                abortAdd = screen == top;

                if (! abortAdd)
                    popScreen();
            }

            if (! abortAdd) {
                if ((pushTraits & 0x1a) > 0)
                    synchronized (this) {
                        screenStack.push(screen);
                    }

                screen.dispatch(this);
            }

            if (! disposed)
                host.show(screen);
        }
    }

    /**
     * Normalises commands into an array (Vector, array, single object, or none when null) and
     * turns each String into a MenuEntry whose third argument is its index plus 3. Example: a
     * string at index 2 gets 5. Null slots stay in the stored array but never reach the menu.
     */
    public final void setCommands(Component screen, Object commands, String identifier, String alternate) {
        synchronized (commandSets) {
            Integer screenID = new Integer(screen.hashCode());
            Object source[];

            if (commands instanceof Vector) {
                Vector list = (Vector)commands;
                source = new Object[list.size()];
                list.copyInto(source);
            } else if (commands instanceof Object[])
                source = (Object[])commands;
            else if (commands == null)
                source = new Object[0];
            else
                source = new Object[] {commands};

            int minLength = source.length;
            MenuEntry newCommands[] = new MenuEntry[minLength];
            Vector newMenu = new Vector();

            for (int index = 0; index < minLength; index++) {
                if (source[index] != null) {
                    Object choice = source[index];

                    if (choice instanceof String)
                        choice = new MenuEntry((String) choice, 1, index + 3);

                    newCommands[index] = (MenuEntry)choice;
                    newMenu.addElement(newCommands[index]);
                }
            }

            // Compares by identity with the previously stored array. Strings produce new MenuEntry
            // objects on each call, so any string in the list always counts as a change.
            boolean diff = true;
            MenuEntry oldCommands[] = (MenuEntry[])commandSets.get(screenID);

            if ((oldCommands == null) || (oldCommands.length != minLength)) {
                diff = true;
            } else {
                diff = false;

                for (int index = 0; index < minLength; index++) {
                    if (newCommands[index] != oldCommands[index]) {
                        diff = true;
                        break;
                    }
                }
            }

            if (diff) {
                // Old entries that are absent from the new list are removed from the screen. Those
                // still present are dropped from newMenu so they are not added twice. Help is
                // removed in every case, so it can be re-added below only if still warranted.
                if (oldCommands != null) {
                    for (int index = 0; index < oldCommands.length; index++) {
                        MenuEntry command = oldCommands[index];

                        if (command == null)
                            continue;

                        int menuIndex = newMenu.indexOf(command);

                        if (menuIndex == -1)
                            screen.removeCommand(command);
                        else
                            newMenu.removeElementAt(menuIndex);
                    }

                    screen.removeCommand(helpCommand);
                }

                Enumeration toAdd = newMenu.elements();

                while (toAdd.hasMoreElements())
                    screen.addCommand((MenuEntry)toAdd.nextElement());

                boolean autoAdd = true;
                RegistryList registry = RegistryList.getFor(screen);

                // The registry is rebuilt from scratch on each change.
                if (registry != null)
                    registry.setSize(0);

                // An alternate id replaces automatic collection: only it is registered, and the
                // title, item labels, choice labels and entry titles are ignored.
                if (alternate != null) {
                    addHelpEntry(screen, alternate);
                    autoAdd = false;
                }

                if (autoAdd) {
                    if (identifier != null)
                        addHelpEntry(screen, identifier);

                    if (screen instanceof Form) {
                        Form form = (Form)screen;

                        for (int index = 0; index < form.getItemCount(); index++) {
                            FormItem item = form.getItem(index);
                            addHelpEntry(screen, item.getLabel());

                            if (item instanceof ChoicePanel) {
                                ChoicePanel panel = (ChoicePanel)item;

                                for (int element = 0; element < panel.getCount(); element++) {
                                    addHelpEntry(screen, panel.getChoiceLabel(element));
                                }
                            }
                        }
                    }

                    for (int index = 0; index < minLength; index++) {
                        MenuEntry command = newCommands[index];

                        if (command != null)
                            addHelpEntry(screen, command.getTitle());
                    }
                }

                registry = RegistryList.getFor(screen);

                if ((registry != null) && (registry.size() > 0))
                    screen.addCommand(helpCommand);

                commandSets.put(screenID, newCommands);
            }
        }
    }

    @Override
    public final void onItemChanged(FormItem item) {
        // Only the first change is kept until waitForCommand consumes it; later changes made
        // before then are dropped.
        if (selectedItem == null) {
            synchronized (this) {
                selectedItem = item;
                notifyAll();
            }
        }
    }

    public final void setMenuListener(CommandListener delegate) {
        this.menuListener = delegate;
    }

    /**
     * Runs one lookup-and-menu pass with a temporary listener. The finally block restores the
     * previous listener even when the menu throws, including AbortError.
     */
    public final void runWithListener(CommandListener delegate, String actionTitle) {
        CommandListener backup = this.menuListener;

        try {
            this.menuListener = delegate;

            Command dialog = lookupCommand(actionTitle);

            if (dialog != null)
                runMenu(dialog);
        }
        finally  {
            this.menuListener = backup;
        }
    }

    public final void putHelp(Object commandID, Object label) {
        helpTable.put(commandID, label);
    }

    public final void showMessage(String title) {
        showMessage(title, null);
    }

    /**
     * The first call builds the shared progress form: the logo image if it loads, else a newline
     * text item, then a spacer, the busy gauge and an empty details item. The gauge is also
     * static, so it is created once across all controllers.
     */
    public final void showMessage(String title, FormItem busyIcon) {
        if (progressScreen == null) {
            progressScreen = new Form(null);

            FormItem headerPlace;
            ImageData icon = LicenceManager.getImage(manager.getLogoPath(true));

            if (icon != null)
                headerPlace = new ImageItem(null, icon);
            else {
                headerPlace = new TextItem(null, "\n");
                headerPlace.setFlags(2307);
            }

            progressScreen.addItem(headerPlace);
            progressScreen.addItem(new TextItem(null, "\n"));

            if (busyGauge == null) {
                busyGauge = new ProgressItem(null, false, -1, 2);
                busyGauge.setFlags(2819);
            }

            progressScreen.addItem(busyGauge);
            progressScreen.addItem(new TextItem(null, ""));
        }

        showProgress(title, busyIcon, null);

        // Pushed with traits 1 only when not already on display, so repeated messages do not stack
        // or re-show the form.
        if (host.getCurrent() != progressScreen)
            pushScreen(1, progressScreen);

        Thread.yield();
    }

    /**
     * Expects the progress form built by showMessage. A null icon means the shared gauge,
     * relabelled with the title or "Please wait". Item 3 is always replaced, so passing null
     * clears earlier details.
     */
    public static void showProgress(String title, FormItem busyIcon, FormItem detailsField) {
        // The cancel entry is removed each time progress is updated; hideProgress adds it back.
        progressScreen.removeCommand(cancelCommand);

        if (title == null)
            title = "Please wait";

        if (busyIcon == null) {
            ((ProgressItem)busyGauge).setLabel(title);
            busyIcon = busyGauge;
        }

        if (progressScreen.getItem(2) != busyIcon)
            progressScreen.replaceItem(2, busyIcon);

        if (detailsField == null)
            detailsField = new TextItem(null, "");

        progressScreen.replaceItem(3, detailsField);
    }

    public static FormItem createMessageItem(String text) {
        FormItem result = new TextItem(null, text);
        result.setFlags(2819);
        return result;
    }

    public static void hideProgress() {
        progressScreen.addCommand(cancelCommand);
    }

    /**
     * When the exception has no message, the alert shows exception.toString() plus "during" the
     * title, with Back only. Otherwise it shows the shorter describeException text with a Details
     * choice that opens the full text in a second alert. The first alert times out after 60000 ms,
     * which returns timeoutCommand and so skips the details.
     */
    public final void showException(String title, Throwable exception) {
        MenuEntry choice = new MenuEntry("Details", 5, 1);
        String typeName = LicenceManager.simpleName(exception.getClass());
        typeName = NameFormatter.toWords(typeName);
        StringBuffer message = new StringBuffer(exception.toString());

        if ((title != null) && (title.length() > 0))
            message.append("\nduring " + title);

        Object payload;
        MenuEntry[] choices;
        title = exception.getMessage();

        if ((title == null) || (title.length() <= 0)) {
            payload = message.toString();
            choices = new MenuEntry[] {backCommand};
        } else {
            payload = describeException(exception);
            choices = new MenuEntry[] {choice, backCommand };
        }

        if (showAlertTimed(null, payload, choices, 60000) == choice)
            showAlertTimed(choice.getTitle(), message.toString(), backCommand, 0);
    }

    /**
     * NullPointerException is always shown as plain "Exception". Other types show their simple
     * class name turned into words, prefixed with "Exception " when shorter than four characters.
     * The exception message, if any, follows on a new line.
     */
    public static String describeException(Throwable exception) {
        StringBuffer result = new StringBuffer();
        String title = "";

        if (exception instanceof NullPointerException)
            title = "Exception";
        else {
            title = LicenceManager.simpleName(exception.getClass());
            title = NameFormatter.toWords(title);

            if (title.length() < 4)
                title = "Exception " + title;
        }

        result.append(title);
        title = exception.getMessage();

        if ((title != null) && (title.length() > 0))
            result.append("\n" + title);

        return result.toString();
    }

    /**
     * Polls isShown every 100 ms for up to 5000 ms, about 50 checks, and gives up with
     * timeoutCommand. Once the screen is shown, it waits for a command from that screen with no
     * time limit.
     */
    private MenuEntry waitUntilReady(Component screen) {
        long limit = System.currentTimeMillis() + 5000;

        while (! screen.isShown()) {
            if (System.currentTimeMillis() < limit)
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            else
                return timeoutCommand;
        }

        return waitForCommand(screen, 0);
    }

    @Override
    public final void onEntrySelected(MenuEntry entry, Component screen) {
        synchronized (this) {
            pendingCommand = entry;
            currentScreen = screen;
            notifyAll();
        }
    }

    @Override
    public final void onItemAction(MenuEntry entry, FormItem item) {
        synchronized (this) {
            pendingCommand = entry;
            currentItem = item;
            notifyAll();
        }
    }

    /**
     * A Vector payload runs each part as its own dialog with the same Command, moving on while a
     * part returns null or okCommand and stopping at the first other result. An empty Vector
     * returns null. For a single screen, bit 4 decides whether to wait: priority 0 waits for the
     * screen to appear and then without limit, and any other value is a timed wait.
     */
    public final MenuEntry runDialog(Command command) {
        int settings = command.kind;
        Component screen;
        Object content = command.payload;
        MenuEntry result;

        if (content instanceof Vector) {
            Vector parts = (Vector) content;
            result = null;

            for (int index = 0; index < parts.size(); index++) {
                command.payload = parts.elementAt(index);
                result = runDialog(command);

                if ((result == null) || (result == okCommand))
                    continue;
                else
                    return result;
            }

            return result;
        }

        screen = createScreen(command);

        if (screen == null)
            return null;

        try {
            synchronized (this) {
                pushScreen(settings, screen);

                if ((settings & 4) > 0) {
                    if (command.priority == 0)
                        result = waitUntilReady(screen);
                    else
                        result = waitForCommand(screen, command.priority);
                    // Leaves the item that fired the answer in the Command for the caller.
                    command.handler = currentItem;
                } else
                    result = null;
            }
        } finally {
            // Runs even when the wait throws AbortError, so flagged forms are emptied and
            // generated command sets dropped.
            cleanupScreen(settings, screen);
        }

        return result;
    }

    /**
     * Polls for a command on the progress form with a 1 ms wait. Only cancelCommand counts, so a
     * timeout or any other entry returns false.
     */
    public final boolean isProgressCancelled() {
        boolean cancelled = true;

        if (progressScreen != null) {
            MenuEntry command = waitForCommand(progressScreen, 1);
            cancelled = command == cancelCommand;
        } else {
            cancelled = false;
        }

        return cancelled;
    }

    /**
     * Shows the command's screen and handles entries until Back, Main, selectCommand or a nested
     * Main ends it. Found submenus either replace the current screen (bit 8) or run nested via
     * recursion. The return value is true when Main was chosen, so every enclosing runMenu unwinds
     * too.
     */
    public final boolean runMenu(Command dialog) {
        boolean mainChosen = false;
        boolean rebuildScreen = true;
        Component screen = null;
        synchronized (this) {
            if ((menuListener == null) || (dialog.name == null))
                return false;

            Command command = dialog;
            String commandName = null;
            try {
                for (;;) {
                    if (menuListener == null)
                        break;

                    // With bit 0x100, the listener refreshes the payload before each wait after
                    // the first; a new payload forces a rebuild that replaces the top screen.
                    if (((command.kind & 0x100) > 0) && (screen != null)) {
                        Object oldPayload = command.payload;

                        menuListener.commandAction(command);

                        if (command.payload != oldPayload) {
                            command.kind |= 8;
                            rebuildScreen = true;
                        }
                    }

                    if (rebuildScreen) {
                        screen = createScreen(command);
                        // Bit 2 is always added, so the screen is pushed; bit 8, when set,
                        // replaces the previous screen instead of stacking on it.
                        pushScreen(command.kind | 2, screen);
                        rebuildScreen = false;
                    }

                    // Bit 8 is cleared after use, so a later push of this command does not replace
                    // another screen.
                    if ((command.kind & 8) > 0)
                        command.kind &= ~8;

                    // A preset secondaryType is consumed once in place of waiting for the user.
                    MenuEntry action = command.secondaryType;

                    if (action != null)
                        command.secondaryType = null;
                    else
                        action = waitForCommand(screen, command.priority);

                    while (action != null) {
                        commandName = action.getTitle();
                        if (commandName.equals("Back") || commandName.equals("Main") || (action == selectCommand))
                            break;

                        command.type = action;
                        command.title = commandName;
                        command.handler = currentItem;
                        boolean handled = false;

                        if (commandName != null) {
                            Command next = lookupCommand(commandName);
                            if (next != null) {
                                // A submenu with bit 8 takes over this loop and swaps the screen;
                                // any other submenu runs nested and may report Main.
                                if ((next.kind & 8) > 0) {
                                    command = next;
                                    rebuildScreen = true;
                                } else {
                                    mainChosen = runMenu(next);
                                }

                                handled = true;
                                action = null;
                            }
                        }

                        if (! handled) {
                            // No menu was found for the entry, so the listener may map it to
                            // another entry to try; null ends this chain.
                            Object result = menuListener.getLabel(command);

                            if (result == null)
                                action = null;
                            else
                                action = (result instanceof String) ? new MenuEntry((String)result, 1, 3) : (MenuEntry) result;
                        }
                    }

                    if ((commandName.equals("Back")) || (commandName.equals("Main")) || (action == selectCommand) || (mainChosen))
                        break;
                }
            } catch (AbortError error) {
                disposed = true;

                throw error;
            } catch (Throwable exception) {
                StringBuffer message = new StringBuffer();
                message.append("menu: " + command.name);

                if (command.title != null && (command.title != "OK"))
                    message.append("\ncommand: " + command.title);

                message.append("\n");

                showException(message.toString(), exception);
            } finally {
                // Removes this menu's screen and shows what was beneath it, or the progress
                // message when the stack is empty.
                if (screen != null && ! disposed) {
                    cleanupScreen(command.kind, screen);
                    screen = popScreen();
                    if (screen == null)
                        showMessage(null, null);
                    else if (! disposed)
                        host.show(screen);
                }
            }

            // Main chosen directly in this menu is reported to the caller as well.
            if ("Main".equals(commandName))
                mainChosen = true;
        }

        return mainChosen;
    }

    public final int getStackDepth() {
        return screenStack.size();
    }

    @Override
    public final void run() {
        if (disposed)
            synchronized (this) {
                notifyAll();
            }

        worker = null;
    }
}
