package unnamed;

/**
 * A touch area that sends a key code when pressed.
 */
public final class TouchArea extends Rectangle {
    private int key;

    public TouchArea(int key, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.key = key;
    }

    public final int getKey() {
        return this.key;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not.
     */
    public final boolean contains(int px, int py) {
        return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
    }
}
