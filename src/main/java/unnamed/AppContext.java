package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Host operations; CommandItem gets an instance from LicenceManager.getHost.
 */
public interface AppContext {
    public void show(Component form);

    public void setListener(ChoiceItem listener);

    public boolean isEnabled(String name);

    public String getTitleOf(Component displayable);

    public void setStatus(String value);

    public RecordStore findItem(String name);

    public String getStatus();

    public InputStream openResource(String path);

    public String getVersion();

    public void refresh();

    public Component getCurrent();

    public ThemeColors getRoot();

    public String getTitle();

    public Vector getHistory();

    public String getAppName();

    public int getMode();

    public void reset();

    public Menu2 getMenu();
}
