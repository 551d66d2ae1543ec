package unnamed;

import java.util.Vector;

/**
 * Worker thread that calls owner.onRepeat for the held key. The delay starts at 700 ms and is
 * halved down to a floor of 200 ms.
 */
public final class RepeatTimer implements Runnable {
    private Thread worker;
    private int delay;
    private int repeatCount;
    private Vector queue = new Vector();
    private int currentKey;
    private int initialDelay;
    private int minDelay;
    private KeyHandler owner;
	/* ---- Reset requests ---- */
	private static final Object resetToken = new Object();
    private static final Object repeatToken = new Object();
	
	

    /**
     * Clearing worker makes the run loop exit at its next check, and notifyAll wakes it from wait.
     */
    public final void stop() {
        this.worker = null;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public final void startRepeat(int keyCode) {
        boolean workerRunning = false;
        synchronized (this) {
            this.currentKey = keyCode;
            this.delay = initialDelay;
            this.repeatCount = 0;
            // Clears pending tokens, so an earlier release cannot cancel this press.
            this.queue.setSize(0);
            if (this.worker == null) {
                this.worker = new Thread((Runnable) this);
                this.worker.start();
            } else {
                workerRunning = true;
                // The token wakes the worker, which fires at once. Halving 1400 leaves 700 ms
                // before the next repeat.
                this.delay = initialDelay * 2;
                this.queue.addElement(repeatToken);
                this.notifyAll();
            }
        }
        // A new worker means the first repeat fires here on the caller's thread. Key 0 never
        // fires.
        if (!workerRunning && keyCode != 0) {
            this.owner.onRepeat(this.currentKey);
            ++this.repeatCount;
        }
    }

    public final int getRepeatCount() {
        return this.repeatCount;
    }

    /**
     * The worker then calls owner.reset and stays idle until the next startRepeat.
     */
    public final void release() {
        synchronized (this) {
            this.queue.addElement(resetToken);
            this.notifyAll();
        }
    }
	
	/* ────────────────── CONSTRUCTOR ──────────────────  
	* Creates a repeating action timer for the supplied
	* {@link KeyHandler} instance using defaults
	*/
	RepeatTimer(KeyHandler keyHandler) {
        this.owner = keyHandler;
        this.currentKey = 0;
        this.initialDelay = 700;
        this.minDelay = 200;
    }
	
	/* ────────────────── RUN ──────────────────  
	* Produces a repeating series of actions 
	* with an exponential falloff until the
	* {@link RepeatTimer#worker worker} field
	* has been nullified, 100 repeats have run or a fatal error
	* causes the thread to break
	*/
    @Override
    public final void run() {
        try {
            // Ends when worker is cleared or replaced, or after more than 100 repeats.
            while (this.worker == Thread.currentThread() && this.repeatCount <= 100) {
                Object resetIndicator = null;
                synchronized (this) {
                    if (this.queue.size() > 0) {
                        resetIndicator = this.queue.elementAt(0);
                        this.queue.removeElementAt(0);
                    }
                    if (resetIndicator == null) {
                        // A delay of 0 waits until notified. A timeout or a notify both lead to
                        // rechecking the queue.
                        this.wait(this.delay); //delaying thread processing
                        if (this.queue.size() > 0) {
                            resetIndicator = this.queue.elementAt(0);
                            this.queue.removeElementAt(0);
                        }
                    }
                }
                if (resetIndicator == resetToken) {
                    this.owner.reset();
                    this.currentKey = 0;
                }
                if (this.currentKey == 0) {
                    // With no key held, the next wait lasts until a notify.
                    this.delay = 0;
                    continue;
                }
                this.owner.onRepeat(this.currentKey);
                ++this.repeatCount;
                // From 700 the delays run 350, then 200 from then on, because 175 is raised to
                // minDelay.
                this.delay /= 2;
                if (this.delay >= this.minDelay) continue;
                this.delay = this.minDelay;
            }
        } 
		/* ────────────────── CATCH ──────────────────  
		* What happens when the repeater stops and
		* an exception is thrown
		*/
		catch (Exception ignore) {
        } catch (Throwable thrown) {
            LicenceManager.throwIfUnchecked(thrown);
        }
        // Clearing worker lets a later startRepeat create a new thread. A worker that stop()
        // cleared leaves alone the newer worker and key that startRepeat may have set since.
        synchronized (this) {
            if (this.worker == null || this.worker == Thread.currentThread()) {
                this.currentKey = 0;
                this.owner.reset();
                this.worker = null;
            }
        }
    }
}
