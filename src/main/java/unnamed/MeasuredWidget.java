/*
 * Turns Android measure specs into a size for a self-drawn form item. It uses the subclass's
 * preferred width and its height for a given width, and packs the result into one long for
 * MeasuredView. The content view is created here, and invalidateView asks it to repaint.
 */
package unnamed;

import android.view.View;

/**
 * Custom-drawn item. Subclasses give the preferred width (getPreferredWidth) and the height for a
 * given width (getHeightForWidth).
 */
public abstract class MeasuredWidget extends FormItem {

    protected MeasuredWidget(String title) {
        super(title);
    }

    /**
     * Does nothing before createContentView has run. Uses postInvalidate, which the platform lets
     * callers use off the UI thread.
     */
    public final void invalidateView() {
        if (this.measuredView != null) {
            this.measuredView.postInvalidate();
        }
    }

    protected abstract int getMinWidth();

    protected abstract int getHeightForWidth(int containerDim);

    protected abstract void drawItem(Graphics graphics, int width, int height);

    protected abstract int getPreferredWidth();

    // Returns packed long: width (high 32 bits), height (low 32 bits)
    final long measureSize(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == View.MeasureSpec.EXACTLY) {
            heightSize = getHeightForWidth(widthSize);
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            widthSize = getPreferredWidth();
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            if (heightMode == View.MeasureSpec.AT_MOST) {
                heightSize = getHeightForWidth(Math.min(widthSize, getPreferredWidth()));
                widthSize = Math.min(widthSize, getPreferredWidth());
            } else {
                widthSize = Math.min(widthSize, getPreferredWidth());
                heightSize = getHeightForWidth(widthSize);
            }
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            Math.min(heightSize, getHeightForWidth(1));
            widthSize = getPreferredWidth();
            heightSize = Math.min(heightSize, getHeightForWidth(widthSize));
        } else {
            heightSize = Math.min(heightSize, getHeightForWidth(1));
            widthSize = getPreferredWidth();
        }

        // The width goes in the high 32 bits and the height in the low 32 bits, the layout
        // MeasuredView unpacks.
        return (long) heightSize + ((long) widthSize << 32);
    }

    protected final View createContentView() {
        this.measuredView = new MeasuredView(this, AndroidPlatform.context);
        return this.measuredView;
    }

    // Field

    private View measuredView;
}
