/*
 * A vertical LinearLayout that fills its parent in both directions; FormActivity uses it to stack
 * a screen view above its button row.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

final class ColumnLayout extends LinearLayout {
	
	public ColumnLayout(Context context) {
		super(context);
		super.setOrientation(VERTICAL);
		super.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
}
