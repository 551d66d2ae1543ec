package unnamed;

import android.widget.AdapterView;

/**
 * Item-click listener that also exposes the menu that selection events are dispatched through.
 */
public interface ActionListener extends AdapterView.OnItemClickListener {
    public MenuManager getMenu();
}
