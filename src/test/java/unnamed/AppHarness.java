package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import uk.co.zenleza.android.common.metronome.Metronome;

/** Starts the launcher activity as Android would and reads or drives what it shows. */
final class AppHarness {

  final ActivityController<Metronome> controller;
  final Metronome activity;

  AppHarness() {
    closeLeftoverStores();
    // The shadow MediaPlayer plays nothing until it is told about the media.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    controller = Robolectric.buildActivity(Metronome.class);
    activity = controller.get();
  }

  /**
   * The record stores are cached for the whole JVM, and an earlier test's engine thread may reopen
   * one after its activity was destroyed (a Favourites list still waiting for a command reopens its
   * store on the next one). Each test starts as a new process would, with no store open.
   */
  private static void closeLeftoverStores() {
    try {
      java.lang.reflect.Field f = SqliteRecordStore.class.getDeclaredField("openStores");
      f.setAccessible(true);
      Map<?, ?> open = (Map<?, ?>) f.get(null);
      List<Object> stores;
      synchronized (open) {
        stores = new ArrayList<Object>(open.values());
      }
      for (Object store : stores) {
        while (open.containsValue(store)) {
          ((SqliteRecordStore) store).closeRecordStore();
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Writes the licence record that a server-issued key would leave (records 1 and 4 of
   * "MetronomeERS"): status and type as given, expiry a year from today.
   */
  AppHarness licensed(int status, int type) throws Exception {
    byte[] record = new byte[100];
    record[0] = 118;
    put(4, record, 1, 2);
    put(System.currentTimeMillis(), record, 3, 8);
    put(System.currentTimeMillis() / 86400000L + 365, record, 29, 2);
    record[15] = (byte) type;
    record[35] = (byte) status;
    record[39] = 1;
    byte[] data = new ObjectStreamer().serialize(new KeyedValue(0x5eed5eedL, record));
    SqliteRecordStore store = SqliteRecordStore.openRecordStore(activity, "MetronomeERS");
    store.addRecord(data, data.length);
    store.addRecord(null, 0);
    store.addRecord(null, 0);
    store.addRecord(data, data.length);
    store.closeRecordStore();
    return this;
  }

  /** Little-endian, as LicenceManager.writeLong (whose class can't load before the platform). */
  private static void put(long value, byte[] data, int offset, int count) {
    for (int i = 0; i < count; i++) {
      data[offset + i] = (byte) (value >>> (8 * i));
    }
  }

  /** The engine the activity built (FormActivity keeps it private, as the phone's app does). */
  unnamed.Metronome engine() {
    try {
      java.lang.reflect.Field f = FormActivity.class.getDeclaredField("engine");
      f.setAccessible(true);
      return (unnamed.Metronome) f.get(activity);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  AppHarness start() {
    controller.create().start().resume().visible();
    return this;
  }

  /**
   * As start(), with each screen that the activity makes current handed to onShow at once, on the
   * thread that shows it: so none is missed however briefly it is current. The engine's host is
   * wrapped before the engine thread starts.
   */
  AppHarness start(Consumer<Component> onShow) throws ReflectiveOperationException {
    controller.create();
    AppContext platform = engine().getHost();
    Component[] last = new Component[1];
    AppContext recorder = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(),
        new Class<?>[] {AppContext.class}, (proxy, method, args) -> {
          if (!method.getName().equals("show")) {
            try {
              return method.invoke(platform, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
          synchronized (last) {
            platform.show((Component) args[0]);
            Component screen = activity.getCurrentScreen();
            if (screen != null && screen != last[0]) {
              last[0] = screen;
              onShow.accept(screen);
            }
          }
          return null;
        });
    // The engine's host, which startApp's new ScreenController takes, and the first one's.
    Field host = ScreenController.class.getDeclaredField("host");
    host.setAccessible(true);
    host.set(ScreenController.getInstance(engine()), recorder);
    host = LicenceManager.class.getDeclaredField("host");
    host.setAccessible(true);
    host.set(engine(), recorder);
    controller.start().resume().visible();
    return this;
  }

  void stop() {
    controller.pause().stop().destroy();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the engine's threads and the main looper work until the condition holds. */
  static boolean until(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return false;
      }
    } while (System.currentTimeMillis() < end);
    return false;
  }

  boolean waitText(String text) {
    return until(() -> text().contains(text), 10000);
  }

  boolean waitMenu(String title) {
    return until(() -> menu().contains(title), 10000);
  }

  /** The title and every text on the current content view. */
  String text() {
    StringBuilder sb = new StringBuilder();
    sb.append(activity.getTitle()).append('\n');
    sb.append(texts(activity.findViewById(android.R.id.content)));
    return sb.toString();
  }

  static String texts(View root) {
    StringBuilder sb = new StringBuilder();
    if (root != null) {
      collect(root, sb);
    }
    return sb.toString();
  }

  private static void collect(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof TextView) {
      sb.append(((TextView) v).getText()).append('\n');
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        collect(g.getChildAt(i), sb);
      }
    }
  }

  private RoboMenu buildMenu() {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  /** The titles of the options menu the current screen offers. */
  List<String> menu() {
    return titles(buildMenu());
  }

  /** The titles of the menu a screen's commands make. */
  static List<String> menu(Metronome activity, MenuManager commands) {
    RoboMenu menu = new RoboMenu(activity);
    commands.onPrepareMenu(menu);
    return titles(menu);
  }

  private static List<String> titles(RoboMenu menu) {
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < menu.size(); i++) {
      titles.add(String.valueOf(menu.getItem(i).getTitle()));
    }
    return titles;
  }

  /** Chooses a command of the options menu, as a tap on it would. */
  void choose(String title) {
    RoboMenu menu = buildMenu();
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (title.equals(String.valueOf(item.getTitle()))) {
        activity.onOptionsItemSelected(item);
        idle();
        return;
      }
    }
    throw new AssertionError("no menu item " + title + " in " + menu());
  }

  /** Taps the first visible view showing this text. */
  void tap(String text) {
    View v = find(activity.findViewById(android.R.id.content), text);
    if (v == null) {
      throw new AssertionError("nothing shows " + text + " in\n" + text());
    }
    v.performClick();
    idle();
  }

  static View find(View v, String text) {
    if (v == null || v.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
      return v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View hit = find(g.getChildAt(i), text);
        if (hit != null) {
          return hit;
        }
      }
    }
    return null;
  }
}
