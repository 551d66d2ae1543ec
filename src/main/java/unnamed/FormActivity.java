/*
 * Hosts engine-driven screens in one Android activity. The subclass creates the engine, which runs
 * on a worker thread started in onStart and hands screens to showScreen. showScreen records the
 * current screen and its menu and sends a message; updateView then builds the title, menu and view
 * for that screen and installs it. Before Honeycomb the menu becomes a row of buttons below the
 * view; from Honeycomb on, the action bar and options menu are used. Menu and key events go to the
 * current screen's menu before the default handling.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

public abstract class FormActivity extends Activity implements Runnable {
	
	private View currentView;
	private Component currentScreen;
	private MenuManager commandList;
	private UiMessageHandler handler;
	private LicenceManager engine;
	private Thread worker = null;
	
	protected abstract LicenceManager createEngine(FormActivity activity);
	
	/**
	 * An Alert is shown as a dialog keyed by its hashCode, and a DismissDialogTask for the same id
	 * is posted to the handler at once.
	 */
	public final void showScreen(Component component) {
		if (component instanceof Alert) {
			final int id = ((Alert)component).hashCode();
			showDialog(id);
			handler.post(new DismissDialogTask(this, id));
		} else {
			// Both fields are set before the message is sent, so updateView can tell whether its
			// message still matches the latest screen.
			this.currentScreen = component;
			commandList = component == null ? null : component.getMenu();
			Message msg = Message.obtain(handler, 1, component);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Passes every message to updateView, whatever its what code.
	 */
	public final void handleMessage(Message msg) {
		updateView(msg);
	}
	
	public final void scheduleRedraw() {
		// A what code of 2 with no component asks updateView to redraw the current screen after 50
		// ms and, from Honeycomb on, to rebuild the options menu.
		Message msg = Message.obtain(handler, 2, null);
		final int delay = 50;
		handler.sendMessageDelayed(msg, delay);
	}
	
	public final void updateView(Message msg) {
		Component comp = (Component) msg.obj;
		MenuManager commands;
		// A message without a component stands for the current screen and its menu.
		if (comp == null) {
			comp = currentScreen;
			commands = commandList;
		} else {
			commands = comp.getMenu();
		}
		// A message whose screen is no longer current is dropped. For example, if screens A and
		// then B are shown before A's message runs, A's message finds that currentScreen is B and
		// changes nothing. When there is no screen at all, the activity is hidden.
		if (comp == null) {
			setVisible(false);
		} else if (comp == currentScreen && commands == commandList) {
			String title = comp.getTitle();
			if (title == null) {
				setTitle(null);
			} else {
				setTitle(title);
			}
			if (comp instanceof ScreenBase) {
				((ScreenBase)comp).setListener(this);
			}
			View rootView = comp.getView();
			CompatDelegate delegate = CompatDelegate.getInstance();
			if (!CompatDelegate.HAS_HONEYCOMB) {
				// before Honeycomb the menu commands are shown as a row of buttons below the view
				MenuManager compCommands = comp.getMenu();
				LinearLayout layout = null;
				// The row is used only when at least one entry is non-null; otherwise layout stays
				// null and the bare screen view is installed.
				if (compCommands != null && compCommands.getItemCount() > 0) {
					MenuEntry[] array = compCommands.buildFixedButtons(this);
					LinearLayout menuContainer = new LinearLayout(AndroidPlatform.context);
					menuContainer.setOrientation(LinearLayout.HORIZONTAL);
					menuContainer.setGravity(Gravity.CENTER);
					menuContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					// Every button gets the same weight of 0.3, so the buttons share the row width
					// equally, and each click goes to compCommands.
					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
					for (int j = 0; j < array.length; ++j) {
						MenuEntry command = array[j];
						if (command != null) {
							MenuButton button = new MenuButton(command);
							button.setLayoutParams(buttonParams);
							button.setText(command.getTitle());
							button.setOnClickListener(compCommands);
							menuContainer.addView(button);
							layout = menuContainer;
						}
					}
				}
				View columnView;
				if (layout != null) {
					// The column holds the screen view as child 0 and the button row as child 1;
					// on a reused column the old row is replaced.
					ViewGroup container = (ViewGroup) rootView.getParent();
					ColumnLayout column;
					if (container instanceof ColumnLayout) {
						column = (ColumnLayout) container;
						if (column.getChildCount() > 1) {
							column.removeViewAt(1);
						}
						column.addView(layout);
					} else {
						// The view is first removed from any other parent, because an Android view
						// can have only one parent.
						if (container != null) {
							container.removeView(rootView);
						}
						column = new ColumnLayout(AndroidPlatform.context);
						column.addView(rootView);
						if (column.getChildCount() > 1) {
							column.removeViewAt(1);
						}
						column.addView(layout);
						// Weight 0.8 gives the screen view the extra height in the column.
						rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.8f));
					}
					columnView = column;
				} else {
					columnView = rootView;
				}
				rootView = columnView;
			} else {
				// The up arrow is shown once the screen stack is deeper than one.
				int stackDepth = ScreenController.getInstance(engine).getStackDepth();
				boolean showUp = stackDepth > 1;
				delegate.setHomeAsUpEnabled(this, showUp);
				// The options menu is rebuilt on an explicit redraw, or whenever a different view
				// is installed.
				if (msg.what == 2 || rootView != currentView) {
					delegate.invalidateMenu(this);
				}
			}
			// The same view only needs a new layout pass. A new view gets padding of 2, 4, 2, 2
			// pixels and becomes the content view, unless it already sits in a parent.
			if (rootView == currentView) {
				rootView.requestLayout();
			} else {
				rootView.setPadding(2, 4, 2, 2);
				currentView = rootView;
				if (rootView.getParent() != null) {
					rootView.requestLayout();
				} else {
					setContentView(rootView);
				}
			}
		}
	}
	
	public final Component getCurrentScreen() {
		return currentScreen;
	}
	
	protected String getAppName() {
		return "";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Display metrics are refreshed before the current screen is shown again, so the rebuilt
		// view uses the new configuration.
		AndroidPlatform.updateDisplayMetrics(this);
		super.onConfigurationChanged(newConfig);
		if (this.currentScreen != null) {
			showScreen(this.currentScreen);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		if (commandList != null) {
			ret = commandList.onMenuItemSelected(item);
		}
		if (!ret) {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VersionInfo.suffix = this.getAppName();
		Window window = this.getWindow();
		window.setFormat(PixelFormat.TRANSPARENT);
		
		ThemeColors.init(this);
		// The handler is created before the engine, so showScreen calls made while the engine is
		// built can already send messages.
		this.handler = new UiMessageHandler(this);
		this.engine = createEngine(this);
		
		// A TimeCheckTask runs once, on a thread one priority step below the current thread.
		Thread tst = new Thread(new TimeCheckTask());
		tst.setPriority(tst.getPriority() - 1);
		tst.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only ids that belong to a known Alert get a dialog; any other id returns null.
		Dialog result = null;
		Alert alert = Alert.findById(id);
		if (alert != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(null);
		    result = builder.create();
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (commandList != null) {
			commandList.onPrepareMenu(menu);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A what code of 3 is sent before the engine shuts down, and the static context is cleared
		// last.
		Message msg = Message.obtain(handler, 3);
		handler.sendMessage(msg);
		this.engine.shutdown(true);
		AndroidPlatform.context = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (commandList != null) {
			 // The current menu sees every key first. If neither it nor the default handling takes
			 // the key, the D-pad center key opens the options menu.
			 ret = commandList.onBackKey(keyCode);
		}
		if (!ret) {
			ret = super.onKeyDown(keyCode, event);
			if (!ret && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				openOptionsMenu();
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (commandList != null) {
			ret = commandList.onMenuItemSelected(item);
		}
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (this.commandList != null) {
			commandList.refreshMenu(menu);
		}
		return true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new worker thread runs the engine each time the activity starts; onStop only pauses
		// the engine.
		worker = new Thread(this);
		worker.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		engine.pause();
	}
	
	@Override
	public void run() {
		try {
			// Anything thrown while the engine starts, including errors, is passed to reportError
			// under the tag start.
			engine.start();
		} catch (Throwable t) {
			engine.reportError("start", t);
		}
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

}
