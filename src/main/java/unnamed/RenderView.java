/*
 * Surface view that forwards keys, touches, focus and size changes to its Screen engine, and
 * repaints on a background thread. Callers queue dirty rectangles in a set ordered by arrival. The
 * draw thread takes them oldest first, paints the engine into each locked canvas under
 * engine.lock, and after an empty wait of up to 15 seconds checks the progress timeout and
 * keep-screen-on flag. A thread keeps running only while it is the current drawThread, so
 * replacing or nulling that field stops the old one.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class RenderView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private Screen engine;
    private Thread drawThread;

    private boolean surfaceReady = false;
    private SurfaceHolder holder;
    private int lastKeepScreenState = -1;
    private LinkedHashSet dirtyRects;
    private AndroidGraphics renderer = new AndroidGraphics();

    RenderView(Screen screen) {
        super(AndroidPlatform.context);
        dirtyRects= new LinkedHashSet();
		this.engine = screen;
		Screen.count++;
		this.holder = getHolder();
		this.holder.addCallback(this);
		this.drawThread = new Thread(this);
		this.drawThread.start();
	}
    
    /**
     * Requests are dropped while the surface is not ready. A left edge of -1 asks for a full
     * redraw, which clears any pending partial rectangles because the full frame covers them.
     * Duplicate rectangles collapse through InvalidRect.equals, and notifyAll wakes the draw
     * thread.
     */
    public void enqueueDirtyRect(int left, int top, int right, int bottom) {
        if (surfaceReady) {
            InvalidRect ir = new InvalidRect(left, top, right, bottom);
            synchronized(dirtyRects) {
                if (left == -1) dirtyRects.clear();
                dirtyRects.add(ir);
                dirtyRects.notifyAll();
            }
            Thread.currentThread().yield();
        }
    }
    
	/**
	 * When focus is lost, any key still held is handed to the engine so it is not left pending.
	 */
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            engine.dispatchPendingKey();
        }
	}

	private static boolean isDpadKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
			keyCode == KeyEvent.KEYCODE_DPAD_UP ||
			keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
			keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
			keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
	}

	/**
	 * The key is stored as pending until onKeyUp clears it. D-pad keys are consumed so the
	 * platform does not move focus away from this view.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        engine.pendingKey = keyCode;
		engine.onKeyDown(keyCode);
		if (isDpadKey(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
        engine.pendingKey = 0;
		engine.onKeyUp(keyCode);
        if (isDpadKey(keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void onMeasure(int w, int h) {
		this.setMeasuredDimension(BaseView.measure(w, Integer.MAX_VALUE), BaseView.measure(h, Integer.MAX_VALUE));
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		engine.onOpen();
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Coordinates are truncated to ints. A cancel is reported as a pointer up so the engine never
	 * sees a press without a release. Returning true keeps the rest of each gesture coming to this
	 * view.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x1 = event.getX();
		float y1 = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			engine.onPointerDown((int) x1, (int) y1);
			break;
		case MotionEvent.ACTION_UP:
			engine.onPointerUp((int) x1, (int) y1);
			break;
		case MotionEvent.ACTION_MOVE:
			Screen.init();
			break;
		case MotionEvent.ACTION_CANCEL:
			engine.onPointerUp((int) x1, (int) y1);
			break;
		}
		return true;
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            engine.onViewCreated();
        } else {
            engine.onPause();
        }
	}

	/**
	 * An empty queue leads to one wait, after which the inner loop ends and the housekeeping below
	 * runs, so that work happens at least every 15 seconds.
	 */
	public void run() {
        while (Thread.currentThread() == drawThread) {
            try {
                SurfaceHolder holder = this.holder;
            	
                Rect drawRect;

                while (true) {
                    // wait for invalidation. Time out after 15 secs and recheck health.
                    synchronized(dirtyRects) {
                        if (dirtyRects.isEmpty()) {
                            dirtyRects.wait(15000);
                            break;
                        }

                        // A LinkedHashSet iterates in insertion order, so the oldest request is
                        // drawn first.
                        Iterator it = dirtyRects.iterator();
                        drawRect = ((InvalidRect)it.next()).rect;
                        it.remove();
                    }

                    // A rectangle whose left and right are both 0 has no width and is skipped.
                    if (drawRect.right == 0 && drawRect.left == 0) continue;

                    Canvas canvas;
                    // The full-redraw marker (-1) locks the whole surface; any other rectangle
                    // locks only that area.
                    if (drawRect.left == -1) {
                        canvas = holder.lockCanvas();
                    } else {
                        canvas = holder.lockCanvas(drawRect);
                    }
                	renderer.setCanvas(canvas);

                    // Painting holds engine.lock, and threads waiting on that lock are woken only
                    // once the current time has reached engine.lastDrawTime.
                    synchronized (engine.lock) {
                        try {
                            engine.paint(renderer);
                            if (System.currentTimeMillis() >= engine.lastDrawTime) {
                                Screen.notifyFrame(engine);
                                engine.lock.notifyAll();
                            }
                        } catch (Exception ignored) {}
                    }

                    holder.unlockCanvasAndPost(canvas);
                    if (drawRect == null) {
                        break;
                    }
                }

                long now = System.currentTimeMillis();
            	// Once progressTime is set (not -1), 30 seconds past it the engine gets onTimeout
            	// and the timeout is cancelled, so it fires once per setting.
            	if (engine.progressTime != -1 && System.currentTimeMillis() > engine.progressTime + 30000) {
                    Screen.onTimeout(engine);
                    Screen.cancelTimeout(engine);
        		}
            	// setKeepScreenOn is called only when progress changes: the screen stays on while
            	// progress is positive. The starting value -1 makes the first pass apply it.
            	if (engine.progress != lastKeepScreenState) {
            		holder.setKeepScreenOn(engine.progress > 0);
            		lastKeepScreenState = engine.progress;
            	}
            	if (Thread.currentThread() != drawThread) {
            		break;
            	}
            } catch (Exception ignored) {}
        }
	}

	/**
	 * surfaceReady is set before the full-redraw request, because enqueueDirtyRect drops requests
	 * while the surface is not ready.
	 */
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        surfaceReady = true;
        enqueueDirtyRect(-1,-1,-1,-1);
		requestFocus();
	}

	/**
	 * A new draw thread replaces the field, so any earlier thread leaves its loop after its
	 * current wait.
	 */
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
		this.drawThread = new Thread(this);
		this.drawThread.start();
		engine.onViewCreated();
	}

	/**
	 * Clearing surfaceReady drops new requests, and nulling drawThread makes the running thread
	 * exit its loop.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
		
		engine.onPause();
		if (this.drawThread != null) {
			this.drawThread = null;
		}
	}

	public String toString() {
		return "CanvasView-" + Screen.count + ", SH:" + this.holder;
	}
}
