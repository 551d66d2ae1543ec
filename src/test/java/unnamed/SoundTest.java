package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * The beat and sound jobs, run from the start with the app licensed. The MIDI file each
 * MediaPlayer plays is read from the cache file BasicPlayer writes just before it makes the player.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

  private AppHarness app;
  /** Each MediaPlayer made, with the file it was made for. */
  private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
  private final List<byte[]> files = new ArrayList<byte[]>();
  private final Set<String> seen = new HashSet<String>();

  @Before
  public void setUp() throws Exception {
    app = new AppHarness();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      byte[] midi = null;
      File[] all = app.activity.getCacheDir().listFiles();
      for (File f : all == null ? new File[0] : all) {
        if (f.getName().startsWith("isl") && seen.add(f.getName())) {
          try {
            midi = Files.readAllBytes(f.toPath());
          } catch (Exception e) {
            throw new AssertionError(e);
          }
        }
      }
      synchronized (players) {
        players.add(player);
        files.add(midi);
      }
    });
  }

  @After
  public void tearDown() {
    app.stop();
  }

  private AppHarness startLicensed() throws Exception {
    app.licensed(1, 2).start();
    assertTrue(app.text(), app.waitMenu("Start"));
    // (The engine's first pass ends the demo state it starts in; a demo bar of width -3 would
    // throw in Robolectric's canvas.)
    assertTrue(AppHarness.until(() -> !app.engine().isDemoRunning(), 10000));
    paint();
    return app;
  }

  /** Paints the drawn main screen onto a bitmap, as its surface would; keys need its layout. */
  private Bitmap paint() {
    MetronomeScreen screen = (MetronomeScreen) app.activity.getCurrentScreen();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    AndroidGraphics g = new AndroidGraphics();
    g.setCanvas(new Canvas(bitmap));
    synchronized (screen.lock) {
      screen.paint(g);
    }
    return bitmap;
  }

  /**
   * Presses and releases a key on the activity, as the keypad would. The drawn screen takes the
   * focus first, as a touch on it gives it (it does not always keep the focus across screens).
   */
  private void key(int code) {
    ((MetronomeScreen) app.activity.getCurrentScreen()).getView().requestFocus();
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    AppHarness.idle();
  }

  private MediaPlayer last() {
    synchronized (players) {
      return players.isEmpty() ? null : players.get(players.size() - 1);
    }
  }

  private byte[] lastFile() {
    synchronized (players) {
      return files.get(files.size() - 1);
    }
  }

  private boolean started(MediaPlayer p) {
    return p != null && shadowOf(p).getState() == State.STARTED;
  }

  /** Waits for a newly made player (after the given count) to be started and returns it. */
  private MediaPlayer waitStarted(int after) {
    assertTrue("no player started", AppHarness.until(() -> {
      synchronized (players) {
        return players.size() > after && started(last());
      }
    }, 10000));
    return last();
  }

  /** Note-ons of a format 0 file: {absolute tick, channel, key}; a last row {end tick, -1, -1}. */
  static List<int[]> noteOns(byte[] midi, int[] programs) {
    assertEquals("MThd", new String(midi, 0, 4));
    assertEquals(240, (midi[12] & 0xff) << 8 | midi[13] & 0xff);
    List<int[]> notes = new ArrayList<int[]>();
    int i = 22;
    int tick = 0;
    while (i < midi.length) {
      int delta = 0;
      int b;
      do {
        b = midi[i++] & 0xff;
        delta = delta << 7 | b & 0x7f;
      } while ((b & 0x80) != 0);
      tick += delta;
      int status = midi[i++] & 0xff;
      if (status == 0xff) {
        notes.add(new int[] { tick, -1, -1 });
        break;
      } else if ((status & 0xf0) == 0xc0) {
        programs[status & 0x0f] = midi[i++];
      } else {
        int k = midi[i++];
        int v = midi[i++];
        if ((status & 0xf0) == 0x90 && v > 0) {
          notes.add(new int[] { tick, status & 0x0f, k });
        }
      }
    }
    return notes;
  }

  /** Chooses an options menu command once the menu offers it. */
  private void choose(String title) {
    assertTrue(app.menu().toString(), app.waitMenu(title));
    app.choose(title);
  }

  /** Presses a key and waits until the engine shows its effect. */
  private void key(int code, BooleanSupplier effect) {
    key(code);
    assertTrue("no effect of key " + code, AppHarness.until(effect, 10000));
  }

  private void beats(int perBar) {
    while (app.engine().readByte(0) != perBar) {
      int before = app.engine().readByte(0);
      key(perBar > before ? KeyEvent.KEYCODE_9 : KeyEvent.KEYCODE_7, () -> app.engine().readByte(0) != before);
    }
  }

  private int players() {
    synchronized (players) {
      return players.size();
    }
  }

  /** The keys struck at each tick of the file, one bar of the given length after the first. */
  private static void assertBeats(List<int[]> notes, int ticks, int[] keys) {
    for (int i = 0; i < keys.length * 2; i++) {
      assertEquals("tick of note " + i, i * ticks, notes.get(i)[0]);
      assertEquals("key of note " + i, keys[i % keys.length], notes.get(i)[2]);
    }
  }

  @Test
  public void startAndStopPlayBeatsAtTheTempoAccentedPerBar() throws Exception {
    startLicensed();
    beats(3);
    choose("Start");
    MediaPlayer p = waitStarted(0);
    int[] programs = new int[16];
    List<int[]> notes = noteOns(lastFile(), programs);
    // 120 bpm is 240 ticks a beat; Agogo accents with key 60, other beats are 53; 5 minutes.
    assertEquals(113, programs[0]);
    assertBeats(notes, 240, new int[] { 60, 53, 53 });
    assertEquals(600 + 1, notes.size());
    assertEquals(600 * 240, notes.get(600)[0]);
    assertFalse(p.isLooping());
    choose("Stop");
    assertTrue(AppHarness.until(() -> !started(p), 5000));
    assertTrue(app.waitMenu("Start"));

    beats(4);
    int count = players();
    choose("Start");
    MediaPlayer again = waitStarted(count);
    assertBeats(noteOns(lastFile(), programs), 240, new int[] { 60, 53, 53, 53 });
    // A player error stops the beat.
    shadowOf(again).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertTrue(app.menu().toString(), app.waitMenu("Start"));
  }

  @Test
  public void tempoKeysRebuildTheSequenceWhilePlaying() throws Exception {
    startLicensed();
    choose("Start");
    waitStarted(0);
    int count = players();
    key(KeyEvent.KEYCODE_3, () -> app.engine().readLong(1) == 121);
    MediaPlayer p = waitStarted(count);
    // 28800 / 121 = 238.0 ticks a beat
    assertBeats(noteOns(lastFile(), new int[16]), 238, new int[] { 53 });
    // Audio focus reaches the rebuilt player: a call pauses it, and it goes on after.
    AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(State.PAUSED, shadowOf(p).getState());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(started(p));
    count = players();
    key(KeyEvent.KEYCODE_1, () -> app.engine().readLong(1) == 120);
    key(KeyEvent.KEYCODE_1, () -> app.engine().readLong(1) == 119);
    waitStarted(count);
    assertFalse(started(p));
    // 28800 / 119 = 242.0
    assertBeats(noteOns(lastFile(), new int[16]), 242, new int[] { 53 });

    // Steps of 30 and 2 snap to the tempo table in their direction; 20 and 840 are the ends.
    choose("Stop");
    Metronome m = app.engine();
    int[][] steps = { { 3, 152 }, { -3, 120 }, { 2, 126 }, { -2, 120 } };
    for (int[] step : steps) {
      m.stepTempo(step[0]);
      assertEquals(step[1], m.readLong(1));
    }
    for (int i = 0; i < 30; i++) {
      m.stepTempo(3);
    }
    m.stepTempo(1);
    assertEquals(840, m.readLong(1));
    for (int i = 0; i < 40; i++) {
      m.stepTempo(-3);
    }
    m.stepTempo(-1);
    assertEquals(20, m.readLong(1));

    // Beat lengths are FixedDecimals: signed sums and differences, and a product past nine places
    // (0.00003 * 0.00005 = 0.0000000015) rounded to nine.
    assertEquals("0", new FixedDecimal(-1).add(new FixedDecimal(1)).toString());
    assertEquals("-2", new FixedDecimal(-1).add(new FixedDecimal(-1)).toString());
    assertEquals(-2, new FixedDecimal(-1).subtract(new FixedDecimal(1)));
    FixedDecimal product = new FixedDecimal(3).divide(new FixedDecimal(100000));
    product.multiply(new FixedDecimal(5).divide(new FixedDecimal(100000)));
    assertEquals("0.000000002", product.normalize().toString());
  }

  @Test
  public void namedTupletAndAdditivePatternsGiveTheirSubdivisionsAndAccents() throws Exception {
    startLicensed();
    // Key 7 below 0 steps through the named patterns: -1 is "2,3", -4 is "3+2+2".
    beats(-1);
    choose("Start");
    waitStarted(0);
    List<int[]> notes = noteOns(lastFile(), new int[16]);
    // 2,3 at 120 bpm: a bar of 2 beats (480 ticks) in 6 steps of 80; the 2 on steps 0 and 3 (key
    // 53), the 3 on steps 0, 2 and 4 (key 60).
    int[][] bar = { { 0, 53 }, { 0, 60 }, { 160, 60 }, { 240, 53 }, { 320, 60 } };
    for (int i = 0; i < 10; i++) {
      assertEquals(bar[i % 5][0] + i / 5 * 480, notes.get(i)[0]);
      assertEquals(bar[i % 5][1], notes.get(i)[2]);
    }
    assertEquals(300 * 480, notes.get(notes.size() - 1)[0]);

    int count = players();
    beats(-4);
    waitStarted(count);
    // 3+2+2: a beat every 240 ticks, each group begins with the accent
    notes = noteOns(lastFile(), new int[16]);
    assertBeats(notes, 240, new int[] { 60, 53, 53, 60, 53, 60, 53 });
    assertEquals(602 * 240, notes.get(notes.size() - 1)[0]);
    // The '+' groups have their steps and tick too: 3+2 is 6 steps of 500 * 3 / 6 ms at 120 bpm.
    BeatPattern groups = new BeatPattern("3+2");
    assertEquals(6, groups.getPeriod());
    assertArrayEquals(new int[] { 2, 3 }, groups.getCycle());
    assertEquals("250", groups.getDuration(120).toString());
  }

  @Test
  public void volumeKeysSetThePlayerVolumeAndAt100OfferAudioBoost() throws Exception {
    startLicensed();
    choose("Start");
    MediaPlayer p = waitStarted(0);
    // Beat Volume 70 is the table's 0.51
    assertEquals(0.51f, shadowOf(p).getLeftVolume(), 0.001f);
    key(KeyEvent.KEYCODE_4, () -> shadowOf(p).getLeftVolume() == 0.41f);
    for (int v = 70; v <= 100; v += 10) {
      int level = v;
      key(KeyEvent.KEYCODE_6, () -> app.engine().readByte(6) == level);
    }
    // The engine stores the level before it sets the player's volume
    AppHarness.until(() -> shadowOf(p).getRightVolume() == 1.0f, 10000);
    assertEquals(1.0f, shadowOf(p).getRightVolume(), 0.001f);
    key(KeyEvent.KEYCODE_6);
    assertTrue(app.text(), app.waitText("Volume already at 100%"));
    assertEquals(Arrays.asList("Cancel", "Audio Boost", "Choose Sound", "Help"), app.menu());
    choose("Audio Boost");
    assertTrue(app.text(), app.waitText("Beat Volume"));
    int count = players();
    AppHarness.find(item("Audio Boost"), "8").performClick();
    choose("OK");
    waitStarted(count);
    // Boost 8: each beat on channels 0 to 8
    List<int[]> notes = noteOns(lastFile(), new int[16]);
    for (int i = 0; i < 9; i++) {
      assertEquals(0, notes.get(i)[0]);
      assertEquals(i, notes.get(i)[1]);
    }
    assertEquals(240, notes.get(9)[0]);
    assertEquals(1.0f, shadowOf(last()).getLeftVolume(), 0.001f);
  }

  /** The view of the form item with this label. */
  private View item(String label) {
    View labelView = AppHarness.find(app.activity.findViewById(android.R.id.content), label);
    assertTrue(app.text(), labelView != null);
    return (View) labelView.getParent();
  }

  /** Types a value into the form's text field with this label. */
  private void field(String label, String value) {
    ViewGroup item = (ViewGroup) item(label);
    for (int i = 0; i < item.getChildCount(); i++) {
      if (item.getChildAt(i) instanceof EditText) {
        ((EditText) item.getChildAt(i)).setText(value);
        return;
      }
    }
    throw new AssertionError("no field " + label);
  }

  @Test
  public void audioBoostAndSequenceLengthSetChannelsLengthAndLooping() throws Exception {
    startLicensed();
    openSetup();
    field("Sequence Length (Mins)", "0");
    AppHarness.find(item("Audio Boost"), "Max").performClick();
    choose("OK");
    MediaPlayer p = waitStarted(0);
    // Max boost copies each beat onto every channel but 9 (percussion); length 0 is automatic:
    // 300 s / 14, at least 60 s, so 120 beats; and it loops.
    List<int[]> notes = noteOns(lastFile(), new int[16]);
    int[] channels = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15 };
    for (int i = 0; i < 15; i++) {
      assertEquals(channels[i], notes.get(i)[1]);
      assertEquals(channels[i], notes.get(15 + i)[1]);
    }
    assertEquals(240, notes.get(15)[0]);
    assertEquals(120 * 15 + 1, notes.size());
    assertEquals(120 * 240, notes.get(120 * 15)[0]);
    assertTrue(p.isLooping());

    int count = players();
    openSetup();
    field("Sequence Length (Mins)", "2");
    AppHarness.find(item("Beat Sound"), "Bongo Sequence").performClick();
    // A new sound restarts the beat.
    choose("OK");
    MediaPlayer once = waitStarted(count);
    int[] programs = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    notes = noteOns(lastFile(), programs);
    // Bongo is percussion (channel 9, key 61): no program and no copies.
    assertBeats(notes, 240, new int[] { 61 });
    assertEquals(9, notes.get(1)[1]);
    assertEquals(-1, Arrays.stream(programs).max().getAsInt());
    assertEquals(240 + 1, notes.size());
    assertEquals(240 * 240, notes.get(240)[0]);
    assertFalse(once.isLooping());
    // At the end of the file the beat stops.
    shadowOf(once).invokeCompletionListener();
    assertTrue(app.menu().toString(), app.waitMenu("Start"));
  }

  @Test
  public void concertALoopsTheA4OfTheChosenSoundAtItsVolume() throws Exception {
    startLicensed();
    choose("Conc-A");
    MediaPlayer p = waitStarted(0);
    int[] programs = new int[16];
    List<int[]> notes = noteOns(lastFile(), programs);
    // Clear: A4 (key 69) on program 74 for 10 s (4800 ticks), looped, at Concert-A Volume 70
    assertEquals(74, programs[0]);
    assertArrayEquals(new int[] { 0, 0, 69 }, notes.get(0));
    assertEquals(4800, notes.get(1)[0]);
    assertTrue(p.isLooping());
    assertEquals(0.51f, shadowOf(p).getLeftVolume(), 0.001f);
    key(KeyEvent.KEYCODE_6, () -> shadowOf(p).getLeftVolume() == 0.64f);
    assertEquals(80, app.engine().readByte(9));
    assertEquals(70, app.engine().readByte(6));
    choose("Stop");
    assertTrue(AppHarness.until(() -> !started(p), 5000));

    openSetup();
    AppHarness.find(item("Concert-A Sound"), "Mix").performClick();
    choose("OK");
    assertTrue(app.waitMenu("Stop"));
    choose("Stop");
    int count = players();
    choose("Conc-A");
    MediaPlayer mix = waitStarted(count);
    programs = new int[16];
    notes = noteOns(lastFile(), programs);
    // Mix: A4 on channels 0 to 7, programs 74 and 0 in turn
    for (int c = 0; c < 8; c++) {
      assertArrayEquals(new int[] { 0, c, 69 }, notes.get(c));
      assertEquals(c % 2 == 0 ? 74 : 0, programs[c]);
    }
    assertEquals(4800, notes.get(8)[0]);
    assertTrue(mix.isLooping());
    assertEquals(0.64f, shadowOf(mix).getLeftVolume(), 0.001f);
  }

  /** The colour inside the drawn beat box. */
  private int boxColour() {
    return paint().getPixel(20, 20) & 0xffffff;
  }

  @Test
  public void visualModeFlashesEachBeatSilentlyAndAudioBringsTheSoundBack() throws Exception {
    startLicensed();
    // 40 bpm: under Robolectric each flash waits up to 1 s for a frame the surface never draws.
    setupTempo("40");
    assertTrue(app.waitMenu("Start"));
    choose("Start");
    MediaPlayer p = waitStarted(0);
    choose("Visual");
    assertTrue(AppHarness.until(() -> !started(p), 5000));
    // One box, white on even beats and dark blue (0x000066) on odd ones, changing as beats pass.
    Set<Integer> seen = new HashSet<Integer>();
    assertTrue(seen.toString(), AppHarness.until(() -> {
      int beat = app.engine().getBeatCounter();
      int colour = boxColour();
      // (Until the first visual beat the box says "Displaying Beats".)
      if (beat == app.engine().getBeatCounter() && beat > 0 && !app.engine().isSettingsChanged()
          && !app.engine().wasTempoJustSet()) {
        assertEquals("beat " + beat, beat % 2 == 0 ? 0xffffff : 0x000066, colour);
        seen.add(colour);
      }
      return seen.size() == 2;
    }, 10000));
    assertFalse(started(last()));

    // A tuplet pattern is animated: a light cursor moves over the bar.
    beats(-1);
    Set<Integer> cursor = new HashSet<Integer>();
    assertTrue(cursor.toString(), AppHarness.until(() -> {
      Bitmap b = paint();
      for (int x = 0; x < b.getWidth(); x++) {
        if ((b.getPixel(x, b.getHeight() / 4) & 0xffffff) == 0xcccccc) {
          cursor.add(x);
          break;
        }
      }
      return cursor.size() >= 2;
    }, 10000));
    assertFalse(started(last()));

    int count = players();
    choose("Audio");
    waitStarted(count);
  }

  /** Taps a tap-tempo key, this many ms after the last tap; returns the time of the tap. */
  private long tap(int key, long interval) throws InterruptedException {
    Thread.sleep(interval);
    long time = System.currentTimeMillis();
    key(key);
    return time;
  }

  @Test
  public void tapTempoSetsTheTappedTempoAndStartsAgainAfterAPause() throws Exception {
    startLicensed();
    choose("Start");
    waitStarted(0);
    // The third tap gives the tempo of the last interval, the fourth of the average of two.
    tap(KeyEvent.KEYCODE_0, 0);
    long second = tap(KeyEvent.KEYCODE_0, 400);
    tap(KeyEvent.KEYCODE_0, 400);
    long fourth = tap(KeyEvent.KEYCODE_0, 400);
    long tempo = app.engine().readLong(1);
    assertEquals(120000.0 / (fourth - second), tempo, 2);
    assertEquals(150, tempo, 20);
    // After 2 s without a tap the beat goes on at the tapped tempo.
    int count = players();
    waitStarted(count);
    assertBeats(noteOns(lastFile(), new int[16]), Math.round(28800f / tempo), new int[] { 53 });
    assertEquals(0, app.engine().getMeasuredTempo());
    // After the pause tapping starts again.
    tap(KeyEvent.KEYCODE_STAR, 0);
    assertEquals(-1, app.engine().getMeasuredTempo());
    long first = tap(KeyEvent.KEYCODE_STAR, 750);
    long third = tap(KeyEvent.KEYCODE_POUND, 750);
    tempo = app.engine().readLong(1);
    assertEquals(60000.0 / (third - first), tempo, 2);
    assertEquals(80, tempo, 10);
  }

  private void openSetup() {
    choose("Setup");
    assertTrue(app.text(), app.waitText("Sequence Length (Mins)"));
  }

  /** Enters a tempo in the Setup form. */
  private void setupTempo(String tempo) {
    openSetup();
    field("Tempo", tempo);
    choose("OK");
  }

  @Test
  public void trialLimitsRoundTheTempoTo60sAndAllowFewPatterns() throws Exception {
    // Unlicensed, not expired: as an uninstalled licence leaves the record
    app.licensed(0, 0).start();
    assertTrue(app.text(), app.waitText("not yet licenced"));
    choose("OK");
    assertTrue(app.text(), app.waitText("A short demonstration will now play"));
    choose("OK");
    // (Stopped in its first second, the demo would leave its first preset in place.)
    assertTrue(AppHarness.until(() -> app.engine().demoStartTime != 0
        && System.currentTimeMillis() - app.engine().demoStartTime > 1500, 10000));
    choose("Stop Demo");
    assertTrue(app.text() + app.menu(), app.waitMenu("Setup"));
    assertTrue(AppHarness.until(() -> !app.engine().isDemoRunning(), 10000));
    paint();
    // Tempi round to a multiple of 60; 20 to 29 round to 0, which means 60.
    String[][] tempi = { { "100", "120" }, { "25", "60" } };
    for (String[] tempo : tempi) {
      setupTempo(tempo[0]);
      assertTrue(app.text(), app.waitText("Tempo " + tempo[0] + " is not allowed"));
      assertTrue(app.text(), app.text().contains("Nearest available is " + tempo[1]));
      choose("OK");
      assertTrue(app.waitMenu("Setup"));
      assertEquals(Long.parseLong(tempo[1]), app.engine().readLong(1));
    }
    // The message comes once.
    assertFalse(AppHarness.until(() -> app.text().contains("is not allowed"), 2500));

    // Named patterns: 2,3 and 3,4 are allowed, 3+4 becomes 2,3.
    beats(-2);
    assertFalse(AppHarness.until(() -> app.text().contains("is not allowed"), 2500));
    beats(-3);
    assertTrue(app.text(), app.waitText("Beat pattern 3+4 is not allowed"));
    choose("OK");
    assertEquals("2,3", app.engine().getBeatPatternText());
  }
}
