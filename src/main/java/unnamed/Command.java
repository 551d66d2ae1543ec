/*
 * Mutable command record whose fields are all public and set directly; the constructors fill only
 * the name, plus an optional payload and data.
 */
package unnamed;

public final class Command {
    public String title;
    public String shortTitle;
    public String longTitle;
    public FormItem handler;
    public MenuEntry type;
    public MenuEntry secondaryType;
    public String name;
    public int priority;
    public Object payload;
    public Object data;
    public int kind;

    public Command(String commandName) {
        this.name = commandName;
    }

    public Command(String commandName, Object payload) {
        this.name = commandName;
        this.payload = payload;
    }

    public Command(String commandName, Object payload, Object data) {
        this.name = commandName;
        this.payload = payload;
        this.data = data;
    }

    /**
     * This form also sets kind to 6; the byte argument only selects this overload and is not
     * stored.
     */
    public Command(String commandName, Object payload, Object data, byte altDataKind) {
        this.name = commandName;
        this.payload = payload;
        this.data = data;
        this.kind = 6;
    }
}
