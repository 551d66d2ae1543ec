/*
 * Handles clicks from each row view, mapping the view back to its position in the list and
 * checking that row through the controller. In mode 3 it also dispatches SELECT_ITEM to the host's
 * menu. Re-clicking a checked row is harmless, because setChecked ignores unchanged flags.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

final class ChoiceListView extends ListView implements View.OnClickListener {
    private ChoiceController owner;

    ChoiceListView(Context ctx, ChoiceController controller) {
        super(ctx);
        this.owner = controller;
    }

    public final void onClick(View view) {
        int position = super.getPositionForView(view);
        if (this.owner.choiceMode == 3) {
            this.owner.setChecked(position, true);
            this.owner.host.getMenu().dispatchItem(ChoiceItem.SELECT_ITEM, (ChoiceItem)this.owner.host);
        } else {
            this.owner.setChecked(position, true);
        }
        view.invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
