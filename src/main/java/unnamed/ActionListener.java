package unnamed;

import android.widget.AdapterView;

/**
 * Item-click listener that also exposes the observers used to broadcast selection events.
 */
public interface ActionListener extends AdapterView.OnItemClickListener {
    public MenuManager getObservers();
}
