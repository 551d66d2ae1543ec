package unnamed;

/**
 * Times the beat frames of the metronome loop. Each frame is due at a point in time; endFrame
 * measures how late the frame was taken up, and beginFrame shortens the next wait by the average
 * lateness so far, so that the next frame is not taken up late again.
 */
final class FrameTimer
{
    private long due;
    private long totalLateness;
    private int frames;

    /**
     * Restarts the timing: the first frame is due ms from now, and the lateness is forgotten.
     */
    public final void reset(int ms) {
        due = System.currentTimeMillis() + ms;
        resetStats();
    }

    /**
     * Starts a frame that should end delay ms from now. Returns the wait to use, which is the delay
     * less the average lateness, never below 0. The frame is due when that wait is over.
     */
    public final long beginFrame(long delay) {
        long wait = delay;
        if (frames > 0)
            wait -= totalLateness / frames;
        if (wait < 0L)
            wait = 0L;
        due = System.currentTimeMillis() + wait;
        return wait;
    }

    /**
     * Milliseconds until the frame is due; 0 or less once it is due.
     */
    public final long remainingDelay(long now) {
        return due - now;
    }

    /**
     * Ends the frame and returns how many ms after its due time it ended.
     */
    public final int endFrame() {
        int lateness = (int) (System.currentTimeMillis() - due);
        // Over 10 ms the caller counts a missed beat; only smaller delays are averaged.
        if (lateness > 0 && lateness <= 10) {
            totalLateness += lateness;
        }
        frames++;
        return lateness;
    }

    public final void resetStats() {
        totalLateness = 0L;
        frames = 0;
    }
}
