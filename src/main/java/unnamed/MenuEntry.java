/*
 * Describes one menu command and adds it to an Android Menu. Ids come from a static title-to-id
 * map shared by all instances, so entries with the same title always get the same id and sameAs
 * treats them as one command. A new title takes the next counter value, starting at 1.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

public class MenuEntry {
    private String title;
    private Integer id;
    private int order;
    private int groupId;
    private static HashMap idCache;
    private static int idCounter = 0;

    static {
        idCache = new HashMap();
    }

    public MenuEntry(String title, int groupId, int order) {
        this.title = title;
        this.groupId = groupId;
        this.order = order;
        // The map and the counter are static, so lookup and increment happen under the map's lock
        // to stop two new titles from getting the same id. For example, "Open", "Save", "Open" get
        // ids 1, 2, 1.
        synchronized(idCache) {
            Integer cachedId = (Integer) idCache.get(title);
            if (cachedId == null) {
                idCounter++;
                cachedId = new Integer(idCounter);
                idCache.put(title, cachedId);
            }
            this.id = cachedId;
        }
    }

    /**
     * Adds the item with this entry's group, id, order and title. An icon is attached only when
     * LicenceManager.getImage returns an image for this entry.
     */
    public final MenuItem addTo(Menu menu) {
        MenuItem item = menu.add(this.groupId, this.id.intValue(), this.order, this.title);
        ImageData source = LicenceManager.getImage(this);
        if (source != null) {
            Bitmap bm = source.getBitmap();
            Resources res = AndroidPlatform.context.getResources();
            item.setIcon(new BitmapDrawable(res, bm));
        }
        return item;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean sameAs(MenuEntry other) {
        return other != null && other.id.intValue() == this.id.intValue();
    }

    public final int getGroupId() {
        return this.groupId;
    }

    public final int getOrder() {
        return this.order;
    }

    public final int getId() {
        return this.id.intValue();
    }

    /**
     * The id is shown in hex, so an entry titled Save with id 10 prints as Save-a.
     */
    public String toString() {
        return this.title + "-" + Integer.toHexString(this.id.intValue());
    }
}
