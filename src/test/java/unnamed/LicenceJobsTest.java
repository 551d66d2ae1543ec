/*
 * Robolectric tests that launch the Metronome app as a fresh install or a licensed one and drive
 * its first screens: the demo offer, the Licence Menu, About and Help, Engineer Mode, trial and
 * licence key requests, Setup, and saving records between runs. Each test builds an AppHarness,
 * brings it to a known screen with toLicenceMenu or startLicensed, then chooses menu commands,
 * picks list rows and types into fields, polling with AppHarness.until because screens change on
 * the engine's threads. The static server and the http proxy system properties are shared by every
 * test in the class. The RegistrationStandIn request counter is read before an action and compared
 * after it to count the requests sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the first screens and the licence jobs, each run from the start. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

  /**
   * Started once for the class; its port is read back into the proxy properties and restored after
   * the silent-server test.
   */
  private static HttpServer server;

  /** Every request of these tests goes to the registration stand-in, which refuses it. */
  @BeforeClass
  public static void standIn() throws Exception {
    // Port 0 lets the system choose a free port, so the real one must be read from getAddress().
    server = RegistrationStandIn.start(0);
    // The standard Java http proxy properties send the JDK's plain-http URL connections made in
    // this JVM to the local server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @AfterClass
  public static void noStandIn() {
    // Cleared so later test classes in the same JVM connect directly again; stop(0) closes the
    // server without waiting for exchanges.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  @Test
  public void freshInstallShowsTheMainScreenTheDemoOfferThenTheLicenceMenu() throws Exception {
    AppHarness app = new AppHarness();
    List<String> shown = new ArrayList<String>();
    try {
      app.start(screen -> {
        synchronized (shown) {
          // Runs on whatever thread shows the screen while the test thread reads the list, hence
          // the lock. A null title concatenates to "null", which the first expected entry
          // reproduces with null + " []".
          shown.add(screen.getTitle() + " " + AppHarness.menu(app.activity, screen.getMenu()));
        }
      });
      assertTrue(app.text(), app.waitText("Welcome to Metronome"));
      List<String> seen;
      synchronized (shown) {
        // A copy is taken under the lock so screens shown later cannot change the list while it is
        // compared.
        seen = new ArrayList<String>(shown);
      }
      // The progress screen ("Loading", "Initializing"), the main screen with its menu, the offer.
      assertEquals(Arrays.asList(null + " []",
          "Metronome [Start, Conc-A, Visual, Setup, Licence Menu, Help, About, Exit]", "Demo [OK]"), seen);
      assertTrue(app.text().contains("A short demonstration will now play\n\nStart now?"));
      assertEquals(Arrays.asList("OK"), app.menu());
      app.choose("OK");
      assertTrue(app.waitMenu("Stop Demo"));
      assertEquals(Arrays.asList("Stop Demo"), app.menu());
      app.choose("Stop Demo");
      assertTrue(app.text(), app.waitText("Set Licence Key"));
      assertTrue(app.text().contains(
          "Licence Menu\nRequest Trial Key\nRequest Licence Key\nSet Licence Key"));
      assertEquals(Arrays.asList("About", "Help", "Exit"), app.menu());
    } finally {
      app.stop();
    }
  }

  @Test
  public void demoPlaysThePresetsInTurnAndStopDemoBringsTheSettingsBack() throws Exception {
    AppHarness app = new AppHarness();
    // The user's own settings: tempo 180 and the named pattern 3+2+2 (slot 4).
    byte[] settings = new byte[100];
    settings[0] = -4;
    settings[1] = (byte) 180;
    settings[6] = 70;
    settings[9] = 70;
    settings[63] = 5;
    settings[66] = 1;
    // Written before start, so the engine finds these as the saved settings when it loads its
    // records.
    SqliteRecordStore store = SqliteRecordStore.openRecordStore(app.activity, "Metronome RS");
    store.addRecord(settings, settings.length);
    store.closeRecordStore();
    try {
      app.start();
      assertTrue(app.waitText("Start now?"));
      Metronome m = app.engine();
      assertEquals("3+2+2", m.getBeatPatternText());
      app.choose("OK");
      // "Audio 3 Beats", then 10 seconds later "Visual 2 Beats".
      assertTrue(AppHarness.until(() -> m.isPlaying() && m.readLong(1) == 60
          && m.getBeatPatternText().equals("3") && m.readByte(64) == 0, 10000));
      // Moving the demo's start time back ten seconds lets the next preset begin without a real
      // ten-second wait.
      m.demoStartTime -= 10000; // ten seconds pass
      // The second preset reads 1 at byte 64 where the first read 0, and its pattern is "2".
      assertTrue(AppHarness.until(() -> m.getBeatPatternText().equals("2") && m.readByte(64) == 1, 10000));
      assertEquals(Arrays.asList("Stop Demo"), app.menu());
      app.choose("Stop Demo");
      assertTrue(app.waitText("Set Licence Key"));
      // Stop Demo puts back the tempo, pattern and byte 64 that were loaded before the demo began.
      assertEquals(180, m.readLong(1));
      assertEquals("3+2+2", m.getBeatPatternText());
      assertEquals(0, m.readByte(64));
    } finally {
      app.stop();
    }
  }

  @Test
  public void aboutAndHelpShowAndCloseAndFourAboutsOfferEngineerMode() throws Exception {
    AppHarness app = new AppHarness();
    try {
      toLicenceMenu(app);
      app.choose("Help");
      assertTrue(app.waitText("This application requires a licence or registration key."));
      back(app);
      assertTrue(app.waitText("Set Licence Key"));
      // About is opened four times and only the fourth shows Engineer Mode. The first is closed
      // with the Back key, the second and third with Cancel, and the fourth stays open so Engineer
      // Mode can be chosen.
      for (int i = 1; i <= 4; i++) {
        app.choose("About");
        assertTrue(waitAll(app, "All rights reserved"));
        // The About texts are drawn form items rather than TextViews, so all() adds them to the
        // view texts.
        String about = all(app);
        for (String part : new String[] {"Metronome\n v1.6.36 (Unlicensed)\n2016-07-29 13:20",
            "ID 9774de549c", "Copyright (c) 2015\nExample Software Co."}) {
          assertTrue(about, about.contains(part));
        }
        assertEquals(i == 4, app.menu().contains("Engineer Mode"));
        if (i < 4) {
          if (i == 1) {
            back(app);
          } else {
            app.choose("Cancel");
          }
          assertTrue(app.waitText("Set Licence Key"));
        }
      }
      app.choose("Engineer Mode");
      assertTrue(app.waitText("Phone Code"));
      // A code that is not accepted shows "Invalid Code!" and then About again.
      type(app, 0, "zzzz");
      app.choose("OK");
      assertTrue(app.waitText("Invalid Code!"));
      assertTrue(waitAll(app, "All rights reserved"));
      app.choose("Cancel");
      assertTrue(app.waitText("Set Licence Key"));
    } finally {
      app.stop();
    }
  }

  @Test
  public void requestTrialAndLicenceKeyReachTheServerAndShowItsRefusal() throws Exception {
    AppHarness app = new AppHarness();
    try {
      toLicenceMenu(app);
      // Each refused() call below expects exactly one request more than the one before.
      int requests = RegistrationStandIn.requests;
      pick(app, "Request Trial Key");
      // A phone that never had a code is first offered an anonymous trial key.
      assertTrue(app.waitText("Get your anonymous free trial key?"));
      app.choose("OK");
      refused(app, ++requests);
      // Then the form, here sent with the email left empty.
      assertTrue(app.waitText("if you would like a trial key to be sent to you"));
      // Passing null types nothing and only reads the field, so this asserts the email starts
      // empty.
      assertEquals("", type(app, 0, null));
      app.choose("OK");
      refused(app, ++requests);
      assertTrue(app.waitText("Set Licence Key"));
      pick(app, "Request Licence Key");
      assertTrue(app.waitText("Purchase Reference"));
      // The email field asks for the keyboard of email addresses.
      List<EditText> fields = new ArrayList<EditText>();
      fields(app.activity.findViewById(android.R.id.content), fields);
      assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
          fields.get(0).getInputType());
      type(app, 0, "user@example.org");
      type(app, 1, "PR-1234");
      app.choose("OK");
      refused(app, ++requests);
      assertTrue(app.waitText("Set Licence Key"));
      // The email and purchase reference are kept for the next request.
      pick(app, "Request Licence Key");
      assertTrue(app.waitText("Purchase Reference"));
      assertEquals("user@example.org", type(app, 0, null));
      assertEquals("PR-1234", type(app, 1, null));
      app.choose("Cancel");
      assertTrue(app.waitText("Set Licence Key"));
    } finally {
      app.stop();
    }
  }

  @Test
  public void cancelEndsTheWaitForAServerThatDoesNotAnswer() throws Exception {
    AppHarness app = new AppHarness();
    // The backlog of 5 lets the connection be queued, but nothing ever accepts or answers it, so
    // the request waits until Cancel.
    ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    try {
      toLicenceMenu(app);
      // Only the port changes; the proxy host stays as set for the class.
      System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
      pick(app, "Request Licence Key");
      assertTrue(app.waitText("Purchase Reference"));
      type(app, 0, "user@example.org");
      app.choose("OK");
      // A longer limit than waitText's 10 seconds allows for the connection attempt before the
      // waiting screen shows.
      assertTrue(AppHarness.until(
          () -> app.text().contains("Requesting key") && app.menu().contains("Cancel"), 15000));
      app.choose("Cancel");
      assertTrue(app.waitText("Connection timeout or cancelled"));
      back(app);
      assertTrue(app.waitText("Set Licence Key"));
    } finally {
      // The proxy port is restored before stopping, so the remaining tests reach the server again.
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
      app.stop();
      silent.close();
    }
  }

  @Test
  public void setLicenceKeyRefusesAWrongCodeGoesBackWhenEmptyAndExitEnds() throws Exception {
    AppHarness app = new AppHarness();
    try {
      toLicenceMenu(app);
      pick(app, "Set Licence Key");
      assertTrue(app.waitText("Phone Code"));
      type(app, 0, "12345abc");
      app.choose("OK");
      assertTrue(app.waitText("Invalid Licence Key!"));
      assertTrue(app.waitText("Request Trial Key"));
      pick(app, "Set Licence Key");
      assertTrue(app.waitText("Phone Code"));
      // An empty key returns to the Licence Menu.
      type(app, 0, "");
      app.choose("OK");
      assertTrue(app.waitText("Request Trial Key"));
      app.choose("Exit");
      // Finishing may come on a later pass of the engine, so it is polled rather than checked
      // once.
      assertTrue(AppHarness.until(() -> app.activity.isFinishing(), 10000));
    } finally {
      app.stop();
    }
  }

  @Test
  public void leavingSavesTheRecordsAndANewStartReadsThemBack() throws Exception {
    // licensed(1, 2) writes the licence record before start, so the first screen offers the
    // licensed menu.
    AppHarness app = new AppHarness().licensed(1, 2);
    try {
      startLicensed(app);
      assertTrue(app.waitMenu("Visual"));
      assertFalse(app.menu().contains("Licence Menu"));
      app.choose("Visual");
      assertTrue(app.waitMenu("Audio"));
    } finally {
      app.stop();
    }
    // A new harness closes leftover stores in its constructor, so this start reads the records
    // saved on stop as a new process would.
    AppHarness again = new AppHarness();
    try {
      again.start();
      // Audio on the menu shows that the Visual choice from the first run was saved and loaded.
      assertTrue(again.waitMenu("Audio"));
      // The licence record came back too: Favourites (type 2) and no Licence Menu.
      List<String> menu = again.menu();
      assertTrue(menu.toString(), menu.contains("Favourites") && !menu.contains("Licence Menu"));
    } finally {
      again.stop();
    }
  }

  @Test
  public void aDemoFromSetupBringsBackTheSettingsItFound() throws Exception {
    AppHarness app = new AppHarness().licensed(1, 2);
    try {
      startLicensed(app);
      assertTrue(app.waitMenu("Setup"));
      Metronome m = app.engine();
      // Two rounds with different tempos, 90 then 150, so the tempo found after Stop Demo cannot
      // be left over from the round before.
      for (int demo = 0; demo < 2; demo++) {
        app.choose("Setup");
        assertTrue(app.waitText("Sequence Length"));
        long tempo = demo == 0 ? 90 : 150;
        type(app, 0, String.valueOf(tempo));
        app.choose("OK");
        assertTrue(AppHarness.until(() -> m.readLong(1) == tempo && app.menu().contains("Setup"), 10000));
        app.choose("Setup");
        assertTrue(app.waitText("Sequence Length"));
        app.choose("Demo");
        assertTrue(app.waitMenu("Stop Demo"));
        app.choose("Stop Demo");
        assertTrue(app.waitMenu("Setup"));
        // The wait's result is ignored; the assertion after it reports the tempo actually read on
        // failure.
        AppHarness.until(() -> m.readLong(1) == tempo, 10000);
        assertEquals(tempo, m.readLong(1));
      }
    } finally {
      app.stop();
    }
  }

  /**
   * Starts a licensed app and lets it settle: a record without a check day makes the first
   * passes check the licence with the server once, and a choice made meanwhile can be lost.
   */
  private static void startLicensed(AppHarness app) {
    // The counter is read before start; if no request is counted, the wait gives up after 10
    // seconds without failing.
    int requests = RegistrationStandIn.requests;
    app.start();
    AppHarness.until(() -> RegistrationStandIn.requests > requests, 10000);
  }

  /** A fresh install up to the Licence Menu: the demo offer, OK, and Stop Demo at once. */
  private static void toLicenceMenu(AppHarness app) {
    // The phone's id (About, anonymous trial request).
    Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID,
        "9774d56d682e549c");
    // The ANDROID_ID is set before start, so the About text and the anonymous trial request read
    // that id.
    app.start();
    assertTrue(app.waitText("Start now?"));
    app.choose("OK");
    assertTrue(app.waitMenu("Stop Demo"));
    app.choose("Stop Demo");
    assertTrue(app.text(), app.waitText("Set Licence Key"));
  }

  /** The stand-in's refusal on the "Registration" screen; Cancel closes it. */
  private static void refused(AppHarness app, int requests) {
    assertTrue(app.text(), app.waitText(RegistrationStandIn.REFUSAL));
    // Equality, not growth, shows that exactly one request went out for each submission.
    assertEquals(requests, RegistrationStandIn.requests);
    app.choose("Cancel");
  }

  private static void back(AppHarness app) {
    // The Back key goes through onKeyDown and is followed by a looper pass, as a press of the
    // hardware key would be.
    app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    AppHarness.idle();
  }

  /** Types into the n-th text field shown (null types nothing); returns the field's text. */
  private static String type(AppHarness app, int n, String text) {
    List<EditText> fields = new ArrayList<EditText>();
    fields(app.activity.findViewById(android.R.id.content), fields);
    if (text != null) {
      // Fields are numbered in depth-first view order; an index past the last field throws.
      fields.get(n).setText(text);
    }
    return fields.get(n).getText().toString();
  }

  private static void fields(View v, List<EditText> found) {
    // The children of an EditText are not searched.
    if (v instanceof EditText) {
      found.add((EditText) v);
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        fields(((ViewGroup) v).getChildAt(i), found);
      }
    }
  }

  /** Taps the row of a list showing this text. */
  private static void pick(AppHarness app, String text) {
    View row = AppHarness.find(app.activity.findViewById(android.R.id.content), text);
    // Climbs from the text view to the row that is a direct child of the ListView; the text must
    // be inside a list row.
    while (!(row.getParent() instanceof ListView)) {
      row = (View) row.getParent();
    }
    ListView list = (ListView) row.getParent();
    // performItemClick calls the list's item-click listener with the row's position and id, as a
    // tap would.
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
    AppHarness.idle();
  }

  /** The texts of the content view and the drawn texts of a form (About). */
  private static String all(AppHarness app) {
    StringBuilder sb = new StringBuilder(app.text());
    Component screen = app.activity.getCurrentScreen();
    // Only a Form screen holds WrappedText items, so other screens add nothing beyond the view
    // texts.
    if (screen instanceof Form) {
      Form form = (Form) screen;
      for (int i = 0; i < form.getItemCount(); i++) {
        if (form.getItem(i) instanceof WrappedText) {
          sb.append(((WrappedText) form.getItem(i)).getText()).append('\n');
        }
      }
    }
    return sb.toString();
  }

  private static boolean waitAll(AppHarness app, String text) {
    // Polls the view texts together with the drawn form texts for up to 10 seconds.
    return AppHarness.until(() -> all(app).contains(text), 10000);
  }
}
