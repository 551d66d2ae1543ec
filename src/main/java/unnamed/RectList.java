package unnamed;

import java.util.Vector;

/**
 * The touch areas of a screen, in the order they were added. setSize(0) clears them.
 */
public final class RectList extends Vector {

    public final void addRect(Rect2 rect) {
        this.addElement(rect);
    }

    /**
     * Returns the first area added that contains the point, or null if none does. Areas added
     * later, such as row labels over their icons, never shadow earlier ones.
     */
    public final synchronized Rect2 rectAt(int x, int y) {
        for (int i = 0; i < this.size(); i++) {
            Rect2 rect = (Rect2) this.elementAt(i);
            if (rect.contains(x, y)) {
                return rect;
            }
        }
        return null;
    }
}
