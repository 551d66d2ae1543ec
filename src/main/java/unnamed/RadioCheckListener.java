package unnamed;

import android.view.View;
import android.widget.RadioGroup;

final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    private ChoicePanel parent;

    RadioCheckListener(ChoicePanel panel) {
        this.parent = panel;
    }

    /**
     * The child index equals the item index because createContentView adds one button per label,
     * in order.
     */
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        View child = group.findViewById(checkedId);
        int checkedIndex = group.indexOfChild(child);
        this.parent.choices.setChecked(checkedIndex, true);
        this.parent.notifyChanged();
    }
}
