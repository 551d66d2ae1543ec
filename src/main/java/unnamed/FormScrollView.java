/*
 * Scroll view for a Form that rebuilds the form's rows through Form.createView before drawing
 * whenever the form is marked dirty.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ScrollView;

final class FormScrollView extends ScrollView {

	private Form form;

	FormScrollView(Form form, Context context) {
		super(context);
		this.form = form;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		if (form.dirty) {
			form.createView();
		}
		super.onDraw(canvas);
	}
	
}
