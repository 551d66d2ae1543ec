/*
 * Contract for the services the host environment supplies. It covers showing and querying screens,
 * clearing lists, opening URLs and resources, and opening and deleting record stores. It also
 * reports app and platform details and screen density, finishes or resets the app, and creates
 * theme colours and registration details.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public interface AppContext {
    public void show(Component form);

    public void clearList(ChoiceItem list);

    public boolean openUrl(String url);

    public String getTitleOf(Component displayable);

    public void deleteRecordStore(String name);

    public RecordStore openRecordStore(String name);

    public String getStatus();

    public InputStream openResource(String path);

    public String getVersion();

    public void finish();

    public Component getCurrent();

    public ThemeColors newThemeColors();

    public String getTitle();

    public Vector getPlatformInfo();

    public String getAppName();

    public int getPixelsPerCm();

    public void reset();

    public RegistrationDetails newRegistrationDetails();
}
