package unnamed;

/**
 * Turns pointer presses inside registered rectangles into key events, and counts quick successive
 * presses of the same key.
 */
public abstract class KeyHandler extends Screen {
    private TouchArea currentEvent;
    protected int repeatKey = 0;
    private int lastKey = 0;
    private int repeatCount = 0;
    private long lastKeyTime = 0;
    private int pressedKey = -1;
    private long pressTime = 0;
    private RectList eventQueue;
    private RepeatTimer repeater;

    /**
     * Both fields are always null at this point, so the queue and the repeater are always created.
     */
    public KeyHandler() {
        if (this.eventQueue == null) {
            this.eventQueue = new RectList();
        } else {
            this.eventQueue.setSize(0);
        }
        if (this.repeater == null) {
            this.repeater = new RepeatTimer(this);
        }
    }

    @Override
    protected void onKeyDown(int gameHandle) {
        System.currentTimeMillis();
        long timenow = System.currentTimeMillis();
        // Presses more than 500 ms apart reset the count. Pressing the same key again within 500
        // ms adds one, so a double tap gives 2.
        if (timenow > this.lastKeyTime + 500) {
            this.lastKey = 0;
        }
        this.lastKeyTime = timenow;
        if (gameHandle == this.lastKey) {
            ++this.repeatCount;
        } else {
            this.lastKey = gameHandle;
            this.repeatCount = 1;
        }
        this.repeatKey = gameHandle;
        this.repeater.startRepeat(gameHandle);
    }

    protected final void addEvent(int key, int xl, int yt, int xr, int yb) {
        TouchArea pe = new TouchArea(key, xl, yt, xr, yb);
        this.eventQueue.addRect(pe);
    }

    protected void onEventEnd(TouchArea pe, int timeMillis, int xMoved, boolean stillInside) {
    }

    @Override
    protected void onKeyUp(int gameHandle) {
        System.currentTimeMillis();
        this.repeater.release();
    }

    protected abstract void onRepeat(int gameHandle);

    @Override
    protected final void onPointerDown(int x, int y) {
        // A press outside every registered rectangle starts no key event.
        TouchArea pe = this.eventQueue.rectAt(x, y);
        this.pressTime = System.currentTimeMillis();
        // Holds the press x coordinate, which is used at release to compute horizontal movement.
        this.pressedKey = x;
        this.currentEvent = pe;
        if (pe != null) {
            this.onKeyDown(pe.getKey());
        }
    }

    @Override
    protected final void onPointerUp(int x, int y) {
        if (this.currentEvent != null) {
            long duration = System.currentTimeMillis() - this.pressTime;
            // A release in the same millisecond as the press reports no event end.
            if (duration != 0L) {
                int xMoved = x - this.pressedKey;
                boolean stillInside = this.currentEvent.contains(x, y);
                this.onEventEnd(this.currentEvent, (int) duration, xMoved, stillInside);
            }
            this.pressedKey = -1;
            this.pressTime = 0L;
            this.currentEvent = null;
        }
        // Stops the repeat even when the press missed every rectangle.
        if (this.repeatKey != 0) {
            this.onKeyUp(this.repeatKey);
        }
    }

    @Override
    protected final void onViewCreated() {
        // startRepeat(0) starts the worker thread without firing onRepeat.
        this.repeater.startRepeat(0);
    }

    @Override
    protected final void onPause() {
        if (this.repeater != null) {
            // release queues a reset before stop clears the worker and wakes it.
            this.repeater.release();
            this.repeater.stop();
        }
    }

    public final void reset() {
        this.repeatKey = 0;
        this.hide();
    }

    protected final void clearEvents() {
        if (this.eventQueue == null) {
            this.eventQueue = new RectList();
        } else {
            this.eventQueue.setSize(0);
        }
    }

    protected final RectList getEventQueue() {
        return this.eventQueue;
    }

    protected final int getRepeatCount() {
        return this.repeater.getRepeatCount();
    }

    /**
     * Counts quick presses, unlike getRepeatCount, which counts auto-repeats while held.
     */
    protected final int getPressCount() {
        return this.repeatCount;
    }
}
