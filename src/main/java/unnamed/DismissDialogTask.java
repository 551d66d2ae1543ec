/*
 * A TimerTask that, when run, dismisses the dialog with the stored id on the given FormActivity.
 */
package unnamed;

import java.util.TimerTask;

final class DismissDialogTask extends TimerTask {
	
	private FormActivity activity;
	private int dialogId;
	
	DismissDialogTask(FormActivity activity, int dialogId) {
		super();
		this.activity = activity;
		this.dialogId = dialogId;
	}

	@Override
	public final void run() {
		this.activity.dismissDialog(this.dialogId);
	}
	
}
