/*
 * Form item that shows progress either as a draggable StyledSeekBar or as a SquareProgressBar.
 * Progress and max are held in fields, so values set before the bar exists are applied when
 * createContentView builds it. Once the bar exists, getProgress reads the value back from it.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class ProgressItem extends FormItem implements SeekBar.OnSeekBarChangeListener {

	private ProgressBar progressBar;
	private int progress;
	private int max;
	private boolean styled;

	public ProgressItem(String label, boolean styled, int max, int value) {
		super(label);
		progress = value;
		this.max = max;
		this.styled = styled;
	}

	public int getProgress() {
		if (progressBar != null) {
			progress = progressBar.getProgress();
		}
		return progress;
	}
	
	@Override
	public final void setLabel(String label) {
    	super.setLabel(label);
    	scheduleRefresh();
	}
	
	@Override
	public final void setFlags(int flags) {
		if (styled == false) {
			// Fill-width bit 0x800 is dropped for the unstyled square bar.
			flags = flags &~ 0x800;
		}		
		super.setFlags(flags);
	}
	
	public void setProgress(int value) {
		progress = value;
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public final int getMax() {
		return max;
	}
	
	/**
	 * Only the field changes; an existing bar keeps its max until a new content view is built.
	 */
	public void setMax(int value) {
		max = value;
	}
	
	@Override
	protected final View createContentView() {
	 	if (styled) {
	 		progressBar = new StyledSeekBar(AndroidPlatform.context);
	 		((SeekBar)progressBar).setOnSeekBarChangeListener(this);
	 	} else {
			progressBar = new SquareProgressBar(AndroidPlatform.context);
		}
		// An unstyled bar becomes indeterminate when progress is 2.
		progressBar.setIndeterminate(styled == false && progress == 2);
    	progressBar.setMax(max);
		progressBar.setProgress(progress);
    	return progressBar;
	}

	public final boolean isStyled() {
		return styled;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final View createView() {
		LinearLayout container = (LinearLayout) super.createView();
    	// Unstyled items stack the label above the bar.
    	if (!styled) {
    		container.setOrientation(LinearLayout.VERTICAL);    		
    	}    	
		return container;
	}
	
}
