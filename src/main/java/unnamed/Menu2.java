package unnamed;

/**
 * The registration details sent to the server; LicenceManager.register reads field1 to field6.
 */
public class Menu2 {
    public Object field1;
    public Object field2;
    public Object field3;
    public Object field4;
    public Object field5;
    public Object field6;

    /**
     * Stores phone code, minor version, hardware key, device id, email and purchase reference.
     * Device class, program mode and version are sent elsewhere in the message.
     */
    public void addEntry(String text, Integer id, String accelerator, String helpText, String format, String row, String ok, String nok, String links) {
        this.field1 = text;
        this.field2 = id;
        this.field3 = accelerator;
        this.field4 = helpText;
        this.field5 = format;
        this.field6 = row;
    }
}
