/*
 * Android view that hands layout and painting to its MeasuredWidget. Measuring asks the widget for
 * a packed size, and drawing asks it to paint at the view's current width and height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class MeasuredView extends View {
    private MeasuredWidget owner;
    private AndroidGraphics drawer = new AndroidGraphics();

    public MeasuredView(MeasuredWidget widget, Context ctx) {
        super(ctx);
        this.owner = widget;
    }

    /**
     * One AndroidGraphics is reused and rebound to each draw's canvas.
     */
    protected final void onDraw(Canvas canvas) {
        this.drawer.setCanvas(canvas);
        this.owner.drawItem(this.drawer, getWidth(), getHeight());
    }

    /**
     * Unpacks the widget's result with the width in the high 32 bits and the height in the low 32
     * bits: (300L << 32) + 200 gives 300 by 200.
     */
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long packed = this.owner.measureSize(widthMeasureSpec, heightMeasureSpec);
        int width = (int) (packed >>> 32);
        int height = (int) packed & 0xFFFFFFFF; // low 32 bits
        setMeasuredDimension(width, height);
    }
}
