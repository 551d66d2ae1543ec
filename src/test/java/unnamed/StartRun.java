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
    Thread watcher = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted()) {
        Component screen = app.activity.getCurrentScreen();
        synchronized (shown) {
          if (screen != null && (shown.isEmpty() || shown.get(shown.size() - 1) != screen)) {
            shown.add(screen);
          }
        }
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          return;
        }
      }
    });
    watcher.start();
    app.start();
    AppHarness.until(() -> false, Long.getLong("start.seconds", 10) * 1000);
    watcher.interrupt();
    watcher.join();
    for (Component screen : shown) {
      System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
      System.out.print(AppHarness.texts(screen.getView()));
      System.out.println("--- menu: " + AppHarness.menu(app.activity, screen.getMenu()));
    }
    app.stop();
  }
}
