package unnamed;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

  /** Setup: every field applied on OK; Cancel leaves them; bad tempo and bad pattern. */
  @Test
  public void setupAppliesOnOkOnly() throws Exception {
    AppHarness app = launch(true);
    try {
      Metronome m = app.engine();
      setup(app);
      assertFalse(app.text().contains("Settings Control")); // off on Android, as the keypad menu
      assertFalse(app.menu().contains("Keypad Menu"));
      radio(app, "Display Type", "Visual");
      type(app, "Tempo", "90");
      app.choose("Cancel");
      main(app);
      assertEquals(0, m.readByte(64));
      assertEquals(120, m.readLong(1));

      setup(app);
      radio(app, "Display Type", "Visual");
      type(app, "Tempo", "90");
      type(app, "Beat Pattern", "3+2+2");
      radio(app, "Beat Sound", "Bongo Sequence");
      radio(app, "Concert-A Sound", "Horn");
      radio(app, "Audio Boost", "4");
      type(app, "Sequence Length (Mins)", "3");
      app.choose("OK");
      main(app);
      assertEquals(1, m.readByte(64));
      assertEquals(90, m.readLong(1));
      assertEquals("3+2+2", m.getBeatPatternText());
      assertEquals(-4, m.readByte(0));
      assertEquals(2, m.readByte(5));
      assertEquals(1, m.readByte(8));
      assertEquals(4, m.readByte(14));
      assertEquals(3, m.readByte(63));

      setup(app);
      type(app, "Tempo", "abc");
      app.choose("OK");
      main(app);
      assertEquals(20, m.readLong(1)); // no number: 0, raised to the lowest tempo

      setup(app);
      type(app, "Tempo", "100");
      type(app, "Beat Pattern", "3+x");
      app.choose("OK");
      see(app, "Invalid beats per minute or beat pattern: 3+x");
      app.choose("OK");
      see(app, "Display Type"); // the form again
      app.choose("Cancel");
      main(app);
      assertEquals(-4, m.readByte(0));
      assertEquals(20, m.readLong(1));
    } finally {
      app.stop();
    }
  }

  /**
   * Beat-pattern dialog by key 8: Additive (a known name), Simple (picked while a beat field that
   * goes holds the focus) and Tuplet (the custom slot, after a text that is no pattern).
   */
  @Test
  public void beatPatternDialog() throws Exception {
    AppHarness app = launch(true);
    try {
      Metronome m = app.engine();
      key(app, KeyEvent.KEYCODE_8);
      see(app, "Beat Pattern Type");
      radio(app, "Beat Pattern Type", "Additive");
      beats(app, "3", "2", "2");
      assertEquals("3+2+2", ((EditItem) item(app, "Beat Pattern")).refresh());
      app.choose("OK");
      main(app);
      assertEquals(-4, m.readByte(0)); // a known pattern: its name's slot

      key(app, KeyEvent.KEYCODE_8);
      see(app, "Beat Pattern Type");
      settle(app);
      EditText third = (EditText) items(app, "Beats").get(2).getContentView();
      third.requestFocus();
      third.setText("4"); // then, still in that field, the user picks Simple
      radio(app, "Beat Pattern Type", "Simple");
      settle(app);
      beats(app, "5");
      app.choose("OK");
      main(app);
      assertEquals(5, m.readByte(0));

      key(app, KeyEvent.KEYCODE_8);
      see(app, "Beat Pattern Type");
      settle(app);
      EditText pattern = (EditText) item(app, "Beat Pattern").getContentView();
      pattern.requestFocus();
      pattern.setText("2,x"); // no pattern: on leaving the field it goes back to the last one
      items(app, "Beats").get(0).getContentView().requestFocus();
      settle(app);
      assertEquals("5", pattern.getText().toString());
      radio(app, "Beat Pattern Type", "Tuplet");
      beats(app, "2", "5");
      app.choose("OK");
      main(app);
      assertEquals(-10, m.readByte(0)); // a new pattern: the custom slot
      assertEquals("2,5", m.getBeatPatternText());
    } finally {
      app.stop();
    }
  }

  /** Choose Sound from Setup and from the volume-at-100 dialog; the choice is used at the next start. */
  @Test
  public void chooseSound() throws Exception {
    AppHarness app = launch(true);
    try {
      Metronome m = app.engine();
      setup(app);
      app.choose("Choose Sound");
      see(app, "Choose Sound");
      radio(app, "Beat Sound", "Tone Sequence");
      radio(app, "Concert-A Sound", "Mix");
      app.choose("OK");
      see(app, "Display Type"); // back in Setup, showing the choice
      assertEquals(4, ((ChoicePanel) item(app, "Beat Sound")).getSelectedIndex());
      type(app, "Beat Pattern", "3,5");
      app.choose("OK");
      main(app);
      assertEquals(4, m.readByte(5));
      assertEquals(3, m.readByte(8));
      assertEquals("3,5", m.getBeatPatternText()); // Setup still applies its pattern

      for (int volume = 80; volume <= 100; volume += 10) {
        key(app, KeyEvent.KEYCODE_6);
        final int v = volume;
        assertTrue(AppHarness.until(() -> m.readByte(6) == v, 10000));
      }
      key(app, KeyEvent.KEYCODE_6);
      see(app, "Volume already at 100%");
      app.choose("Choose Sound");
      see(app, "Choose Sound");
      radio(app, "Beat Sound", "Block Sequence");
      app.choose("OK");
      main(app);
      assertEquals(0, m.readByte(5));
    } finally {
      app.stop();
    }
    app = launch(false);
    try {
      Metronome m = app.engine();
      assertEquals(0, m.readByte(5));
      assertEquals(3, m.readByte(8));
      assertEquals("Block Sequence", track(m, "beatTrack").getPlayer().getName());
      assertEquals("Mix", track(m, "concertATrack").getPlayer().getName());
    } finally {
      app.stop();
    }
  }

  /** Settings written on pause and read back at the next start. */
  @Test
  public void settingsKept() throws Exception {
    AppHarness app = launch(true);
    try {
      Metronome m = app.engine();
      key(app, KeyEvent.KEYCODE_4); // volume down (not offered in Visual)
      assertTrue(AppHarness.until(() -> m.readByte(6) == 60, 10000));
      setup(app);
      radio(app, "Display Type", "Visual");
      type(app, "Tempo", "150");
      type(app, "Beat Pattern", "2,5");
      radio(app, "Beat Sound", "Celesta Sequence");
      radio(app, "Concert-A Sound", "Piano");
      radio(app, "Audio Boost", "8");
      type(app, "Sequence Length (Mins)", "4");
      app.choose("OK");
      main(app);
      key(app, KeyEvent.KEYCODE_4);
      track(m, "beatTrack").setLevel((byte) 84); // as one regulation step leaves it
    } finally {
      app.stop();
    }
    app = launch(false);
    try {
      Metronome m = app.engine();
      assertEquals(1, m.readByte(64));
      assertEquals(150, m.readLong(1));
      assertEquals(-10, m.readByte(0));
      assertEquals("2,5", m.getBeatPatternText());
      assertEquals(3, m.readByte(5));
      assertEquals(2, m.readByte(8));
      assertEquals(8, m.readByte(14));
      assertEquals(4, m.readByte(63));
      assertEquals(60, m.readByte(6));
      assertEquals(84, track(m, "beatTrack").getLevel());
    } finally {
      app.stop();
    }
  }

  /** Reset to defaults: both questions, the defaults back, Favourites deleted, a restart. */
  @Test
  public void resetToDefaults() throws Exception {
    AppHarness app = new AppHarness().licensed(1, 2);
    SqliteRecordStore favourites = SqliteRecordStore.openRecordStore(app.activity, "Favourites");
    favourites.addRecord(new byte[] {1}, 1);
    favourites.closeRecordStore();
    app.start();
    try {
      Metronome m = app.engine();
      main(app);
      setup(app);
      type(app, "Tempo", "200");
      radio(app, "Beat Sound", "Bongo Sequence");
      app.choose("OK");
      main(app);

      setup(app);
      app.choose("Reset to defaults");
      see(app, "Do you want to delete all Favourites?");
      app.choose("No");
      see(app, "Do you want to reset settings?");
      app.choose("No");
      main(app);
      assertEquals(200, m.readLong(1));
      assertEquals(2, m.readByte(5));
      favourites = SqliteRecordStore.openRecordStore(app.activity, "Favourites");
      assertEquals(1, favourites.getNumRecords());
      favourites.closeRecordStore();

      setup(app);
      app.choose("Reset to defaults");
      see(app, "Do you want to delete all Favourites?");
      app.choose("OK");
      see(app, "Do you want to reset settings?");
      Field display = LicenceManager.class.getDeclaredField("display");
      display.setAccessible(true);
      Object before = display.get(m);
      app.choose("OK");
      // A start (here the restart) opens the screens anew: a new controller.
      assertTrue(AppHarness.until(() -> get(display, m) != before, 10000));
      main(app);
      assertEquals(120, m.readLong(1));
      assertEquals(0, m.readByte(0));
      assertEquals(1, m.readByte(5)); // Agogo Sequence
      assertEquals(70, m.readByte(6));
      assertEquals(5, m.readByte(63));
      favourites = SqliteRecordStore.openRecordStore(app.activity, "Favourites");
      assertEquals(0, favourites.getNumRecords());
      favourites.closeRecordStore();
    } finally {
      app.stop();
    }
  }

  static PlaybackState track(Metronome m, String name) throws Exception {
    Field f = Metronome.class.getDeclaredField(name);
    f.setAccessible(true);
    return (PlaybackState) f.get(m);
  }

  /**
   * A key press on the main screen once it has been drawn (its key map is made when it paints),
   * delivered to the drawn view, which holds the focus (the window under Robolectric has none to
   * route it by).
   */
  static void key(AppHarness app, int code) {
    View view = find(app.activity.findViewById(android.R.id.content), RenderView.class);
    Screen screen = (Screen) app.activity.getCurrentScreen();
    AndroidGraphics g = new AndroidGraphics();
    g.setCanvas(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    synchronized (screen.lock) {
      screen.paint(g);
    }
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    AppHarness.idle();
  }

  /** Types each beat into the next "Beats" field, moving on as a user would. */
  static void beats(AppHarness app, String... values) {
    for (int i = 0; i < values.length; i++) {
      settle(app);
      EditText field = (EditText) items(app, "Beats").get(i).getContentView();
      field.requestFocus();
      field.setText(values[i]);
      settle(app);
      ((EditText) item(app, "Beat Pattern").getContentView()).requestFocus();
    }
    settle(app);
  }

  static View find(View v, Class<?> type) {
    if (type.isInstance(v)) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View hit = find(((ViewGroup) v).getChildAt(i), type);
        if (hit != null) {
          return hit;
        }
      }
    }
    return null;
  }

  /**
   * Lets the posted updates run and draws the screen once, as the device's next frame would (a
   * form rebuilds its rows when it draws).
   */
  static void settle(AppHarness app) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    View root = app.activity.findViewById(android.R.id.content);
    root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  static List<FormItem> items(AppHarness app, String label) {
    Form form = (Form) app.activity.getCurrentScreen();
    List<FormItem> found = new ArrayList<FormItem>();
    for (int i = 0; i < form.getItemCount(); i++) {
      if (label.equals(form.getItem(i).getLabel())) {
        found.add(form.getItem(i));
      }
    }
    return found;
  }

  /** Starts the app (licensed first, or on what the last start left) and waits for its main screen. */
  static AppHarness launch(boolean licence) throws Exception {
    AppHarness app = new AppHarness();
    if (licence) {
      app.licensed(1, 2);
    }
    app.start();
    try {
      main(app);
    } catch (Throwable e) {
      app.stop();
      throw e;
    }
    return app;
  }

  static void setup(AppHarness app) {
    app.choose("Setup");
    see(app, "Display Type");
  }

  static void see(AppHarness app, String text) {
    if (!app.waitText(text)) {
      fail("no " + text + " in\n" + app.text() + app.menu());
    }
  }

  /**
   * Waits for the main screen, and for the licence's daily status check (it runs at the first
   * start of the day and answers no command meanwhile) to have been made; on a timeout tells what
   * is shown and where the engine is.
   */
  static void main(AppHarness app) throws Exception {
    Field record = LicenceManager.class.getDeclaredField("recordData");
    record.setAccessible(true);
    Metronome m = app.engine();
    if (!AppHarness.until(() -> checkDay(record, m) != 0, 10000)
        || !app.waitMenu("Setup")
        || !AppHarness.until(
        () -> find(app.activity.findViewById(android.R.id.content), RenderView.class) != null, 10000)) {
      StringBuilder sb = new StringBuilder(app.text() + app.menu());
      for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
        sb.append('\n').append(e.getKey());
        for (StackTraceElement el : e.getValue()) {
          sb.append("\n   ").append(el);
        }
      }
      fail("no main screen:\n" + sb);
    }
  }

  static long checkDay(Field record, Metronome m) {
    byte[] data = (byte[]) get(record, m);
    return data == null ? 0 : LicenceManager.readLong(data, 36, 2);
  }

  static Object get(Field field, Object owner) {
    try {
      return field.get(owner);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static FormItem item(AppHarness app, String label) {
    Form form = (Form) app.activity.getCurrentScreen();
    for (int i = 0; i < form.getItemCount(); i++) {
      if (label.equals(form.getItem(i).getLabel())) {
        return form.getItem(i);
      }
    }
    throw new AssertionError("no item " + label + " in\n" + app.text());
  }

  static void type(AppHarness app, String label, String text) {
    EditText field = (EditText) item(app, label).getContentView();
    field.requestFocus();
    field.setText(text);
    AppHarness.idle();
  }

  static void radio(AppHarness app, String label, String text) {
    View v = AppHarness.find(item(app, label).getView(), text);
    assertNotNull(text, v);
    v.performClick();
    AppHarness.idle();
  }
}
