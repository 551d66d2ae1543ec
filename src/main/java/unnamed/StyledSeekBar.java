/*
 * Horizontal seek bar that fills its row's width, drawn with a rounded gradient track and a
 * rounded gradient fill tinted from ThemeColors.palette. Its change listener is set by
 * ProgressItem.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;

final class StyledSeekBar extends SeekBar {
	StyledSeekBar(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { context.getResources().getColor(android.R.color.background_light), ThemeColors.palette[1] });
		gradient.setCornerRadius(5f);
	 	// The fill is clipped horizontally from the left, so only the share matching the
	 	// drawable's level, out of 10000, is shown.
	 	ClipDrawable cd = new ClipDrawable(gradient, Gravity.LEFT | Gravity.CENTER_VERTICAL , ClipDrawable.HORIZONTAL);
		
		GradientDrawable trackGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { context.getResources().getColor(android.R.color.background_dark), ThemeColors.palette[2] });
		trackGradient.setCornerRadius(5f);
		
	 	// The track is inset 5 px on every side, while the fill is not.
	 	InsetDrawable id = new InsetDrawable(trackGradient, 5, 5, 5, 5);

		// Layer order draws the track first, with the fill on top.
		LayerDrawable layers = new LayerDrawable(new Drawable[] { id, cd });    				
	 	setProgressDrawable(layers);
	}
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minHeight = super.getSuggestedMinimumHeight(); 
		// The preferred width is Integer.MAX_VALUE and the preferred height is the suggested
		// minimum, each resolved through FormItem.measure.
		setMeasuredDimension(FormItem.measure(widthMeasureSpec, Integer.MAX_VALUE), FormItem.measure(heightMeasureSpec, minHeight));
	}
}
