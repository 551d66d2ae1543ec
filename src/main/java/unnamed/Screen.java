package unnamed;

import android.view.View;

public abstract class Screen extends ScreenBase {
  private RenderView renderView;
  static int count = 0;
  int pendingKey;
  Object lock = new Object();
  long lastDrawTime = 0L;
  int progress = -1;
  long progressTime = -1;
  protected void onKeyDown(int keyCode) {}
  protected void onKeyUp(int keyCode) {}
  protected void onPointerDown(int x, int y) {}
  protected void onPointerUp(int x, int y) {}
  protected abstract void paint(Graphics g);
  public final void onClose() {
    progressTime = System.currentTimeMillis();
    progress = 100;
    if (renderView != null) {
      lastDrawTime = System.currentTimeMillis();
      // lastDrawTime is stamped before each enqueue, so waitForFrame will block for the frame.
      renderView.enqueueDirtyRect(0, 0, 0, 0);
    }
  }
  public final View createView() {
    // renderView is assigned before onViewCreated, so overrides can already use it.
    View current = this.renderView = new RenderView(this);
    onViewCreated();
    renderView.setFocusableInTouchMode(true);
    renderView.requestFocus();
    return current;
  }
  protected void onViewCreated() {}
  public boolean hasTouchscreen() {
    return AndroidPlatform.hasTouchscreen(); 
  }
  public final void repaint() {
    if (renderView != null) {
      lastDrawTime = System.currentTimeMillis();
      renderView.enqueueDirtyRect(-1, -1, -1, -1);
    }
  }
  public final void repaint(int x, int y, int width, int height) { 
    if (renderView != null) {
      lastDrawTime = System.currentTimeMillis();
      renderView.enqueueDirtyRect(x, y, x + width, y + height);
    }
  }
  protected final void waitForFrame() {
    if (lastDrawTime > 0) {
      // Waits at most one second for a notify on lock. An interrupt is printed and ignored.
      synchronized (lock) {
        // Check again in case value changed
        if (lastDrawTime != 0) {
          try {
            lock.wait(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
  protected void onPause() {}
  /**
   * Only key-up is sent, and pendingKey is not cleared here, so repeated calls resend it.
   */
  protected final void dispatchPendingKey() {
    if (pendingKey != 0) {
      onKeyUp(pendingKey);
    }
  }
protected static void init(){}
  /**
   * Called by the draw thread once a frame is painted: clears the stamp, so a waitForFrame that
   * arrives after the frame does not wait.
   */
  static void notifyFrame(Screen screen) {
    screen.lastDrawTime = 0;
  }
  /**
   * Called 30 s after progressTime: progress 0 lets the screen turn off again.
   */
  static void onTimeout(Screen screen) {
    screen.progress = 0;
  }
  /**
   * Disables the timeout check until the next onClose.
   */
  static void cancelTimeout(Screen screen) {
    screen.progressTime = -1;
  }

}
