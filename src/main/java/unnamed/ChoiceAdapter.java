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
     * Rows are bound from the owner's live choices by position, not from this adapter's vector. A
     * recycled convertView is assumed to be a ChoiceItemView.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        ChoiceItem2 item = (ChoiceItem2)this.owner.choices.get(position);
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
