package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The Favourites jobs, each run from the start with a licence of type 2 (favourites allowed):
 * the user's input goes through the options menu, list rows and form fields.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

  private static final String LIST = "Favourite Settings";

  /** Starts the app licensed for favourites and opens the Favourites list. */
  private static AppHarness open() throws Exception {
    AppHarness app = new AppHarness().licensed(1, 2).start();
    choose(app, "Favourites");
    waitList(app);
    return app;
  }

  private static void waitList(AppHarness app) {
    assertTrue(app.text(), AppHarness.until(
        () -> LIST.equals(String.valueOf(app.activity.getTitle())) && app.menu().contains("New"),
        10000));
  }

  /** Chooses an options-menu command once the screen offering it is shown. */
  private static void choose(AppHarness app, String title) {
    assertTrue(title + " not in " + app.menu(), app.waitMenu(title));
    app.choose(title);
  }

  /** The menu changes at once, the title when the UI thread handles the screen's message. */
  private static void waitMainTitle(AppHarness app) {
    assertTrue(AppHarness.until(
        () -> "Metronome".equals(String.valueOf(app.activity.getTitle())), 10000));
  }

  /** Waits until the list shows these rows, top to bottom. */
  private static void waitRows(AppHarness app, String... expected) {
    AppHarness.until(() -> rows(app).equals(Arrays.asList(expected)), 10000);
    assertEquals(Arrays.asList(expected), rows(app));
  }

  /** The rows the list shows, top to bottom. */
  private static List<String> rows(AppHarness app) {
    List<String> lines = new ArrayList<String>(Arrays.asList(app.text().split("\n")));
    lines.remove(0);
    return lines;
  }

  /** The edit field under this label on the form shown. */
  private static EditText field(AppHarness app, String label) {
    assertTrue(app.waitText(label));
    ViewGroup item = (ViewGroup) AppHarness.find(app.activity.findViewById(android.R.id.content),
        label).getParent();
    for (int i = 0; i < item.getChildCount(); i++) {
      if (item.getChildAt(i) instanceof EditText) {
        return (EditText) item.getChildAt(i);
      }
    }
    throw new AssertionError("no field " + label);
  }

  /** Fills the form shown: name, tempo, pattern, volume and (if not null) the sound. */
  private static void fill(AppHarness app, String name, String tempo, String pattern,
      String volume, String sound) {
    field(app, "Settings Name").setText(name);
    field(app, "Tempo").setText(tempo);
    field(app, "Beat Pattern").setText(pattern);
    field(app, "Beat Volume").setText(volume);
    if (sound != null) {
      app.tap(sound);
    }
  }

  /** New, fill, OK: back on the list. */
  private static void add(AppHarness app, String name, String tempo, String pattern,
      String volume, String sound) {
    choose(app, "New");
    fill(app, name, tempo, pattern, volume, sound);
    choose(app, "OK");
    waitList(app);
  }

  /**
   * A finger on a list row (the touch lands on the row view that shows the text): the row's
   * favourite opens in the Edit form.
   */
  private static void edit(AppHarness app, String row) {
    View v = AppHarness.find(app.activity.findViewById(android.R.id.content), row);
    while (!v.hasOnClickListeners()) {
      v = (View) v.getParent();
    }
    v.performClick();
    assertTrue(AppHarness.until(() -> "Edit".equals(String.valueOf(app.activity.getTitle()))
        && app.menu().contains("Replace"), 10000));
  }

  /** The action bar's Home (Back) button. */
  private static void back(AppHarness app) {
    app.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    AppHarness.idle();
  }

  /** Tempo/pattern/volume/sound index (-1 visual) and whether the beat is playing. */
  private static String settings(Metronome m) {
    return m.readLong(1) + "/" + m.getBeatPatternText() + "/" + m.getVolume() + "/"
        + (m.isVisualMode() ? -1 : m.readByte(5)) + (m.isPlaying() ? " playing" : "");
  }

  /**
   * The favourites records as stored (read once the app has stopped): name|tempo|pattern|volume|
   * and the index of the checked sound choice (0 = None (Visual)).
   */
  private static List<String> stored(AppHarness app) throws Exception {
    SqliteRecordStore rs = SqliteRecordStore.openRecordStore(app.activity, "Favourites");
    List<String> out = new ArrayList<String>();
    try {
      for (int id = 1; id < rs.getNextRecordId(); id++) {
        byte[] b;
        try {
          b = rs.getRecord(id);
        } catch (Exception deleted) {
          continue;
        }
        if (b[0] != 127) {
          out.add(new String(b, 0, b.length - 1, StandardCharsets.UTF_8)
              + Integer.numberOfTrailingZeros(b[b.length - 1]));
        }
      }
    } finally {
      rs.closeRecordStore();
    }
    Collections.sort(out);
    return out;
  }

  @Test
  public void openListThenNewStoresFavouritesPrefilledFromCurrentSettings() throws Exception {
    AppHarness app = open();
    try {
      // Empty list: New (and Back), no Start yet.
      waitRows(app);
      assertFalse(app.menu().contains("Start"));
      choose(app, "New");
      // Pre-filled from the current settings: 120 bpm, pattern 0, volume 70.
      assertEquals("120", field(app, "Tempo").getText().toString());
      assertEquals("70", field(app, "Beat Volume").getText().toString());
      fill(app, "Waltz", "90", "3", "60", "Bongo Sequence");
      choose(app, "OK");
      waitList(app);
      // The harmless mistakes: no name (the row is named from the settings) and volume 150.
      add(app, "", "120", "4", "150", null);
      waitRows(app, "Waltz", "120 bpm - (4 beats) - 100%");
      assertTrue(app.menu().containsAll(Arrays.asList("Start", "New", "Edit", "Delete")));
      // Back: the main screen again.
      back(app);
      assertTrue(app.waitMenu("Favourites"));
      waitMainTitle(app);
    } finally {
      app.stop();
    }
    // Sound choice 2 (Agogo) is the current beat sound (index 1) the form was filled with.
    assertEquals(Arrays.asList("Waltz|90|3|60|3", "|120|4|100|2"), stored(app));
  }

  @Test
  public void editRenamesInPlaceAndRefreshSortsByName() throws Exception {
    AppHarness app = open();
    try {
      add(app, "Waltz", "90", "3", "60", "Bongo Sequence");
      add(app, "March", "120", "4", "80", null);
      waitRows(app, "Waltz", "March");
      choose(app, "Refresh");
      waitRows(app, "March", "Waltz");
      assertFalse(app.menu().contains("Refresh"));
      edit(app, "Waltz");
      assertEquals("90", field(app, "Tempo").getText().toString());
      fill(app, "Adagio", "70", "3", "60", null);
      choose(app, "OK");
      waitRows(app, "March", "Adagio");
      choose(app, "Refresh");
      waitRows(app, "Adagio", "March");
    } finally {
      app.stop();
    }
    assertEquals(Arrays.asList("Adagio|70|3|60|3", "March|120|4|80|2"), stored(app));
  }

  @Test
  public void startFromListOrFormAppliesTheFavouriteAndPlays() throws Exception {
    AppHarness app = open();
    try {
      Metronome m = app.engine();
      add(app, "Waltz", "90", "3", "60", "Bongo Sequence");
      add(app, "", "150", "3+2", "40", "None (Visual)");
      waitRows(app, "Waltz", "150 bpm - (3+2 ) - Visual");
      // From the list: the selected row (the one just added).
      choose(app, "Start");
      assertTrue(app.waitMenu("Stop"));
      waitMainTitle(app);
      assertEquals("150/3+2/40/-1 playing", settings(m));
      choose(app, "Stop");
      choose(app, "Favourites");
      waitList(app);
      // From the form: the edited fields are saved, then applied.
      edit(app, "Waltz");
      field(app, "Beat Volume").setText("50");
      choose(app, "Start");
      assertTrue(app.waitMenu("Stop"));
      assertEquals("90/3/50/2 playing", settings(m));
    } finally {
      app.stop();
    }
    assertEquals(Arrays.asList("Waltz|90|3|50|3", "|150|3+2|40|0"), stored(app));
  }

  @Test
  public void replaceTakesTheCurrentSettings() throws Exception {
    AppHarness app = open();
    try {
      add(app, "March", "120", "4", "80", "Block Sequence");
      add(app, "Waltz", "90", "3", "60", "Bongo Sequence");
      choose(app, "Start");
      assertTrue(app.waitMenu("Stop"));
      choose(app, "Stop");
      choose(app, "Favourites");
      waitList(app);
      edit(app, "March");
      choose(app, "Replace");
      assertTrue(AppHarness.until(() -> field(app, "Tempo").getText().toString().equals("90"), 5000));
      assertEquals("60", field(app, "Beat Volume").getText().toString());
      choose(app, "OK");
      waitList(app);
    } finally {
      app.stop();
    }
    assertEquals(Arrays.asList("March|90|3|60|3", "Waltz|90|3|60|3"), stored(app));
  }

  @Test
  public void copyThenPastePutsTheCopyAfterTheSelectedRow() throws Exception {
    AppHarness app = open();
    try {
      add(app, "March", "120", "4", "80", null);
      add(app, "Adagio", "70", "3", "60", null);
      choose(app, "Refresh");
      waitRows(app, "Adagio", "March");
      assertFalse(app.menu().contains("Paste"));
      edit(app, "Adagio");
      choose(app, "Copy");
      waitList(app);
      choose(app, "Paste");
      waitRows(app, "Adagio", "Adagio", "March");
    } finally {
      app.stop();
    }
    assertEquals(Arrays.asList("Adagio|70|3|60|2", "Adagio|70|3|60|2", "March|120|4|80|2"),
        stored(app));
  }

  @Test
  public void deleteThenDeleteAll() throws Exception {
    AppHarness app = open();
    try {
      add(app, "Waltz", "90", "3", "60", null);
      add(app, "March", "120", "4", "80", null);
      add(app, "Adagio", "70", "3", "60", null);
      edit(app, "March");
      choose(app, "Cancel");
      waitList(app);
      choose(app, "Delete");
      choose(app, "Delete Now");
      waitRows(app, "Waltz", "Adagio");
      choose(app, "Delete ALL");
      choose(app, "Delete ALL Now");
      assertTrue(AppHarness.until(() -> rows(app).isEmpty() && !app.menu().contains("Start"), 10000));
    } finally {
      app.stop();
    }
    assertEquals(Arrays.asList(), stored(app));
  }

  @Test
  public void favouritesSurviveARestart() throws Exception {
    AppHarness app = open();
    try {
      add(app, "Waltz", "90", "3", "60", "Bongo Sequence");
      add(app, "March", "120", "4", "80", null);
    } finally {
      app.stop();
    }
    AppHarness again = new AppHarness().start();
    try {
      choose(again, "Favourites");
      waitRows(again, "March", "Waltz");
    } finally {
      again.stop();
    }
    assertEquals(Arrays.asList("March|120|4|80|2", "Waltz|90|3|60|3"), stored(again));
  }

  /** The keys an enumeration gives, as their record texts. */
  private static List<String> texts(RecordFile rs, Enumeration e) {
    List<String> out = new ArrayList<String>();
    while (e.hasMoreElements()) {
      out.add(new String(rs.getRecord((IntKey) e.nextElement()), StandardCharsets.UTF_8));
    }
    return out;
  }

  /** The host of an app created but not started. */
  private static AppContext host() {
    AppHarness app = new AppHarness();
    app.controller.create();
    return app.engine().getHost();
  }

  @Test
  public void storeIdsAreNotGivenTwiceAndEachOpenerKeepsTheStoreOpen() throws Exception {
    FormActivity activity = new AppHarness().activity;
    SqliteRecordStore rs = SqliteRecordStore.openRecordStore(activity, "Favourites");
    try {
      rs.addRecord(new byte[] {1}, 1);
      int last = rs.addRecord(new byte[] {2}, 1);
      rs.deleteRecord(last);
      assertEquals(last + 1, rs.getNextRecordId());
      SqliteRecordStore.openRecordStore(activity, "Favourites").closeRecordStore();
      assertEquals(last + 1, rs.addRecord(new byte[] {3}, 1));
      // A full disk is a store error (here the database may not grow past its pages).
      Field f = SqliteRecordStore.class.getDeclaredField("database");
      f.setAccessible(true);
      SQLiteDatabase db = (SQLiteDatabase) f.get(rs);
      db.beginTransaction();
      try {
        DatabaseUtils.longForQuery(db, "PRAGMA max_page_count = 1", null);
        rs.addRecord(new byte[60000], 60000);
        throw new AssertionError("added to a full store");
      } catch (Exception e) {
        assertTrue(e.toString(), e instanceof RecordStoreException);
      } finally {
        DatabaseUtils.longForQuery(db, "PRAGMA max_page_count = 1073741823", null);
        db.endTransaction();
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  @Test
  public void headerMetadataGrowsAndTheFilterHoldsInRecordIdOrder() throws Exception {
    RecordFile rs = new RecordFile(host(), "Favourites");
    rs.open(null);
    String text = String.join("", Collections.nCopies(30, "0123456789"));
    rs.getMetadata().store("filter", text);
    for (String name : new String[] {"Waltz", "March", "Walk"}) {
      rs.addRecord(name.getBytes(StandardCharsets.UTF_8));
    }
    rs.close();
    rs.open(null);
    try {
      assertEquals(text, rs.getMetadata().lookup("filter"));
      assertEquals(Arrays.asList("Waltz", "Walk"),
          texts(rs, rs.enumerate(new RecordFilter("wal"), new ZeroComparator())));
    } finally {
      rs.close();
    }
  }

  /**
   * A store whose header packs 4 records to a block: records are added, grown past their block
   * (the rest goes to a chained block), read back after reopening and filtered. No constructor
   * gives this store its host and name, so they are set as open() would find them.
   */
  @Test
  public void packedStoreChainsARecordLongerThanItsBlock() throws Exception {
    AppContext host = host();
    byte[] header = new byte[200];
    System.arraycopy(new byte[] {127, 114, 115, 109, 6, 1, 4}, 0, header, 0, 7);
    RecordStore raw = host.openRecordStore("Favourites");
    raw.addRecord(header, header.length);
    raw.closeRecordStore();
    CompressedRecordFile crf = new CompressedRecordFile();
    for (Object[] field : new Object[][] {{"manager", host}, {"name", "Favourites"}}) {
      Field f = RecordFile.class.getDeclaredField((String) field[0]);
      f.setAccessible(true);
      f.set(crf, field[1]);
    }
    crf.open(null);
    byte[] big = new byte[300];
    Arrays.fill(big, (byte) 'x');
    crf.addRecord("Waltz".getBytes(StandardCharsets.UTF_8));
    IntKey march = crf.addRecord("March".getBytes(StandardCharsets.UTF_8));
    crf.updateRecord(march, big);
    crf.close();
    crf.open(null);
    try {
      assertArrayEquals(big, crf.getRecord(march));
      assertEquals(Arrays.asList("Waltz"),
          texts(crf, crf.enumerate(new RecordFilter("waltz"), new ZeroComparator())));
    } finally {
      crf.close();
    }
  }

  @Test
  public void choicesSixAndSevenCheckedKeepTheFieldsAfterThem() {
    host(); // form items need the platform
    ChoicePanel choices = new ChoicePanel("Sounds", 2);
    for (int i = 0; i < 8; i++) {
      choices.addChoice("Sound " + i, null);
    }
    choices.setCheckedAll(new boolean[] {false, false, false, false, false, false, true, true});
    FormItem[] fields = {choices, new TextItem("Name", "Waltz")};
    byte[] data = RecordCodec.serialize(fields);
    assertEquals("Waltz", new String((byte[]) new RecordCodec(fields).readValue(data, 1),
        StandardCharsets.UTF_8));
  }
}
