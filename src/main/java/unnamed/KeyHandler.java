/*
 * Screen base class that maps taps on registered rectangles to key codes and drives auto-repeat. A
 * tap inside a TouchArea acts as that area's key. onKeyDown counts quick presses of one key and
 * hands it to the RepeatTimer, which calls onRepeat while the key is held. Any release asks the
 * timer to stop, and its worker then calls reset, clearing repeatKey.
 */
package unnamed;

public abstract class KeyHandler extends Screen {
    private TouchArea pressedArea;
    protected int repeatKey = 0;
    private int lastKey = 0;
    private int pressCount = 0;
    private long lastKeyTime = 0;
    private int pressX = -1;
    private long pressTime = 0;
    private RectList touchAreas;
    private RepeatTimer repeater;

    /**
     * Both fields are always null at this point, so the touch areas and the repeater are always created.
     */
    public KeyHandler() {
        if (this.touchAreas == null) {
            this.touchAreas = new RectList();
        } else {
            this.touchAreas.setSize(0);
        }
        if (this.repeater == null) {
            this.repeater = new RepeatTimer(this);
        }
    }

    @Override
    protected void onKeyDown(int key) {
        long timenow = System.currentTimeMillis();
        // A gap of more than 500 ms restarts the count: presses at 0 and 300 ms give 2, and a
        // third at 900 ms gives 1.
        if (timenow > this.lastKeyTime + 500) {
            this.lastKey = 0;
        }
        this.lastKeyTime = timenow;
        if (key == this.lastKey) {
            ++this.pressCount;
        } else {
            this.lastKey = key;
            this.pressCount = 1;
        }
        this.repeatKey = key;
        // If the timer's thread is already running, the queued request makes that thread call
        // onRepeat at once. Otherwise a new thread starts and onRepeat runs here first.
        this.repeater.startRepeat(key);
    }

    protected final void addEvent(int key, int x, int y, int width, int height) {
        this.touchAreas.addRect(new TouchArea(key, x, y, width, height));
    }

    protected void onEventEnd(TouchArea area, int timeMillis, int xMoved, boolean stillInside) {
    }

    @Override
    protected void onKeyUp(int key) {
        this.repeater.release();
    }

    protected abstract void onRepeat(int key);

    @Override
    protected final void onPointerDown(int x, int y) {
        TouchArea area = this.touchAreas.rectAt(x, y);
        // Time and x are recorded even when no area was hit, but the release is only reported for
        // a hit.
        this.pressTime = System.currentTimeMillis();
        this.pressX = x;
        this.pressedArea = area;
        if (area != null) {
            this.onKeyDown(area.getKey());
        }
    }

    @Override
    protected final void onPointerUp(int x, int y) {
        if (this.pressedArea != null) {
            long duration = System.currentTimeMillis() - this.pressTime;
            if (duration != 0L) {
                int xMoved = x - this.pressX;
                boolean stillInside = this.pressedArea.contains(x, y);
                this.onEventEnd(this.pressedArea, (int) duration, xMoved, stillInside);
            }
            this.pressX = -1;
            this.pressTime = 0L;
            this.pressedArea = null;
        }
        if (this.repeatKey != 0) {
            this.onKeyUp(this.repeatKey);
        }
    }

    @Override
    protected final void onViewCreated() {
        // Key 0 starts the worker thread without firing onRepeat, so later presses only queue
        // requests to it.
        this.repeater.startRepeat(0);
    }

    @Override
    protected final void onPause() {
        // Release queues a reset; stop then clears the worker, so its loop ends and it calls reset
        // itself.
        if (this.repeater != null) {
            this.repeater.release();
            this.repeater.stop();
        }
    }

    public final void reset() {
        this.repeatKey = 0;
        this.repaint();
    }

    protected final void clearEvents() {
        if (this.touchAreas == null) {
            this.touchAreas = new RectList();
        } else {
            this.touchAreas.setSize(0);
        }
    }

    protected final RectList getTouchAreas() {
        return this.touchAreas;
    }

    protected final int getRepeatCount() {
        return this.repeater.getRepeatCount();
    }

    protected final int getPressCount() {
        return this.pressCount;
    }
}
