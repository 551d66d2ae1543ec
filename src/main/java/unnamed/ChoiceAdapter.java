package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Vector;

final class ChoiceAdapter extends ArrayAdapter {
    private ChoiceController owner;
    private Vector items;

    ChoiceAdapter(ChoiceController controller, Context ctx, int resource, Vector objects) {
        super(ctx, resource, objects);
        this.owner = controller;
        this.items = objects;
    }

    public final Vector getItems() {
        return this.items;
    }

    /**
     * Rows are bound from this adapter's vector, the one its count comes from (the owner's live
     * choices can be emptied by a reload before the UI thread hears of it). A recycled
     * convertView is assumed to be a ChoiceItemView.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        ChoiceEntry item = (ChoiceEntry)this.items.get(position);
        ChoiceItemView itemView;
        if (convertView == null) {
            itemView = new ChoiceItemView(owner, parent.getContext());
        } else {
            itemView = (ChoiceItemView)convertView;
        }
        itemView.bind(item);
        return itemView;
    }
}
