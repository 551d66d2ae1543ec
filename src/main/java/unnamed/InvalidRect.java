/*
 * Value key for a dirty rectangle in RenderView's set: two requests with the same four edges are
 * equal, so repeats collapse into one pending redraw. The prebuilt Rect is what the draw thread
 * locks the canvas with.
 */
package unnamed;

import android.graphics.Rect;

final class InvalidRect {
    private int left;
    private int bottom;
    private int right;
    private int top;
    Rect rect;

    InvalidRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.rect = new Rect(this.left, this.top, this.right, this.bottom);
    }

    public final boolean equals(Object other) {
        InvalidRect ir = (InvalidRect) other;
        return this.left == ir.left
            && this.top == ir.top
            && this.right == ir.right
            && this.bottom == ir.bottom;
    }

    /**
     * Equal rectangles always share a hash. Different ones can collide, for example (0,0,10,10)
     * and (10,10,0,0) both give 20, and equals then tells them apart.
     */
    public final int hashCode() {
        return this.left + this.top + this.right + this.bottom;
    }
}
