/*
 * ProgressBar that ignores the parent's measure specs and measures as a square whose side is the
 * larger of its suggested minimum width and height.
 */
package unnamed;

import android.content.Context;
import android.widget.ProgressBar;

final class SquareProgressBar extends ProgressBar {
	SquareProgressBar(Context context) {
		super(context);
	}
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Math.max(super.getSuggestedMinimumWidth(), super.getSuggestedMinimumHeight());
		setMeasuredDimension(size, size);
	}
}
