/*
 * Form item that hosts a choice list and forwards item calls to its ChoiceController. In
 * single-choice modes (1 and 3) its content is a RadioGroup with one button per label; the current
 * selection is pre-checked and button changes are routed back through RadioCheckListener into the
 * controller. List clicks arrive through onItemClick. The controller holds this panel as host, so
 * selection events and menu dispatch come back to the panel.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ChoicePanel extends FormItem implements ActionListener {

    // Construction

    public ChoicePanel(String label, int choiceMode) {
        super(label);
        this.choices = new ChoiceController(this, choiceMode);
    }

    /**
     * The delegated constructor's controller is replaced by one seeded with the given labels.
     */
    public ChoicePanel(String label, int choiceMode, String[] items) {
        this(label, choiceMode);
        this.choices = new ChoiceController(this, choiceMode, items);
    }

    // Item delegation

    public final int getCount() {
        return this.choices.getCount();
    }

    public final int addChoice(String label, ImageData icon) {
        return this.choices.addItem(label, icon);
    }

    public final String getChoiceLabel(int index) {
        return this.choices.getLabel(index);
    }

    public final ImageData getChoiceIcon(int index) {
        return this.choices.getIcon(index);
    }

    public final void setCheckedAll(boolean[] states) {
        this.choices.setCheckedAll(states);
    }

    public final int getCheckedStates(boolean[] states) {
        return this.choices.getCheckedStates(states);
    }

    public final int getSelectedIndex() {
        return this.choices.getSelectedIndex();
    }

    /**
     * Checks the row in the controller and schedules a refresh, all between setLocked(true) and
     * setLocked(false).
     */
    public final void selectChoice(int index) {
        setLocked(true);
        this.choices.setChecked(index, true);
        scheduleRefresh();
        setLocked(false);
    }

    // View creation

    protected final View createContentView() {
        RadioGroup radioGroup;
        switch (this.choices.choiceMode) {
            case 1:
            case 3:
                radioGroup = new RadioGroup(AndroidPlatform.context);
                String[] labels = this.choices.getLabels();
                for (int i = 0; i < labels.length; i++) {
                    RadioButton radio = new RadioButton(AndroidPlatform.context);
                    radio.setText(labels[i]);
                    radioGroup.addView(radio);
                    if (i == this.choices.getSelectedIndex()) {
                        radioGroup.check(radio.getId());
                    }
                }
                radioGroup.setOnCheckedChangeListener(new RadioCheckListener(this));
                break;
            default:
                radioGroup = null;
                break;
        }
        return radioGroup;
    }

    /**
     * Stacks the inherited layout vertically and makes it fill its parent in both directions.
     */
    public final View createView() {
        LinearLayout container = (LinearLayout)super.createView();
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return container;
    }

    // Selection change

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        this.choices.onItemClicked(parent, position);
    }

    // Field

    ChoiceController choices;
}
