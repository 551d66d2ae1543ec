package unnamed;

/**
 * The About details an app supplies: its label, and whether an upgrade is offered and its text.
 */
public interface AboutInfo {
    public String getLabel();

    public boolean isReady();

    public String getDescription();
}
