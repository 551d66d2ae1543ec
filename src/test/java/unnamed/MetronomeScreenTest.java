package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawn main screen: started licensed from the launcher, fed keys through the activity and
 * touches through its RenderView, and painted by its own paint onto a bitmap (Robolectric's
 * surface draws nothing), or by the RenderView's draw thread onto a drawing surface.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetronomeScreenTest {
  private AppHarness app;
  private MetronomeScreen screen;
  private Metronome engine;
  private Bitmap bitmap;
  /** The texts the last paint drew in white: the selected row and the current beat. */
  private final StringBuilder white = new StringBuilder();
  private Surface surface;
  private static final long WAIT = 10000;

  @Before
  public void startLicensed() throws Exception {
    app = new AppHarness();
    // The licence record is written through LicenceManager, whose class set-up needs the
    // session that the activity's platform publishes.
    new AndroidPlatform(app.activity);
    app.licensed(1, 2).start();
    assertTrue(AppHarness.until(() -> app.activity.getCurrentScreen() instanceof MetronomeScreen, WAIT));
    screen = (MetronomeScreen) app.activity.getCurrentScreen();
    engine = app.engine();
    // The engine's first pass runs in the demo state, which lays the rows out with Volume
    // selected; the first paint comes after it, as on a phone that has read the licence.
    assertTrue(AppHarness.until(() -> !engine.isDemoRunning(), WAIT));
    // The first paint lays out the rows and their touch areas, as the surface's first frame would;
    // the rows show once the engine runs, and the demo box goes once the licence is read.
    assertTrue(AppHarness.until(() -> {
      String texts = painted();
      return texts.contains("Tempo 120\n") && !texts.contains("Demo - ");
    }, WAIT));
  }

  @After
  public void stop() {
    if (surface != null) {
      ((RenderView) screen.getView()).surfaceDestroyed(surface.holder);
    }
    app.stop();
  }

  /**
   * A surface holder whose canvas draws into a bitmap (Robolectric's gives none), so the
   * RenderView's draw thread paints the frames the screen asks for.
   */
  private final class Surface implements InvocationHandler {
    final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
        SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, this);
    final List<Rect> locked = new ArrayList<Rect>();
    int frames;
    /** The texts of the last frame, of the last full frame, and those in white. */
    String last = "";
    String lastFull = "";
    String lastWhite = "";
    private final Bitmap target = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    private StringBuilder texts;
    private StringBuilder whites;

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
      switch (method.getName()) {
        case "lockCanvas":
          Rect rect = args == null ? null : (Rect) args[0];
          locked.add(rect);
          texts = new StringBuilder();
          whites = new StringBuilder();
          Canvas canvas = recording(target, texts, whites);
          if (rect != null) {
            canvas.clipRect(rect);
          }
          return canvas;
        case "unlockCanvasAndPost":
          frames++;
          last = texts.toString();
          lastWhite = whites.toString();
          if (locked.get(locked.size() - 1) == null) {
            lastFull = last;
          }
          return null;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        default:
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
      }
    }
  }

  /** Gives the RenderView a drawing surface and reports it ready, as Android does. */
  private Surface drawingSurface() throws Exception {
    Surface s = new Surface();
    RenderView view = (RenderView) screen.getView();
    Field f = RenderView.class.getDeclaredField("holder");
    f.setAccessible(true);
    f.set(view, s.holder);
    surface = s;
    view.surfaceChanged(s.holder, 0, screen.getWidth(), screen.getHeight());
    return s;
  }

  /** Waits until the surface has drawn what the condition looks for. */
  private void drawn(BooleanSupplier condition) {
    boolean seen = AppHarness.until(() -> {
      synchronized (surface) {
        return condition.getAsBoolean();
      }
    }, WAIT);
    synchronized (surface) {
      assertTrue("on " + app.activity.getCurrentScreen().getTitle() + ", playing " + engine.isPlaying()
          + ", " + surface.frames + " frames, last full:\n" + surface.lastFull + "last:\n" + surface.last
          + "in white:\n" + surface.lastWhite, seen);
    }
  }

  /** Paints the screen onto a bitmap and returns the texts it drew, one a line. */
  private String painted() {
    bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    StringBuilder texts = new StringBuilder();
    white.setLength(0);
    AndroidGraphics g = new AndroidGraphics();
    g.setCanvas(recording(bitmap, texts, white));
    screen.paint(g);
    return texts.toString();
  }

  private static Canvas recording(Bitmap b, StringBuilder texts, StringBuilder white) {
    return new Canvas(b) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        synchronized (texts) {
          texts.append(text).append('\n');
          if (paint.getColor() == 0xffffffff) {
            white.append(text).append('\n');
          }
        }
        super.drawText(text, x, y, paint);
      }
    };
  }

  /** Where the last layout put the icon (or keypad cell) of this id. */
  private Rectangle bounds(int id) {
    try {
      Field f = MetronomeScreen.class.getDeclaredField("buttonBounds");
      f.setAccessible(true);
      return (Rectangle) ((Hashtable) f.get(screen)).get(id);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Waits until the metronome screen is shown again (the engine shows a message screen now and
   * then) and focuses its view, as the surface's surfaceChanged does on Android when the view is
   * shown again; Robolectric makes no surface callbacks.
   */
  private void shown() {
    assertTrue(AppHarness.until(() -> app.activity.getCurrentScreen() == screen, WAIT));
    screen.getView().requestFocus();
  }

  /** Presses and releases a key, and lets the key repeater take the release. */
  private void key(int code) {
    shown();
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    released();
  }

  private void released() {
    assertTrue(AppHarness.until(() -> screen.repeatKey == 0, WAIT));
  }

  private void touch(int action, int x, int y) {
    long t = SystemClock.uptimeMillis();
    screen.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  private void swipe(int x1, int y, int x2) throws InterruptedException {
    shown();
    touch(MotionEvent.ACTION_DOWN, x1, y);
    Thread.sleep(150);
    touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y);
    touch(MotionEvent.ACTION_UP, x2, y);
    released();
  }

  private void tap(Rectangle r) throws InterruptedException {
    swipe(r.x + r.width / 2, r.y + r.height / 2, r.x + r.width / 2);
  }

  private int tempo() {
    return (int) engine.readLong(1);
  }

  @Test
  public void startShowsTheScreenWithItsRowsIconsAndBackground() throws Exception {
    assertSame(engine.mainScreen, screen);
    String texts = painted();
    assertTrue(texts, texts.contains("Tempo 120\nVolume 70\nBeats 0\nDetect\n"));
    // blackBack.png behind everything, the metronome icon at the top, a -/+ icon on each row.
    assertEquals(0xff000000, bitmap.getPixel(2, 2));
    assertNotEquals(0xff000000, bitmap.getPixel(screen.getWidth() / 2, 25));
    for (int id : new int[] {32518, 32517, 32530, 32529, 32522, 32521, 32546, 32545}) {
      Rectangle r = bounds(id);
      assertNotEquals(id + " icon", 0xff000000, bitmap.getPixel(r.x + r.width / 2, r.y + r.height / 2));
    }
  }

  @Test
  public void aBackgroundWithoutAMiddleBandStillStretches() throws Exception {
    // A 20-pixel image is all margin: its corners go to the corners of the larger target.
    Bitmap back = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    back.eraseColor(0xff336699);
    bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
    AndroidGraphics g = new AndroidGraphics();
    g.setCanvas(new Canvas(bitmap));
    boolean[] drawn = new boolean[1];
    Thread t = new Thread(() -> drawn[0] = new ExpandableImage(new ImageData(back)).drawExpanded(g, 60, 60));
    t.setDaemon(true);
    t.start();
    t.join(WAIT);
    assertTrue(drawn[0]);
    assertEquals(0xff336699, bitmap.getPixel(55, 55));
  }

  @Test
  public void visualModeShowsTheBeatBarsAndStopped() throws Exception {
    key(KeyEvent.KEYCODE_9);
    assertTrue(AppHarness.until(() -> engine.readByte(0) == 1, WAIT));
    key(KeyEvent.KEYCODE_9);
    assertTrue(AppHarness.until(() -> engine.readByte(0) == 2, WAIT));
    key(KeyEvent.KEYCODE_9);
    assertTrue(AppHarness.until(() -> engine.readByte(0) == 3, WAIT));
    // Each beat waits for its frame, so the beats need a surface that draws.
    Surface s = drawingSurface();
    shown();
    app.choose("Visual");
    // The rows go below the beat display, which flashes bars numbered 1 to 3: the current one is
    // raised and numbered in white.
    drawn(() -> s.lastFull.endsWith("Tempo 120\nBeats 3\nDetect\n"));
    String[] current = new String[1];
    drawn(() -> s.last.startsWith("1\n2\n3\n") && (current[0] = s.lastWhite.substring(0, 2)).matches("[123]\n"));
    drawn(() -> s.last.startsWith("1\n2\n3\n") && !s.lastWhite.startsWith(current[0]));
    key(KeyEvent.KEYCODE_5);
    drawn(() -> s.lastFull.endsWith("Stopped\nTempo 120\nBeats 3\nDetect\n"));
  }

  @Test
  public void digitKeysStepTempoVolumeAndBeats() throws Exception {
    key(KeyEvent.KEYCODE_3);
    assertTrue(AppHarness.until(() -> tempo() == 121, WAIT));
    key(KeyEvent.KEYCODE_3);
    assertTrue(AppHarness.until(() -> tempo() == 122, WAIT));
    key(KeyEvent.KEYCODE_1);
    assertTrue(AppHarness.until(() -> tempo() == 121, WAIT));
    key(KeyEvent.KEYCODE_6);
    assertTrue(AppHarness.until(() -> engine.getVolume() == 80, WAIT));
    key(KeyEvent.KEYCODE_4);
    assertTrue(AppHarness.until(() -> engine.getVolume() == 70, WAIT));
    key(KeyEvent.KEYCODE_4);
    assertTrue(AppHarness.until(() -> engine.getVolume() == 60, WAIT));
    key(KeyEvent.KEYCODE_9);
    assertTrue(AppHarness.until(() -> engine.readByte(0) == 1, WAIT));
    key(KeyEvent.KEYCODE_7);
    assertTrue(AppHarness.until(() -> engine.readByte(0) == 0, WAIT));
    key(KeyEvent.KEYCODE_7);
    assertTrue(AppHarness.until(() -> engine.readByte(0) == -1, WAIT));
    String texts = painted();
    assertTrue(texts, texts.contains("Tempo 121\nVolume 60\nBeats " + engine.getBeatPatternText() + "\n"));
  }

  @Test
  public void keyEightOpensTheBeatPatternDialog() {
    key(KeyEvent.KEYCODE_8);
    assertTrue(app.waitText("Beat Pattern Type"));
    assertEquals("Beat Pattern", app.activity.getCurrentScreen().getTitle());
  }

  @Test
  public void keyFiveStartsAndStops() {
    key(KeyEvent.KEYCODE_5);
    assertTrue(AppHarness.until(() -> engine.isPlaying(), WAIT));
    key(KeyEvent.KEYCODE_5);
    assertTrue(AppHarness.until(() -> !engine.isPlaying(), WAIT));
  }

  @Test
  public void zeroStarAndHashTapTheTempo() throws Exception {
    key(KeyEvent.KEYCODE_0);
    assertTrue(painted().contains("Detecting\nTempo\n"));
    Thread.sleep(400);
    key(KeyEvent.KEYCODE_STAR);
    Thread.sleep(400);
    key(KeyEvent.KEYCODE_POUND);
    int detected = engine.getMeasuredTempo();
    assertTrue("" + detected, detected > 0 && detected <= 150);
    assertEquals(Math.max(detected, 20), tempo());
    assertTrue(painted().contains("Detected\nTempo: " + detected + "\n"));
  }

  @Test
  public void dpadMovesBetweenRowsAndChangesTheSelectedOne() throws Exception {
    assertTrue(painted(), white.toString().equals("Tempo 120\n"));
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(AppHarness.until(() -> painted() != null && white.toString().equals("Volume 70\n"), WAIT));
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(AppHarness.until(() -> engine.getVolume() == 80, WAIT));
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertTrue(AppHarness.until(() -> painted() != null && white.toString().equals("Tempo 120\n"), WAIT));
    key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(AppHarness.until(() -> tempo() == 119, WAIT));
    // Up from the first row wraps to the last, the detect row, where left taps the tempo.
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertTrue(AppHarness.until(() -> painted() != null && white.toString().equals("Detect\n"), WAIT));
    key(KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(AppHarness.until(() -> engine.getMeasuredTempo() == -1, WAIT));
    assertEquals(80, engine.getVolume());
  }

  @Test
  public void aHeldKeyRepeats() throws Exception {
    shown();
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
    assertTrue(AppHarness.until(() -> tempo() >= 123, WAIT));
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
    AppHarness.until(() -> false, 300);
    int released = tempo();
    AppHarness.until(() -> false, 1200);
    assertEquals(released, tempo());
  }

  @Test
  public void touchingTheIconsStepsEachRow() throws Exception {
    // Each icon's area lies inside its row's label area: the icon, added first, wins.
    tapUntil(32517, () -> tempo() == 121);
    tapUntil(32518, () -> tempo() == 120);
    tapUntil(32518, () -> tempo() == 119);
    tapUntil(32529, () -> engine.getVolume() == 80);
    tapUntil(32530, () -> engine.getVolume() == 70);
    tapUntil(32530, () -> engine.getVolume() == 60);
    tapUntil(32521, () -> engine.readByte(0) == 1);
    tapUntil(32522, () -> engine.readByte(0) == 0);
    tapUntil(32522, () -> engine.readByte(0) == -1);
    tapUntil(32546, () -> engine.getMeasuredTempo() == -1);
    assertTrue(painted().contains("Detecting\nTempo\n"));
  }

  private void tapUntil(int id, BooleanSupplier done) throws Exception {
    tap(bounds(id));
    assertTrue("after " + id, AppHarness.until(done, WAIT));
  }

  @Test
  public void touchingTheLabelsAndTheHeader() throws Exception {
    int mid = screen.getWidth() / 2;
    Rectangle tempoRow = bounds(32517);
    // On a touchscreen the tempo label does nothing; the header starts and stops.
    tap(new Rectangle(mid, tempoRow.y, 1, tempoRow.height));
    assertFalse(engine.isPlaying());
    assertEquals(120, tempo());
    tap(new Rectangle(0, 0, screen.getWidth(), 20));
    assertTrue(AppHarness.until(() -> engine.isPlaying(), WAIT));
    tap(new Rectangle(0, 0, screen.getWidth(), 20));
    assertTrue(AppHarness.until(() -> !engine.isPlaying(), WAIT));
    Rectangle beatsRow = bounds(32521);
    tap(new Rectangle(mid, beatsRow.y, 1, beatsRow.height));
    assertTrue(app.waitText("Beat Pattern Type"));
  }

  @Test
  public void swipesOnTheTempoAndVolumeRows() throws Exception {
    int mid = screen.getWidth() / 2;
    Rectangle tempoRow = bounds(32517);
    int y = tempoRow.y + tempoRow.height / 2;
    swipe(mid, y, mid + 100);
    assertTrue(AppHarness.until(() -> tempo() == 121, WAIT));
    // Released outside the row: a step of 30 to the tempo table's entry below.
    swipe(mid, y, 0);
    assertTrue(AppHarness.until(() -> tempo() == 88, WAIT));
    Rectangle volumeRow = bounds(32529);
    y = volumeRow.y + volumeRow.height / 2;
    swipe(mid, y, mid + 100);
    assertTrue(AppHarness.until(() -> engine.getVolume() == 80, WAIT));
    swipe(mid, y, mid - 100);
    assertTrue(AppHarness.until(() -> engine.getVolume() == 70, WAIT));
    // A short move is a tap on the label.
    swipe(mid, tempoRow.y + tempoRow.height / 2, mid + 15);
    AppHarness.until(() -> false, 300);
    assertEquals(88, tempo());
  }

  @Test
  public void aTapAtTheWrongPlaceChangesNothing() throws Exception {
    Rectangle detect = bounds(32546);
    int x = 3;
    int y = detect.y + detect.height / 2;
    String before = painted();
    assertEquals(null, screen.getTouchAreas().rectAt(x, y));
    tap(new Rectangle(x, y, 1, 1));
    AppHarness.until(() -> false, 500);
    assertEquals(before, painted());
    assertFalse(engine.isPlaying());
    assertEquals(0, engine.getMeasuredTempo());
  }

  @Test
  public void aRelayoutReplacesTheOldTouchAreas() throws Exception {
    Rectangle audioPlus = bounds(32517);
    Surface s = drawingSurface();
    shown();
    app.choose("Visual");
    // Visual mode moves the rows below the beat display; the header now covers the old rows.
    drawn(() -> s.lastFull.endsWith("Tempo 120\nBeats 0\nDetect\n") && bounds(32517).y > audioPlus.y + 100);
    tapUntil(32517, () -> tempo() == 121);
    assertTrue(engine.isPlaying());
    tap(audioPlus);
    assertTrue(AppHarness.until(() -> !engine.isPlaying(), WAIT));
    assertEquals(121, tempo());
    assertEquals(0, engine.readByte(0));
  }

  @Test
  public void aRepaintRequestIsDrawnAndItsWaiterReleased() throws Exception {
    Surface s = drawingSurface();
    // The surface is ready: a full frame is queued and drawn.
    drawn(() -> s.frames >= 1 && s.lastFull.contains("Tempo 120\n"));
    // A waiter arriving after the frame was drawn does not wait for another.
    long start = System.currentTimeMillis();
    screen.waitForFrame();
    assertTrue(System.currentTimeMillis() - start < 700);
    key(KeyEvent.KEYCODE_3);
    drawn(() -> s.lastFull.contains("Tempo 121\n"));
    // A region request locks that region, and its waiter returns once it is drawn.
    start = System.currentTimeMillis();
    screen.repaintStrip(10, 50, 60);
    assertTrue(System.currentTimeMillis() - start < 700);
    synchronized (s) {
      assertTrue(s.locked.contains(new Rect(10, 10, 60, 70)));
    }
  }
}
