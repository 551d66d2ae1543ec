/*
 * A titled screen that shows a list of options but keeps no option state of its own. Every option
 * call, the view creation and each item click are forwarded to a ChoiceController built with this
 * item and 3.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class ChoiceItem extends ScreenBase implements ActionListener {

	private ChoiceController choices;

	public static final MenuEntry SELECT_ITEM = new MenuEntry("Select", 1, 1);

	public ChoiceItem(String title) {
		setTitle(title);
		choices = new ChoiceController(this, 3);
	}
	
	public final void removeOption(int idx) {
		choices.removeItem(idx);
	}
	
	public final void setOption(int idx, String text) {
		choices.setLabel(idx, text);
	}
	
	public final int addOption(String text) {
		// Passes null as the second argument and returns whatever index the controller reports for
		// the new option.
		return choices.addItem(text, null);
	}

	public final String getOption(int idx) {
		return choices.getLabel(idx);
	}
	
	public final void insertOption(int idx, String text) {
		choices.insertItem(idx, text);
	}

	public final void selectOption(int idx) {
		choices.setChecked(idx, true);
	}
	
	
	@Override
	protected final View createView() {
		return choices.createView();
	}

	public final void clear() {
		choices.clear();
	}

	public final int getCount() {
		return choices.getCount();
	}
	
	public final int getSelectedIndex() {
		return choices.getSelectedIndex();
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int idx, long id) {
		// Only the list position goes to the controller; the row id is not used.
		choices.onItemClicked(parent, idx);
	}
	
}
