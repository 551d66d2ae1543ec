package unnamed;

/**
 * Base listener with an empty action and a null label, for subclasses to override.
 */
public class CommandItem implements CommandListener {
    protected ScreenController display;
    protected AppContext context;
    private String name;

    public CommandItem(LicenceManager app, String commandName) {
        this.name = commandName;
        this.display = ScreenController.getInstance(app);
        this.context = app.getHost();
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public void commandAction(Command command) {
    }

    /**
     * Looks up the display for the given app before handing this listener and command name to it.
     */
    public final void runCommand(LicenceManager app, String commandName) {
        this.display = ScreenController.getInstance(app);
        this.display.runWithListener(this, commandName);
    }

    @Override
    public String getLabel(Command command) {
        return null;
    }
}
