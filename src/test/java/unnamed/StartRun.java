package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command (mvn -B test -Dtest=StartRun). It starts the launcher
 * activity as Android would, with nothing stored and no input, lets the engine's threads work
 * until the first screens have been shown, prints each screen shown (title, texts, menu
 * commands) and stops the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

  @Test
  public void start() throws Exception {
    AppHarness app = new AppHarness();
    List<Component> shown = new ArrayList<Component>();
    app.start(screen -> {
      synchronized (shown) {
        shown.add(screen);
      }
    });
    AppHarness.until(() -> false, Long.getLong("start.seconds", 10) * 1000);
    List<Component> seen;
    synchronized (shown) {
      seen = new ArrayList<Component>(shown);
    }
    for (Component screen : seen) {
      System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
      System.out.print(AppHarness.texts(screen.getView()));
      System.out.println("--- menu: " + AppHarness.menu(app.activity, screen.getMenu()));
    }
    app.stop();
  }
}
