package unnamed;

import android.view.View;

/**
 * Custom-drawn item. Subclasses give the preferred width (getMaxSize) and the height for a given
 * width (getItemSize).
 */
public abstract class MeasuredWidget extends FormItem {

    protected MeasuredWidget(String title) {
        super(title);
    }

    /**
     * Does nothing before the view exists. postInvalidate may be called off the UI thread.
     */
    public final void invalidateView() {
        if (this.measuredView != null) {
            this.measuredView.postInvalidate();
        }
    }

    protected abstract int getMinWidth();

    protected abstract int getItemSize(int containerDim);

    protected abstract void drawItem(Graphics graphics, int width, int height);

    protected abstract int getMaxSize();

    // Returns packed long: width (high 32 bits), height (low 32 bits)
    final long measureSize(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == View.MeasureSpec.EXACTLY) {
            heightSize = getItemSize(widthSize);
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            widthSize = getMaxSize();
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            if (heightMode == View.MeasureSpec.AT_MOST) {
                heightSize = getItemSize(Math.min(widthSize, getMaxSize()));
                widthSize = Math.min(widthSize, getMaxSize());
            } else {
                widthSize = Math.min(widthSize, getMaxSize());
                heightSize = getItemSize(widthSize);
            }
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            Math.min(heightSize, getItemSize(1));
            widthSize = getMaxSize();
            heightSize = Math.min(heightSize, getItemSize(widthSize));
        } else {
            heightSize = Math.min(heightSize, getItemSize(1));
            widthSize = getMaxSize();
        }

        // Packs the result. Width 200 and height 50 give (200L << 32) + 50.
        return (long) heightSize + ((long) widthSize << 32);
    }

    protected final View createContentView() {
        this.measuredView = new MeasuredView(this, AndroidPlatform.context);
        return this.measuredView;
    }

    // Field

    private View measuredView;
}
