package unnamed;

import java.util.Vector;

/**
 * The touch areas of a screen, in the order they were added. setSize(0) clears them.
 */
public final class RectList extends Vector {

    public final void addRect(TouchArea rect) {
        this.addElement(rect);
    }

    /**
     * Returns the first area added that contains the point, or null if none does. Areas added
     * later, such as row labels over their icons, never shadow earlier ones.
     */
    public final synchronized TouchArea rectAt(int x, int y) {
        for (int i = 0; i < this.size(); i++) {
            TouchArea rect = (TouchArea) this.elementAt(i);
            if (rect.contains(x, y)) {
                return rect;
            }
        }
        return null;
    }
}
