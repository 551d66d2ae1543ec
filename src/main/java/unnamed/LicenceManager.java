/*
 * Keeps an application's licence state in a byte record in a record store, runs a background
 * thread that drives the licence screens, and talks to a registration server to obtain keys.
 * `startApp` opens the store, builds `recordData` through `initRecord` and starts the thread,
 * whose `run` loop calls `processState` for the current `state` and rebuilds the main screen
 * through `dispatchPending` whenever `refreshPending` is set. `commandAction` fills in the content
 * of each screen by title, and `getLabel` acts on the button the user pressed there. Licence codes
 * go through `applyCode`, which splits the decoded text into sub-codes that `handleCode` applies
 * to the byte record. The purchase reference, key and email live in a separate record. `saveAll`
 * writes both records back when the app pauses, restarts or stops.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract class LicenceManager implements CommandListener, Runnable {
	/**
	 * Passed to `processState` as the wait on each turn of `run`. While the manager is stopped, it
	 * is also how long the thread sleeps between checks.
	 */
	private static int sleepMillis = 1000;

	// 1 on Sony Ericsson devices, 4 otherwise
	public static int platformType;

	protected static final MenuEntry exitCommand;
	private static final MenuEntry aboutCommand;
	public static final MenuEntry okCommand;
	private static MenuEntry noCommand;
	public static final MenuEntry cancelCommand;
	protected static final MenuEntry setupCommand;
	private static final MenuEntry licenceMenuCommand;
	protected static final MenuEntry resetCommand;

	/**
	 * Shared by all instances. `getImage` adds an entry only for String keys that load
	 * successfully, and `cacheImage` can store any key.
	 */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * `checkSecretKey` matches key presses against this sequence one character at a time, and
	 * `cmdIndex` is its position in the sequence.
	 */
	private static String UNLOCK_COMMAND = "*1111#";
	private static int cmdIndex = 0;
	public static int mode = 1;

	/**
	 * Indexed by the status byte at offset 35 of `recordData`, so that byte must stay between 0
	 * and 5 for `getStatusLabel`.
	 */
	protected final static String[] statusNames = {"Unlicensed", "Licensed", "Subs", "Trial", "Impl", "With Adverts"};

	static {
		// Builds the table of user-facing messages keyed by integer code and installs it as the
		// shared instance. `FlagTable.getFlagString` later looks texts up here, for example 3255
		// for the licence menu help.
		FlagTable table = new FlagTable();
		table.put(new Integer(1), "Error");
		table.put(new Integer(1010),
				"Invalid email address. Your email address must be supplied so that we can issue the correct licence key or send you a trial key");
		table.put(new Integer(10), "Service unavailable, please try later");
		table.put(new Integer(32), "Registration failed to process your details, please contact vendor");
		table.put(new Integer(3207),
				"Network access permission was denied. We can not issue licence keys directly to your phone, without network access. Please configure your connectivity and try again.");
		table.put(new Integer(3251), "Temporary licence key issued");
		table.put(new Integer(3201), "Licence has expired or has been installed on another device, please contact vendor");
		table.put(new Integer(3204), "Bad licence code");
		table.put(new Integer(3205), "Missing purchase reference");
		table.put(new Integer(3252), "A temporary licence has already been issued");
		table.put(new Integer(3203), "Registration for this product is not possible, please contact vendor");
		table.put(new Integer(3202), "Email address must be the same as that used for purchase");
		table.put(new Integer(3208), "Invalid Phone Code");
		table.put(new Integer(3260), "Please enter your email address");
		table.put(new Integer(3253), "and your Purchase Reference.");
		table.put(new Integer(3261), "if you would like a trial key to be sent to you");
		table.put(new Integer(3263), "Get your anonymous free trial key?");
		table.put(new Integer(3262), "You can also request a key at");
		table.put(new Integer(3254), "Full licences can be purchased from");
		table.put(new Integer(3255),
				"This application requires a licence or registration key. Set your full or trial licence key if already known, or request a full or trial licence key now");
		table.put(new Integer(3257), "A temporary licence has been issued pending completion of purchase");
		table.put(new Integer(3206), "Purchase not completed successfully");
		table.put(new Integer(3258), "Licence key issued");
		table.put(new Integer(3259), "Licence key reissued");
		table.put(new Integer(3266), "Licence status updated");
		table.put(new Integer(3264),
				"The trial period has ended and we hope that you have found this usefull. We do not provide free applications, but instead charge a fee, kept to a small fraction of the cost of a mobile phone device or phone operator payment plan. This enables us to continually improve our products, provide support for new devices and develop new applications.");
		table.put(new Integer(3265), "Update to full version now?");
		table.put(new Integer(34), "");
		table.put(new Integer(3402), "");
		table.put(new Integer(39), "");
		table.put(new Integer(3901), "Please visit our shop");
		table.put(new Integer(3902), "Please contact vendor");
		table.put(new Integer(3903), "by email to");
		table.put(new Integer(3904), "Please check your email and follow the instructions given");
		FlagTable.instance = table;

		// The default is set before the platform property is read, so a missing or unmatched
		// property leaves the value 4.
		platformType = 4;
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			if (platform.toLowerCase().indexOf("sonyericsson") >= 0) platformType = 1;
		}
		else
			// no MIDP platform property
			platformType = 4;

		exitCommand = new MenuEntry("Exit", 2, 99);
		aboutCommand = new MenuEntry("About", 5, 31);
		okCommand = ScreenController.okCommand;
		new MenuEntry("Yes", 4, 1);
		noCommand = new MenuEntry("No", 3, 1);
		cancelCommand = ScreenController.cancelCommand;
		setupCommand = new MenuEntry("Setup", 1, 20);
		licenceMenuCommand = new MenuEntry("Licence Menu", 1, 21);
		new MenuEntry("Uninstall Licence", 1, 21);
		resetCommand = new MenuEntry("Reset to defaults", 5, 25);
		new MenuEntry("Lock", 1, 20);
		new MenuEntry("Unlock", 1, 1);
		new MenuEntry("Unlock", platformType, 1);
		new MenuEntry("Advert", 1, 1);
		new MenuEntry("Advert Settings", 1, 20);
		new MenuEntry("Licence", 4, 1);
		new MenuEntry("Buy App Now", 1, 1);
		Calendar.getInstance();
		new CodeHasher();
	}

	/**
	 * When set, the run loop clears it and rebuilds the main screen once through
	 * `dispatchPending`.
	 */
	private boolean refreshPending;

	/**
	 * Licence record bytes, little-endian. Offsets 1-2 hold the format version, 3-10 the
	 * first-install time in ms, 15 the licence type, 16-19 the raw phone code and 20-27 the time
	 * of the last shown message. Offsets 29-30 hold the expiry day number, 31-34 an uninstall
	 * code, 35 the status, 36-37 the last status-check day and 38 a byte read by `canStartDemo`.
	 */
	private byte[] recordData;

	// access using getPhoneCode()
	private int phoneCodeCache;

	/**
	 * The expiry day minus today's day number. The licence still counts as valid down to -2, and
	 * `isLicensed` and `isLicenceExpired` test `daysRemaining + 3`.
	 */
	private int daysRemaining;
	/**
	 * Whole seconds of demo time already reported to `canContinue`. The value -1 means no demo is
	 * running.
	 */
	private int elapsedSeconds;
	/**
	 * Set by `startTimer`. `stopTimer` adds the span since then to `demoStartTime` and resets this
	 * to 0.
	 */
	private long startTime; // milliseconds

	private Thread thread;

	// 0 - running code
	// 1 - outer wait
	// 2 - waiting for a command
	private int busyState;

	/**
	 * True between `pause` or `restart` saving the records and the next `startApp`. While it is
	 * true, `processState` only sleeps and `saveAll` does nothing.
	 */
	private boolean stopped;

	private String deviceId;

	private EditItem codeField;
	private EditItem purchaseRefField, emailField;
	private ChoiceItem licenceMenu;

	// messages shown from the timed state
	protected Vector pendingMessages;
	/**
	 * Demo start time in ms. While it is nonzero, `processState` measures elapsed demo seconds
	 * from it.
	 */
	protected long demoStartTime;

	private String purchaseRef;
	private String licenceKey;
	private boolean showAboutOnly;

	// global licence code cache
	private String email = null;
	/**
	 * Marks the purchase reference, key or email as changed. `saveCodes` writes only when this is
	 * set and clears it after a successful write.
	 */
	private boolean dirty = false;

	/**
	 * The day number on which `checkStatus` last ran from the timed state, so the check runs at
	 * most once per day.
	 */
	private int lastCheckDay = 0;
	protected boolean silent = false;

	private MenuEntry upgradeCommand = new MenuEntry("Upgrade", 1, 21);
	protected MenuEntry stopDemoCommand = new MenuEntry("Stop Demo", platformType, 1);

	/**
	 * The times of the last four About requests. The oldest sits at index 0.
	 */
	private long[] aboutTimes = new long[4];

	/**
	 * Maps store name to open store. `readStore` and `writeStore` work only on names registered
	 * here.
	 */
	private Hashtable openStores = new Hashtable();

	protected String rsSuffix = " RS";
	private String engineSuffix = "ERS";
	/**
	 * When true, the timed state starts a demo on its next pass.
	 */
	private boolean demoPending = true;
	/**
	 * Pause after a failed code entry or registration. It grows by half on each failure, up to
	 * 60000 ms, and goes back to 2000 after a good code.
	 */
	private int retryDelay = 2000;

	// 1 - timed, 2 - restart, 3 - engineer mode, 7 - licence menu, 10 - uninstall
	protected int state = 1;

	/**
	 * False while `start` is inside `startApp`. The run loop idles until it becomes true.
	 */
	private boolean ready = false;
	/**
	 * The time of the last full start. `start` treats any call within a day of it as a restart.
	 */
	private long lastRunTime = 0;
	protected byte licenceType = 0;

	protected AppContext host;
	private String recordName;
	protected ScreenController display;
	private InfoListBuilder aboutBuilder;

	/**
	 * Derives the name of the licence record store from `VersionInfo.suffix`, or from the host
	 * status string when the suffix is empty, and appends "ERS". It also registers help text for
	 * the licence menu.
	 */
	protected LicenceManager(AppContext host) {
		this.host = host;
		String name = this.host.getStatus();
		String doNotTell = VersionInfo.suffix.length() > 0 ? VersionInfo.suffix : name;
		recordName = doNotTell + engineSuffix;
		display = ScreenController.getInstance(this);
		aboutBuilder = new InfoListBuilder(this);

		display.putHelp("Licence Menu", FlagTable.getFlagString(3255));

		try {
			int i = VersionInfo.buildDate;
			name = this.host.getStatus();
		}
		catch (Throwable t) {
			reportError("load", t);
		}
	}

	/**
	 * Writes `recordData` wrapped in a `KeyedValue` with a random handle to record ids 1 and 4.
	 * Bytes from offset 40 onward are first overwritten at random steps. `f` is cleared after each
	 * successful write, so only a failure of the last write, to id 4, is rethrown. A null
	 * `recordData` writes nothing.
	 */
	private void saveRecord() throws RecordStoreException {
		try {
			if (recordData == null)
				return;
			Random r = new Random();
			int x;
			// The step `x % 8` uses `x` before its sign is fixed, so the step can be zero or
			// negative. Offsets 0-39, which hold the licence fields, are never touched.
			for (int i = 40; i < recordData.length; i += x % 8) {
				// overwrite unused bytes with random values
				x = r.nextInt();
				recordData[i] = (byte) ((x % 2) == 0 ? 0 : x);
				if (x < 0)
					x = -x;
			}
			KeyedValue v = new KeyedValue(new Random().nextLong(), recordData);
			byte[] data = new ObjectStreamer().serialize(v);

			int[] types = {1, 4};
			RecordStoreException f = null;
			for (int i = 0; i < 2; i++) {
				try {
					writeStore(recordName, types[i], data);
					f = null;
				}
				catch (RecordStoreException e) {
					f = e;
				}
			}
			if (f != null)
				throw f;
		}
		catch (Throwable x) {
			throw LicenceManager.rethrow(x);
		}
	}

	/**
	 * Reads record 3 of the licence store once. A non-null `email` means the values are already
	 * cached. The record is split into a purchase reference at 0-19, a licence key at 20-63 and an
	 * email from 64 on. Any failure, such as a missing record or a record shorter than 64
	 * characters, sets all three to empty strings, so later calls can rely on non-null values.
	 */
	private void loadCodes() {
		if (email != null)
			return;
		try {
			byte[] r = readStore(recordName, 3);
			String s = new String(r);
			purchaseRef = s.substring(0, 20).trim();
			licenceKey = s.substring(20, 64).trim();
			email = s.substring(64).trim();
		} catch (Exception e) {
			purchaseRef = "";
			email = "";
			licenceKey = "";
		}
	}

	/**
	 * Writes the 128-byte record 3 in the layout `loadCodes` reads. Any failure, for example an
	 * email longer than 64 UTF-8 bytes overrunning the array, is swallowed and leaves `dirty` set,
	 * so a later call tries again.
	 */
	private void saveCodes() {
		if (dirty == false)
			return;
		try {
			byte[] r = new byte[128];
			if (purchaseRef != null) {
				byte[] bytes = purchaseRef.getBytes("UTF-8");
				System.arraycopy(bytes, 0, r, 0, bytes.length);
			}
			if (licenceKey != null) {
				byte[] bytes = licenceKey.getBytes("UTF-8");
				System.arraycopy(bytes, 0, r, 20, bytes.length);
			}

			if (email != null) {
				byte[] bytes = email.getBytes("UTF-8");
				System.arraycopy(bytes, 0, r, 64, bytes.length);
			}
			writeStore(recordName, 3, r);
			dirty = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Dropping `thread` makes the running loop in `run` exit. Records are saved at most once,
	 * because `stopped` guards the save, and then `start` launches a new thread.
	 */
	private void restart() {
		thread = null;
		display.showMessage("Restarting");
		if (stopped == false) {
			saveAll();
			display.reopen();
			stopped = true;
		}
		try {
			start();
		}
		catch (Throwable t) {
			reportError("restart", t);
		}
	}

	/**
	 * Runs the periodic status check. With no licence key stored, it asks the server for one,
	 * using spec 8 so that a server message is shown only when flag bit 8 is set. The check day at
	 * offset 36 is written whether or not the request succeeds. It returns true only when a key
	 * was applied and the app was restarted. Otherwise `refreshPending` is set so the main screen
	 * is rebuilt.
	 */
	private boolean checkStatus() {
		final int secs_per_day = 24 * 3600;
		int startDay = (int) (System.currentTimeMillis() / (secs_per_day * 1000));
		try {
			loadCodes();
			if (licenceKey.length() == 0) {
				boolean success = requestKey(false, 8, email, "Checking application status");
				writeLong(startDay, recordData, 36, 2);
				if (success) {
					restart();
					return true;
				}
				refreshPending = true;
			}
			return false;
		}
		catch (Exception e) {
		}
		writeLong(startDay, recordData, 36, 2);
		refreshPending = true;
		return false;
	}

	/**
	 * After shutting down and finishing the host, `AbortError` unwinds the caller. `run` catches
	 * it and ends the thread when `state` is 1.
	 */
	private void exitApp() {
		host.show(null);
		shutdown(true);

		host.finish();
		throw new AbortError();
	}

	protected final void setState(int state) {
		this.state = state;
	}

	protected abstract FavouriteSettings createKeyGenerator();

	/**
	 * Handles uninstalling the licence. If there is no uninstall code yet and the app is licensed,
	 * it asks for confirmation, then generates a fresh phone code, hashes it into an uninstall
	 * code stored at offset 31 and expires the licence today with status 0. Whenever an uninstall
	 * code exists, it shows that code with the phone code and offers the licence menu or exit.
	 * Declining the confirmation returns to the timed state.
	 */
	private void uninstallLicence() {
		int x = (int) readLong(recordData, 31, 4);
		if (x == 0 && isLicensed()) {
			String status = host.getStatus();
			if (confirm("Uninstall Licence", "WARNING - This will uninstall the licence and disable " + status + ", confirm?") == false) {
				state = 1;
				return;
			}
			byte[] data = recordData;
			// Clearing the cache makes `getPhoneCode` reread the value that `storePhoneCode` has
			// just written.
			phoneCodeCache = 0;
			storePhoneCode(data);
			int phoneCode = getPhoneCode();
			new CodeHasher();
			x = CodeHasher.computeHash(phoneCode, host.getStatus());
			writeLong(x, data, 31, 4);
			setDaysRemaining(0, data);
			recordData[35] = 0;
		}
		if (x != 0) {
			FormItem[] items = new FormItem[] {new TextItem(host.getStatus(), null), new TextItem("Phone Code", "2" + getPhoneCode()), new TextItem("Uninstall Code", x + "\n")};
			MenuEntry c = display.showAlert("Licence Removed", items, new MenuEntry[] {licenceMenuCommand, exitCommand, cancelCommand});
			if (c == licenceMenuCommand) {
				showAboutOnly = false;
				state = 7;
			}
			else if (c == exitCommand) {
				exitApp();
			}
		}
	}

	protected final void showMessage(String title, Object message) {
		display.showAlert(title, message, ScreenController.selectCommand);
	}

	// device id, or null when missing or all zeros
	private String getDeviceId() {
		String deviceId = fetchDeviceId();
		if (deviceId != null) {
			if (deviceId.replace('0', ' ').trim().length() == 0)
				deviceId = null;
		}
		return deviceId;
	}

	/**
	 * Caches the phone code after the first read from offsets 16-19. The digit count of 6 and the
	 * `% 999999` keep it within six digits, and callers prefix "2" before showing or sending it.
	 */
	private int getPhoneCode() {
		if (phoneCodeCache == 0) {
			int rawPhoneCode = (int) readLong(recordData, 16, 4);

			int r = CodeHasher.normalizeDigits(rawPhoneCode, 6);
			phoneCodeCache = r % 999999;
		}
		return phoneCodeCache;
	}

	private void showRegistrationFailed() {
		Object[] items = new Object[] {
				FlagTable.getFlagString(3207),
				FlagTable.getFlagString(593086),
				"\nhttp://registration.example"
		};
		display.showAlert("Registration", items, ScreenController.selectCommand);
	}

	/**
	 * A positive `param` is taken as an absolute day number since the epoch. Zero or a negative
	 * value counts that many days forward from today, so 0 is today and -30 is thirty days ahead.
	 * The result is stored at offsets 29-30 and `daysRemaining` is recomputed. `param` 1 therefore
	 * gives a date long past and expires the licence at once, while 32767 lies far ahead.
	 */
	private int setDaysRemaining(int param, byte[] data) {
		final int secs_per_day = 24 * 3600;
		int daysSinceEpoch = (int) (System.currentTimeMillis() / (secs_per_day * 1000));
		if (param <= 0)
			param = daysSinceEpoch + -param;
		writeLong(param, data, 29, 2);
		daysRemaining = param - daysSinceEpoch;
		return param;
	}

	/**
	 * Reads `count` bytes as an unsigned little-endian number. For example, bytes 0x34 then 0x12
	 * with a count of 2 give 0x1234, which is 4660.
	 */
	public static long readLong(byte[] data, int offset, int count) {
		long result = 0;

		count += offset;
		for (int i = 0; offset < count; i++) {
			int b = data[offset];
			b &= 0xff;
			result += ((long) b) << i * 8;
			offset++;
		}
		return result;
	}

	/**
	 * Keys that are not Strings and are not already cached return null. A String key is loaded by
	 * `loadImage` and cached only when loading succeeds.
	 */
	public static ImageData getImage(Object key) {
		ImageData d = (ImageData) imageCache.get(key);

		if (d == null) {
			if (key instanceof String) {
				String url = (String) key;
				d = loadImage(url);
				if (d != null)
					imageCache.put(url, d);
			}
		}
		return d;
	}

	public static String simpleName(Class c) {
		String s = c.getName();
		s = s.substring(s.lastIndexOf('.') + 1);
		return s;
	}

	/**
	 * Sends the registration fields, in a fixed order, to the server inside an envelope of message
	 * type 8, the parsed host version and a byte 1. The request is wrapped in a `KeyedValue` with
	 * a random handle, and the reply must carry the same handle. The reply's value is a Vector
	 * that `requestKey` reads as code, message and flags. A timeout, cancel, wrong reply type or
	 * wrong handle raises an exception, which `rethrow` passes up unchanged.
	 */
	private Vector register(RegistrationDetails details, String heading) {
		try {
			ResultWaiter waiter = new ResultWaiter();
			Vector fields = new Vector();

			fields.addElement(details.phoneCode);
			fields.addElement(details.minorVersion);
			fields.addElement(details.hardwareKey);
			fields.addElement(details.deviceId);
			fields.addElement(details.email);
			fields.addElement(details.purchaseRef);
			fields.addElement(host.getPlatformInfo());
			fields.addElement(null);

			KeyedValue mesg = new KeyedValue(new Random().nextLong(), fields);

			Vector envelope = new Vector();

			envelope.addElement(new Integer(8));
			envelope.addElement(new Long(VersionParser.parseVersion(host.getVersion())));
			envelope.addElement(new Byte((byte) 1));
			envelope.addElement(mesg);

			waiter.execute("http://registration.example/servlet/registration?AC=D", envelope);

			// Waits up to 5 seconds first. If there is still no result, it shows a progress note
			// and then polls once per second for up to 50 more seconds, stopping early when the
			// user presses Cancel.
			ObjectStreamer result = waiter.awaitResult(5000L);
			if (result == null) {
				ScreenController.showProgress(heading, null, ScreenController.createMessageItem("\n\nPress Cancel, to ignore for now and try again later"));
				ScreenController.hideProgress();
				// poll for up to 50 seconds
				for (int n = 0; n < 50; n++) {
					result = waiter.awaitResult(0L);
					if (result != null || display.waitForCommand(null, 1000) == ScreenController.cancelCommand)
						break;
				}
			}
			if (result == null)
				throw new Exception("Connection timeout or cancelled");
			KeyedValue response;
			try {
				response = (KeyedValue) result.readObject();
			}
			catch (ClassCastException e) {
				throw new Exception("OTA registration failure 1");
			}
			if (!response.hasSameHandle(mesg))
				throw new Exception("OTA registration failure 2");
			return (Vector) response.getValue();
		}
		catch (Throwable x) {
			throw LicenceManager.rethrow(x);
		}
	}

	/**
	 * Stores the low `count` bytes of `value`, least significant first, and drops higher bits. For
	 * example, 4660 with a count of 2 writes 0x34 then 0x12.
	 */
	public static void writeLong(long value, byte[] data, int offset, int count) {
		for (int i = 0; i < count; i++, offset++) {
			data[offset] = (byte) (value & 0xff);
			value = value >>> 8;
		}
	}

	protected static void cacheImage(Object key, ImageData value) {
		imageCache.put(key, value);
	}

	/**
	 * Rethrows errors and runtime exceptions as they are, and simply returns for checked
	 * exceptions.
	 */
	public static void throwIfUnchecked(Throwable e) {
		if (e instanceof Error)
			throw (Error) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
	}

	/**
	 * Gathers the phone code, key generator version and name, device id, email and purchase
	 * reference, then calls `register`. A trial request sends "TRIAL" as the reference. The
	 * reply's element 0 is a new code, element 1 an optional message and element 2 flags. If flag
	 * bit 1 is set, the code is stored as the licence key. Otherwise the code is applied at once
	 * through `applyCode`. The message is shown when `spec` is 0 or shares a bit with the flags.
	 * The method returns true only when a code was applied.
	 */
	private boolean requestKey(boolean request, int spec, String email, String message) {
		try {
			String purchaseRef = request ? "TRIAL" : LicenceManager.this.purchaseRef;

			FavouriteSettings kg = createKeyGenerator();
			kg.setName(getExtraKey());
			String phoneCode = "2" + getPhoneCode();
			Integer minorVersion = new Integer(kg.getVersion());

			String hardwareKey = kg.getName();
			String identification = getDeviceId();
			if (identification == null)
				identification = "";
			String deviceClass = System.getProperty("microedition.platform");

			display.showMessage(message);

			String program_mode = "8";
			RegistrationDetails details = host.newRegistrationDetails();
			details.setDetails(phoneCode, minorVersion, hardwareKey, identification, email, purchaseRef, deviceClass, program_mode, host.getVersion());
			Vector result = register(details, message);

			String newCode = (String) result.elementAt(0);
			Object msg = result.elementAt(1);
			int flags = ((Integer) result.elementAt(2)).intValue();
			boolean chosen = false;
			if (newCode != null) {
				if ((flags & 1) != 0) {
					licenceKey = newCode;
					dirty = true;
					saveCodes();
				}
				else {
					String s = "2" + getPhoneCode();
					try {
						applyCode(s, newCode);
						chosen = true;
					}
					catch (Exception e) {
						throw new Exception("OTA registration failure 3");
					}
				}
			}
			if (msg != null) {
				if (spec == 0 || ((flags & spec) != 0))
					display.runMenu(new Command("Registration", msg, cancelCommand));
			}

			return chosen;
		}
		catch (Throwable x) {
			throw LicenceManager.rethrow(x);
		}
	}

	/**
	 * Decodes an entered code for the given identity and feeds each decoded sub-code to
	 * `handleCode`. A code starting with "gpj" is parsed as a numeric opcode first, and opcode 1
	 * returns the phone code and a checksum of the app seed without changing anything. Any
	 * failure, including a code shorter than three characters, becomes `CodedException` 3204.
	 * Other codes return null.
	 */
	private final String applyCode(String identity, String enc) throws CodedException {
		try {
			String result = null;
			enc = enc.toLowerCase();
			char[] b = enc.toCharArray();
			if (b[1] == 'p' && b[2] == 'j' && b[0] == 'g') {
				int opcode = Integer.parseInt(enc.substring(3, Math.min(enc.length(), 6)));
				switch (opcode) {
				case 1:
					String s = "2" + getPhoneCode();
					return s + " " + CodeHasher.sumChars(getAppSeed());
				}
			}
			String operation_code;
			try {
				// When the text does not decode as given, the code is retried as a decimal number
				// converted to hex. If that also fails, the first exception is rethrown.
				operation_code = new CodeDecoder(createKeyGenerator()).decode(getAppSeed(), identity, enc);
			}
			catch (Exception e) {
				operation_code = null;
				// fall back to codes entered as decimal numbers
				try {
					long l = Long.parseLong(enc);
					String hex = CodeHasher.toHex(l);
					operation_code = new CodeDecoder(createKeyGenerator()).decode(getAppSeed(), identity, hex);
				}
				catch (Exception x) {
				}
				if (operation_code == null) {
					throw e;
				}
			}
			// characters with the top bit set start a new sub-code
			String code = operation_code + (char) 0x80;
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < code.length(); i++) {
				char c = code.charAt(i);
				int x = c & 0x80;
				if (x == 0x80) {
					if (s.length() > 0) {
						handleCode(s.toString());
						s.setLength(0);
					}
					c = (char) (c & 0x7f);
				}
				s.append(c);
			}
			return result;
		}
		catch (Throwable t) {
			throw new CodedException(3204, null);
		}
	}

	/**
	 * Reverses the first eight bytes in place, swapping byte 0 with byte 7, byte 1 with byte 6,
	 * and so on. The array must hold at least 8 bytes.
	 */
	public static void reverseBytes(byte[] bytes) {
		for (int i = 0; i < 4; i++) {
			byte b = bytes[i];
			bytes[i] = bytes[7 - i];
			bytes[7 - i] = b;
		}
	}

	/**
	 * Returns a new Vector sorted by bubble sort, which stops early after a pass with no swaps,
	 * and leaves the input unchanged. Integers compare by value and other elements by
	 * case-insensitive `toString`. When the left element of a pair is an Integer, the right one
	 * must be an Integer too, or the cast fails.
	 */
	public static Vector sortVector(Vector list) {
		int count = list.size();
		Object v[] = new Object[count];

		list.copyInto(v);
		for (int i = count - 1; i > 0; i--) {
			boolean done = true;
			for (int j = 0; j < i; j++) {
				Object val1 = v[j], val2 = v[j + 1];
				boolean reorder = false;
				if (val1 instanceof Integer) {
					int x = ((Integer) val1).intValue();
					int y = ((Integer) val2).intValue();
					reorder = x > y;
				}
				else {
					String s1 = val1.toString(), s2 = val2.toString();
					int n = s1.toLowerCase().compareTo(s2.toLowerCase());
					reorder = n > 0;
				}
				if (reorder) {
					Object val = v[j + 1];
					v[j + 1] = v[j];
					v[j] = val;
					done = false;
				}
			}
			if (done)
				break;
		}
		Vector result = new Vector(count);
		for (int i = 0; i < count; i++)
			result.addElement(v[i]);
		return result;
	}

	/**
	 * Does nothing before any store is open or after the records were already saved. The licence
	 * record and the subclass data through `onSave` are saved independently, so a failure of one
	 * is reported and the other is still attempted.
	 */
	private void saveAll() {
		if (openStores.size() == 0 || stopped)
			return;
		try {
			saveRecord();
		}
		catch (Exception e) {
			display.showMessage("Save ERS failed");
			e.printStackTrace();
		}
		try {
			onSave();
		}
		catch (Exception e) {
			display.showMessage("Save RS failed");
			e.printStackTrace();
		}
	}

	/**
	 * Derives the phone code from the digits of the device id and the app seed. When there is no
	 * device id, or the derivation fails, it falls back to a random value. The result goes to
	 * offsets 16-19.
	 */
	private void storePhoneCode(byte[] r) {
		int i;

		String dc = getDeviceId();
		if (dc != null) {
			String dm = CodeHasher.extractDigits(dc);
			String seed = getAppSeed();
			try {
				i = CodeHasher.computeRatio(seed.hashCode() % 47547, dm);
			}
			catch (Exception e) {
				i = Integer.MAX_VALUE;
			}
		}
		else
			i = Integer.MAX_VALUE;
		if (i == Integer.MAX_VALUE) {
			i = hashCode() + new Random().nextInt();
		}
		writeLong(i, r, 16, 4);
	}

	/**
	 * A source containing "://" is read as a URL, and anything else as a resource of the current
	 * session. Every failure yields null instead of an exception.
	 */
	protected static ImageData loadImage(String source) {
		ImageData d = null;
		try {
			InputStream in = source.indexOf("://") == -1 ? SessionHolder.session.openResource(source)
					: new URL(source).openStream();
			Bitmap i = BitmapFactory.decodeStream(in);
			in.close();
			if (i != null)
				d = new ImageData(i);
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * Expects the year, month and day as digits in positions 0-7, with an optional hour at 9-10,
	 * minute at 12-13 and second at 15-16. The characters between those fields are skipped. Any
	 * parse or range failure becomes a RuntimeException that names the input.
	 */
	public static Date parseDate(String s) {
		s = s.trim();
		try {
			int year = Integer.parseInt(s.substring(0, 4));
			int month = Integer.parseInt(s.substring(4, 6));
			int day = Integer.parseInt(s.substring(6, 8));

			int hour = 0, min = 0, sec = 0;

			if (s.length() > 8) {
				hour = Integer.parseInt(s.substring(9, 11));
				min = Integer.parseInt(s.substring(12, 14));
				if (s.length() > 15)
					sec = Integer.parseInt(s.substring(15, 17));
			}
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, sec);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
		catch (Exception e) {
			throw new RuntimeException("Date format incorrect, " + s);
		}
	}

	/**
	 * Check system property to allow boot of application
	 * with cold value or warm value.
	 *
	 */
	private void checkSystemProperty(String name) {
		String code = System.getProperty(name);
		if (code != null) {
			try {
				// A failed code queues an error message for the timed state and then holds the
				// thread for 30 seconds.
				applyCode("2475475", code);
			}
			catch (Exception e) {
				Command cmd = new Command("", "Invalid Initialization code 1", ScreenController.selectCommand);
				pendingMessages.addElement(cmd);
				try {
					Thread.currentThread().sleep(30000);
				}
				catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Applies one decoded sub-code to `recordData`. "d" recreates the record, "s" saves it, "ul"
	 * runs the uninstall, "v" shows bytes in hex and "w" writes bytes. The "l", "sl" and "t" forms
	 * set the status to 1, 2 or 3 with an expiry, and "u" sets the licence type. Any other text
	 * throws. Because `recordData` must exist, every sub-code fails before the record is loaded.
	 */
	private final void handleCode(String code) {
		try {
			if (recordData == null)
				throw new Exception("Missing ERS");

			if (code.equals("d")) {
				closeStore(recordName);
				host.deleteRecordStore(recordName);
				recordData = initRecord(null);
			}
			else if (code.equals("s")) {
				saveRecord();
			}
			else if (code.equals("ul")) {
				uninstallLicence();
			}
			else if (code.startsWith("v")) {
				code = code.substring(1);
				// For example, "v1004" shows four bytes starting at offset 0x10, which are offsets
				// 16-19, each as two hex digits after a space.
				int offset = Integer.parseInt(code.substring(0, 2), 16);
				int len = Integer.parseInt(code.substring(2, 3), 16);
				StringBuffer b = new StringBuffer();
				for (int i = offset; i < offset + len; i++) {
					int val = recordData[i];
					val = val & 0xff;
					b.append((val < 16 ? ' ' + "0" : " ") + Integer.toHexString(val));
				}
				FormItem[] items = new FormItem[] {new TextItem(Integer.toHexString(offset), b.toString())};
				display.showAlert("Engineer View", items, ScreenController.selectCommand);
			}
			else if (code.startsWith("w")) {
				code = code.substring(1);
				// For example, "w2301" writes 0x01 at offset 0x23 (35). Further pairs go to the
				// following offsets, and an odd last digit is parsed on its own.
				int offset = Integer.parseInt(code.substring(0, 2), 16);
				int i = 2;
				while (i < code.length()) {
					String s = code.substring(i);
					if (s.length() > 2)
						s = s.substring(0, 2);
					int val = Integer.parseInt(s, 16);
					recordData[offset] = (byte) val;
					i += 2;
					offset++;
				}
			}
			else {
				byte licenceStatus;

				if (code.startsWith("l") || code.startsWith("sl") || code.startsWith("t")) {
					String first = "l";
					if (code.startsWith("sl"))
						first = "sl";
					else if (code.startsWith("t"))
						first = "t";
					// The default of 32767 passed to `setDaysRemaining` is a day number far in the
					// future. A two-character suffix replaces it with an encoded day value, and
					// "l" with one character sets the licence type instead.
					int d = 32767;
					if (code.equals("l")) {
						licenceType = 0;
						recordData[15] = licenceType;
					}
					else {
						code = code.substring(first.length());
						if (code.length() == 2) {
							d = CodeHasher.encodeTwoChars(code);
						}
						else if (first == "l" && code.length() == 1) {
							licenceType = (byte) code.charAt(0);
							recordData[15] = licenceType;
						}
						else
							throw new Exception("Invalid code");
					}
					// `first` is always one of the three string constants assigned above, so
					// comparing by reference is enough here. Only "t" keeps an existing uninstall
					// code.
					licenceStatus = (byte) (first == "l" ? 1 : first == "t" ? 3 : 2);
					if (first != "t") {
						writeLong(0, recordData, 31, 4);
					}
					writeLong(licenceStatus, recordData, 35, 1);
					writeLong((int) (System.currentTimeMillis() / (24 * 3600 * 1000)), recordData, 36, 2);
					setDaysRemaining(d, recordData);
				}
				else if (code.startsWith("u")) {
					byte p = getDefaultType();
					if (code.equals("u") == false) {
						p = (byte) code.charAt(1);
					}
					licenceType = p;
					recordData[15] = p;
				}
				else
					throw new Exception("Invalid code");
			}
		}
		catch (Throwable x) {
			throw LicenceManager.rethrow(x);
		}
	}

	protected boolean allowTrial() {
		return false;
	}

	/**
	 * Subclasses supply the seed that feeds code decoding and phone code derivation.
	 */
	protected String getAppSeed() {
		return "?";
	}

	public final String getAppName() {
		return host.getStatus();
	}

	/**
	 * Reads the id from the host title once and caches it. A leading "imei" in any case is
	 * removed, and an empty result becomes null.
	 */
	final String fetchDeviceId() {
		if (deviceId == null) {
			String s = host.getTitle();
			if (s != null) {
				if (s.toLowerCase().startsWith("imei"))
					s = s.substring(4);
				s = s.trim();
				if (s.length() == 0)
					s = null;
			}
			deviceId = s;
		}
		return deviceId;
	}

	protected boolean isDemoAllowed() {
		return false;
	}

	/**
	 * A demo may start only while byte 38 is zero and the status is 0 or 3.
	 */
	protected boolean canStartDemo() {
		if (recordData[38] == 0) {
			byte b = recordData[35];
			if (b == 0 || b == 3)
				return true;
		}
		return false;
	}

	/**
	 * `demoStartTime` is nonzero while timing is active. `elapsedSeconds` stays at some value
	 * other than -1 until the timed state reports the end of the demo to `canContinue`.
	 */
	protected final boolean isDemoRunning() {
		return demoStartTime != 0 || elapsedSeconds != -1;
	}

	protected final void startTimer() {
		startTime = System.currentTimeMillis();
	}

	protected final void stopTimer() {
		if (startTime != 0) {
			demoStartTime = System.currentTimeMillis() - startTime + demoStartTime;
			startTime = 0;
		}
	}

	protected final void enableDemo() {
		demoPending = true;
	}

	protected Component createForm() {
		return new Form(host.getStatus());
	}

	/**
	 * Registers the opened store under its name so that `writeStore`, `readStore` and `stopAll`
	 * can find it.
	 */
	protected final RecordStore openStore(String name) {
		RecordStore store = host.openRecordStore(name);
		openStores.put(name, store);
		return store;
	}

	/**
	 * Runs one step of the state machine, and only on the thread that `start` created. Any other
	 * caller returns at once. State 1 shows queued messages, advances the demo, checks for an
	 * uninstall code, runs the daily status check and expiry, and then waits up to `wait` ms for a
	 * command. State 2 restarts, 3 runs engineer mode, 7 runs the licence menu and 10 runs the
	 * uninstall. Any other state just sleeps.
	 */
	protected void processState(long wait) {
		try {
			if (thread == Thread.currentThread()) {
				busyState = 0;
				if (wait < 0)
					wait = 0;

				if (stopped) {
					busyState = 1;
					Thread.currentThread().sleep(sleepMillis);
					busyState = 0;
				}
				else {
					switch (state) {
					case 1: {
						if (pendingMessages.size() > 0) {
							// Each message shown updates the last-message time at offset 20, which
							// `startApp` later compares against ninety days.
							while (pendingMessages.size() > 0) {
								Command c = (Command) pendingMessages.elementAt(0);
								pendingMessages.removeElementAt(0);
								display.runMenu(c);
								writeLong(System.currentTimeMillis(), recordData, 20, 8);
							}
							state = 1;
						}
						if (demoPending) {
							demoStartTime = System.currentTimeMillis();
							elapsedSeconds = 0;
							demoPending = false;
							// The first call reports 0 seconds. Later calls report each new whole
							// second, and a false answer ends the demo and rebuilds the main
							// screen.
							canContinue(0);
						}
						else if (demoStartTime != 0 || elapsedSeconds != -1) {
							if (demoStartTime != 0) {
								int newElapsed = (int) ((System.currentTimeMillis() - demoStartTime) / 1000);
								if (newElapsed != elapsedSeconds) {
									boolean result = canContinue(newElapsed);
									elapsedSeconds = newElapsed;
									if (result == false) {
										demoStartTime = 0;
										elapsedSeconds = -1;
										refreshPending = true;
									}
								}
							}
							else {
								// With timing stopped but the demo not yet ended, `canContinue` is
								// told the largest possible time once, and the demo is then marked
								// ended.
								canContinue(Integer.MAX_VALUE);
								elapsedSeconds = -1;
								refreshPending = true;
							}
						}
						else if ((int) readLong(recordData, 31, 4) != 0) {
							// uninstall code pending
							state = 10;
						}
						else {
							// Expired means three or more days past the expiry day. For example, a
							// `daysRemaining` of -3 expires, but -2 does not.
							boolean expiry = daysRemaining + 3 <= 0;
							int currTime = (int) (System.currentTimeMillis() / (1000L * 3600L * 24L));
							int days = getTrialDays();
							if (days > 0 && isLicensed() && currTime != lastCheckDay) {
								// For example, with 7 trial days and a check day of 100, the check
								// runs on day 107 or later. It also runs when the stored day lies
								// ahead of today. The value 0xFFFF turns the check off.
								int recTime = (int) readLong(recordData, 36, 2);
								if (recTime != 0xFFFF) {
									// also checks when the stored day lies in the future
									silent = days + recTime <= currTime || recTime > currTime;
								}
							}
							if (silent) {
								lastCheckDay = currTime;
								silent = false;
								if (checkStatus())
									break;
							}
							if (expiry) {
								showAboutOnly = true;
								// An expired licence locks the user in the licence menu, and
								// `showAboutOnly` removes its Cancel option.
								state = 7;
							}
						}
						// `busyState` 2 lets `wakeUp` interrupt the wait for a command.
						long waitTime = wait < 1 ? 1 : wait;
						busyState = 2;
						display.handleCommand((int) waitTime);
						busyState = 0;
						break;
					}
					case 2:
						state = 1;
						restart();
						break;
					case 3:
						display.runWithListener(this, "Engineer Mode");
						refreshPending = true;
						state = 1;
						break;
					case 7:
						display.runWithListener(this, "Licence Menu");
						break;
					case 10:
						uninstallLicence();
						break;
					default:
						Thread.currentThread().sleep(wait);
					}
				}
			}
		}
		catch (Throwable x) {
			throw LicenceManager.rethrow(x);
		}
	}

	@Override
	public final void commandAction(Command cmd) {
		String title = cmd.name;

		if (title.equals(host.getStatus())) {
			cmd.payload = createForm();
			Vector v = new Vector();
			if (isDemoAllowed() && demoStartTime != 0) {
				v.addElement(stopDemoCommand);
			}
			else
				addMenuItems(v);
			cmd.data = v;
			boolean demoRunning = demoStartTime != 0 || elapsedSeconds != -1;
			if (demoRunning)
				cmd.shortTitle = null;
			else
				cmd.shortTitle = host.getStatus();
		}
		else if (title == "About") {
			long t1 = System.currentTimeMillis();

			// four taps on About within a minute offer engineer mode
			for (int i = 0; i < 3; i++)
				aboutTimes[i] = aboutTimes[i + 1];
			aboutTimes[3] = t1;
			// With four About requests kept, the shortcut is offered when the fourth arrives
			// within 60000 ms of the first.
			String func = t1 - aboutTimes[0] < 60000 ? "Engineer Mode" : null;
			cmd.data = new Object[] {func, cancelCommand, null};
			cmd.payload = aboutBuilder.buildItems();
		}
		else if (title == "Licence Menu") {
			licenceMenu = new ChoiceItem("Licence Menu");
			licenceMenu.addOption("Request Trial Key");
			licenceMenu.addOption("Request Licence Key");
			licenceMenu.addOption("Set Licence Key");
			cmd.payload = licenceMenu;

			if (showAboutOnly)
				cmd.data = new Object[]{"About", exitCommand};
			else
				cmd.data = new Object[]{"About", cancelCommand, exitCommand};
			cmd.longTitle = "Licence Menu";
		}
		else if (title == "Engineer Mode" || title == "Set Licence Key" || title == "Upgrade") {
			String codeLabel = title != "Engineer Mode" ? "Licence Key" : "Code";
			TextItem phone = new TextItem("Phone Code ", "2" + getPhoneCode());
			NoteSpec code = new NoteSpec(codeLabel, "", 64, 524288);
			// The previous entry is kept only while `retryDelay` is under 5000. The delay goes
			// 2000, 3000, 4500, 6750, so the field stops refilling after the third failed attempt.
			if (retryDelay < 5000 && codeField != null) {
				// refill field
				code.setText(codeField.refresh());
			}
			codeField = code;

			Vector v = new Vector();
			v.addElement(codeField);
			v.addElement(host.getStatus());
			v.addElement(phone);
			v.addElement(okCommand);
			if (isReady()) {
				Object[] items = ScreenController.splitAtLink(getDescription());
				for (int i = 0; i < items.length; i++)
					v.addElement(items[i]);
			}
			Object[] items = new Object[v.size()];
			v.copyInto(items);
			cmd.payload = items;
			cmd.data = new Object[]{okCommand, cancelCommand};
		}
		else if (title == "Request Licence Key" || title == "Request Trial Key") {
			boolean request = title == "Request Trial Key";

			loadCodes();
			// Offers an anonymous trial only when trials are allowed, the status byte shows no
			// earlier licence and a device id exists. The email is built from the device id. A
			// successful download restarts the app, and a denied network permission exits it.
			if (request && allowTrial() && recordData[35] == 0) {
				// have not received a code before
				String deviceId = getDeviceId();
				if (deviceId != null) {
					String em = deviceId + "@anon.registration.example";
					display.showAlert("Request Trial Key",
							new Object[] {FlagTable.getFlagString(3263), okCommand}, okCommand);
					try {
						boolean downloaded = requestKey(request, 0, em, "Requesting key");
						if (downloaded) {
							state = 1;
							restart();
							return;
						}
					}
					catch (SecurityException e) {
						showRegistrationFailed();
						exitApp();
					}
				}
			}
			// The form and record 3 both allow 19 characters for the reference, so a longer stored
			// value is cut to fit.
			if (purchaseRef.length() > 19)
				purchaseRef = purchaseRef.substring(0, 19);

			purchaseRefField = new NoteSpec("Purchase Reference", purchaseRef, 20 - 1, 524288);
			emailField = new NoteSpec("Email", email, 127, 1);
			EditItem purchaseRefItem = request ? null : purchaseRefField;
			cmd.payload = new Object[] {emailField, purchaseRefItem, okCommand,
					FlagTable.getFlagString(527548) +
					(request ? FlagTable.getFlagString(527549) : FlagTable.getFlagString(527541)),
					FlagTable.getFlagString(593086), new Integer(3401), "http://registration.example",
					FlagTable.getFlagString(593078), new Integer(3401), "http://shop.example/shop.html"};
			cmd.data = new Object[]{ScreenController.okCommand, ScreenController.cancelCommand};
		}
	}

	/**
	 * Writes `data` as record `n` of a store registered in `openStores`. An `n` of -1 appends. An
	 * existing id is overwritten in place. An id beyond the end is reached by adding empty records
	 * first: with a next id of 2 and an `n` of 4, empty records 2 and 3 are added and then the
	 * data goes to 4.
	 */
	public final void writeStore(String recordName, int n, byte[] data) throws RecordStoreException {
		RecordStore store = (RecordStore) openStores.get(recordName);
		if (store == null) {
			throw new RecordStoreNotOpenException(recordName + " not known to midlet");
		}
		try {
			int length = data != null ? data.length : 0;
			int n2 = store.getNextRecordId();
			if (n == -1)
				n = n2;
			if (n2 > n) {
				store.setRecord(n, data, length);
			}
			else {
				// pad with empty records up to the requested id
				while (n2 < n) {
					store.addRecord(null, 0);
					n2++;
				}
				store.addRecord(data, length);
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Shows the error and always throws. Unchecked throwables propagate as they are.
	 */
	public final void reportError(String context, Throwable e) {
		display.showException(host.getStatus() + " " + context, e);
		if (e instanceof Error)
			throw (Error) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		// wrap checked exceptions
		throw new Error(e.toString());
	}

	/**
	 * Adds an expiry line only for a nonzero status and between 1 and 3649 remaining days. The
	 * date is counted forward from now.
	 */
	public final void addLicenceInfo(Vector v) {
		if (recordData[35] > 0 && daysRemaining < 3650 && daysRemaining > 0) {
			java.util.Date date = new java.util.Date();
			date.setTime(date.getTime() + daysRemaining * 1000L * 60L * 60L * 24L);
			v.addElement("\nLicensed until " + date);
		}
	}

	protected final boolean confirm(String title, String message) {
		return display.showAlert(title, message, new MenuEntry[] {okCommand, noCommand}) == okCommand;
	}

	/**
	 * Dropping `thread` ends the run loop. Errors from closing stores are ignored, and the method
	 * always reports success.
	 */
	public boolean shutdown(boolean force) {
		thread = null;
		try {
			stopAll();
		} catch (Error e) {
		}
		return true;
	}

	public final byte[] readStore(String recordName, int n) throws RecordStoreException {
		RecordStore store = (RecordStore) openStores.get(recordName);
		if (store == null) {
			throw new RecordStoreNotOpenException(recordName + " not yet open");
		}
		return store.getRecord(n);
	}

	/**
	 * With null, builds a fresh 100-byte record at version 4, stores a new phone code and applies
	 * any code in the cold-start system property. Otherwise it unwraps the saved `KeyedValue`, or
	 * accepts raw bytes whose first byte matches the format marker, and upgrades older versions to
	 * 4. It then applies any code in the warm-start property. Either branch sets `recordData`
	 * before a code is applied, because `handleCode` needs it.
	 */
	protected byte[] initRecord(byte[] byteData) {
		byte[] val;
		if (byteData == null) {
			val = new byte[100];
			writeLong(118, val, 0, 1);
			writeLong(4, val, 1, 2);
			writeLong(0, val, 11, 4);
			writeLong(System.currentTimeMillis(), val, 3, 8);
			val[39] = 1;
			storePhoneCode(val);
			recordData = val;
			checkSystemProperty("IslColdValue");

			String s = VersionInfo.extraInfo;
		}
		else {
			try {
				KeyedValue kv = (KeyedValue) new ObjectStreamer().deserialize(byteData);
				val = (byte[]) kv.getValue();
			}
			catch (Exception e) {
				int engineFormatIdentifier = (int) readLong(byteData, 0, 1);
				if (engineFormatIdentifier != 118) {
					// completely invalid record
					val = initRecord(null);
				}
				else
					val = byteData;
			}

			int ref = (int) readLong(val, 1, 2);
			if (ref < 2) {
				initRecord(null);
			}
			else {
				// upgrade the store format to version 4
				for (int i = ref; i < 4; i++) {
					// Only the step from version 3 adds fields: it clears offsets 38-47. Version 2
					// passes through with no changes besides the new version number.
					switch (i) {
					case 3:
						writeLong(0, val, 38, 10);
						break;
					}
				}
				writeLong(4, val, 1, 2);
			}
			// Status 5 is not kept across starts. The uninstall code is cleared and the expiry is
			// set to absolute day 1, so the licence reads as expired with status 0.
			if (val[35] == 5) {
				// advert licence reverts to unlicensed
				writeLong(0, val, 31, 4);
				setDaysRemaining(1, val);
				val[35] = 0;
			}
			recordData = val;
			checkSystemProperty("IslWarmValue");
		}
		return val;
	}

	protected int getTrialDays() {
		return 0;
	}

	protected final RecordStore getStore(String recordStore) {
		return (RecordStore) openStores.get(recordStore);
	}

	@Override
	public String getLabel(Command c) {
		try {
			String title = c.title;
			String longTitle = c.name;

			String result = null;
			if (title == "Exit") {
				exitApp();
				state = 1;
			}
			else if (c.type == ScreenController.goCommand) {
				FormItem item = c.handler;
				if (item != null && item instanceof TextItem) {
					TextItem ti = (TextItem) item;
					String id = ti.getText();
					host.openUrl(id);
				}
			}
			else if (title == "Uninstall Licence") {
				uninstallLicence();
			}
			else if (title == "Demo") {
				demoPending = true;
			}
			else if (title == "Stop Demo") {
				demoStartTime = 0;
			}
			else if (title == "Setup") {
				onSetup();
				refreshPending = true;
			}
			else if (longTitle == "Licence Menu" && (title == "OK" || c.type == ChoiceItem.SELECT_ITEM)) {
				result = licenceMenu.getOption(licenceMenu.getSelectedIndex());
				loadCodes();
				// If a key is already stored, a new request is replaced by a prompt that offers to
				// set the stored key. The returned title is the one the user picks there.
				if (result != "Set Licence Key" && result != "Free Licence with Adverts" && licenceKey.length() > 0) {
					StringBuffer msg = new StringBuffer().append(FlagTable.getFlagString(3252) + "\n")
							.append(FlagTable.getFlagString(3904) + "\n\n");
					MenuEntry c1 = new MenuEntry("Set Licence Key", 1, 21);
					result = display.showAlert("Licence Menu", new Object[] {msg.toString(), c1}, new Object[] {c1, result}).getTitle();
				}
			}
			else if ((longTitle == "Engineer Mode" || longTitle == "Set Licence Key" || longTitle == "Upgrade") && title == "OK") {
				String label = codeField.getLabel();
				String s = codeField.refresh();
				if (s.length() == 0) {
					result = "Back";
				}
				else {
					// code entered
					if (longTitle == "Set Licence Key") {
						// A number entered here is checked against a 16-bit check value derived
						// from the stored licence key. On a match, the full stored key is applied
						// instead of the number.
						try {
							int code = Integer.parseInt(s);
							loadCodes();
							if (licenceKey.length() > 0 &&
								code == ((CodeHasher.computeRatio(getAppSeed().hashCode() % 47547 & 0xffff, licenceKey)) & 0xffff))
							{
								s = licenceKey;
							}
						}
						catch (Exception e) {
						}
					}

					String msg;
					try {
						String s2 = "2" + getPhoneCode();
						msg = applyCode(s2, s);

						// After a good code, the stored reference and key are cleared and saved. A
						// licence code then restarts the app through state 2, while engineer mode
						// just goes back.
						retryDelay = 2000;
						purchaseRef = "";
						licenceKey = "";
						dirty = true;
						saveCodes();
						if (c.name != "Engineer Mode") {
							state = 2;
							result = "Main";
						}
						else
							result = "Back";
						if (msg == null)
							msg = label + " OK";
					}
					catch (Exception e) {
						// A bad code shows an error and blocks for the current delay before
						// returning. The delay then grows by half: 2000 becomes 3000, then 4500,
						// up to 60000. The warning is added once the delay has passed 5000.
						String s2 = "Invalid " + label + "!\n";
						int delay = retryDelay;
						if (delay > 5000)
							s2 += "WARNING Invalid entries may damage the application";
						retryDelay = retryDelay * 3 / 2;
						if (retryDelay > 60000)
							retryDelay = 60000;
						Component f = display.createScreen(new Command(longTitle, s2));
						display.pushScreen(8, f);
						Thread.currentThread().sleep(delay);
						result = "Back";
						msg = null;
					}
					if (msg != null) {
						if (msg.trim().equalsIgnoreCase("ok")) {
							TextItem ti = new TextItem(null, msg);
							ti.setFlags(307);
							display.runDialog(new Command(null, ti));
							Thread.currentThread().sleep(500);
						}
						else
							display.showAlert(longTitle, msg, ScreenController.selectCommand);
					}
				}
			}
			else if (longTitle == "Update Software" && title == "OK") {
				exitApp();
			}
			else if (!title.equals("Buy App Now")) {
				if ((longTitle == "Request Licence Key" || longTitle == "Request Trial Key") && title == "OK") {
					boolean request = longTitle == "Request Trial Key";
					String pr1 = purchaseRefField.refresh().trim(),
							email1 = emailField.refresh().trim();
					try {
						// Changed entries are saved before the request is sent, so they survive a
						// failed attempt.
						if (!pr1.equals(purchaseRef) || !email1.equals(email)) {
							purchaseRef = pr1;
							email = email1;
							dirty = true;
							saveCodes();
						}
						boolean downloaded = requestKey(request, 0, email1, "Requesting key");
						if (downloaded) {
							String s2 = FlagTable.getFlagString(3266);
							display.showAlert(longTitle, s2, ScreenController.selectCommand);
							restart();
						}
					}
					catch (Exception e) {
						// After a failure, the thread waits out whatever remains of the retry
						// delay once the error has been shown. A denied permission shows the
						// registration notice and exits instead.
						long end = System.currentTimeMillis() + retryDelay;
						retryDelay = retryDelay * 3 / 2;
						if (retryDelay > 60000)
							retryDelay = 60000;
						if (e instanceof SecurityException) {
							showRegistrationFailed();
							exitApp();
						}
						else {
							CodedException r = CodedException.wrap(32, e);
							display.showException("OTA registration", r);
						}
						int delta = (int) (end - System.currentTimeMillis());
						if (delta > 0) {
							display.showMessage(null);
							Thread.currentThread().sleep(delta);
						}
					}
					return "Back";
				}
				if (title == "Free Licence with Adverts") {
					byte[] val = recordData;
					writeLong(0, val, 31, 4);
					// Sets status 5 with a far-future expiry and restarts through state 2.
					// `initRecord` reverts status 5 on the next load.
					writeLong(5, val, 35, 1);
					setDaysRemaining(32767, val);
					display.showAlert("Free Licence with Adverts", new Object[] {"Adverts have been enabled", okCommand}, okCommand);
					state = 2;
					return "Main";
				}
				// A timeout leaves the state unchanged, and any other button returns to the timed
				// state.
				if (title != "Timeout") {
					state = 1;
					if (title == "Cancel")
						result = "Back";
				}
			}
			return result;
		}
		catch (Throwable x) {
			throw LicenceManager.rethrow(x);
		}
	}

	/**
	 * Each key that matches the next character advances the position. The full sequence of six
	 * keys switches to engineer mode. Any mismatch, or a completed sequence, resets the position
	 * to 0, and the mismatching key is not retried as the first character.
	 */
	public final void checkSecretKey(int param) {
		if (UNLOCK_COMMAND.charAt(cmdIndex) == param) {
			cmdIndex++;
			if (cmdIndex == UNLOCK_COMMAND.length())
				state = 3;
			else
				return;
		}
		cmdIndex = 0;
	}

	protected final void queueMessage(String title, Object msg) {
		Command c = new Command(title, msg, ScreenController.selectCommand);
		pendingMessages.addElement(c);
	}

	/**
	 * Builds the main menu. The licence menu is offered when the app is unlicensed or fewer than
	 * 14 days remain.
	 */
	protected void addMenuItems(Vector v) {
		v.addElement(aboutCommand);
		if (isReady())
			v.addElement(upgradeCommand);
		if (isLicensed() == false || daysRemaining < 14)
			v.addElement(licenceMenuCommand);
		v.addElement(exitCommand);
	}

	/**
	 * On a full start, opens the licence store, reads record 1 and falls back to the copy in
	 * record 4, builds `recordData` and queues any startup messages. On a restart, it only reopens
	 * the display. Both paths end by starting a fresh thread in state 1. A failed store open is
	 * queued as information, and the app still runs with a fresh record.
	 */
	public void startApp(boolean restart) {
		if (restart == false)
			display.showMessage("Loading");

		display = display.reopen();
		display.setMenuListener(this);

		if (restart == false) {
			pendingMessages = new Vector();

			byte[] data = null;
			Exception f;
			try {
				RecordStore store = host.openRecordStore(recordName);
				openStores.put(recordName, store);
				try {
					data = store.getRecord(1);
				}
				catch (Exception e) {
					try {
						data = store.getRecord(4);
					}
					catch (Exception e2) {
						display.showMessage("Initializing");
					}
				}
				f = null;
			}
			catch (Exception e) {
				f = e;
			}

			if (f != null) {
				// failure of ERS does not prevent operation
				String s2 = "Create ERS failed - " + f;
				Command c = new Command("Information", s2, ScreenController.selectCommand);
				pendingMessages.addElement(c);
			}
			recordData = initRecord(data);
		}

		if (restart == false) {
			String val = null;

			// A stored expiry day of 0 means no expiry was ever set. It becomes absolute day 1,
			// which leaves the record already expired.
			int daysStored = (int) readLong(recordData, 29, 2);
			if (daysStored == 0) {
				daysStored = setDaysRemaining(1, recordData);
			}
			long today_days = System.currentTimeMillis() / ((long) (24 * 3600 * 1000));
			daysRemaining = daysStored - (int) today_days;
			byte status = recordData[35];

			if (silent == false) {
				// Messages by remaining days: at 0, -1 or -2 a licence-required notice, from 1 to
				// 6 a countdown unless the status is 2, and at 7 or more a notice only when
				// unlicensed. From -3 down nothing is shown.
				if (daysRemaining <= 0) {
					if (daysRemaining + 3 <= 0) {
						// silent expiry
					}
					else
						val = "To continue using this application, a licence is required.";
				}
				else if (daysRemaining < 7) {
					if (status != 2) {
						String s2 = "This application will stop working in " + daysRemaining + " day" + (daysRemaining == 1 ? "." : "s.");
						val = s2;
					}
				}
				else if (isLicensed() == false) {
					val = "This application is not yet licenced. Functionality may be restricted.";
				}
			}
			if (val != null) {
				String msg1 = val + "\n\nLicences can be obtained from ";
				Object[] items = {msg1, new Integer(3401), "http://shop.example/shop.html"};
				Command c = new Command("Information", items, ScreenController.selectCommand);
				pendingMessages.addElement(c);
			}
			licenceType = recordData[15];
			if (isReady()) {
				long utn = readLong(recordData, 20, 8);
				long lastInstall = readLong(recordData, 3, 8);
				if (utn == 0)
					utn = lastInstall;
				long delta = System.currentTimeMillis() - utn;
				// ninety days without a message
				if (delta > 7776000000L && pendingMessages.size() == 0) {
					Object[] items = ScreenController.splitAtLink(getDescription());
					Command c = new Command("Information", items, ScreenController.selectCommand);
					pendingMessages.addElement(c);
				}
			}
			if (isDemoAllowed()) {
				// The demo offer is queued only when a demo may start. Otherwise `demoPending` is
				// cleared so that the timed state does not start one.
				if (demoPending) {
					demoPending = false;
					if (canStartDemo()) {
						demoPending = true;
						String msg = "Welcome to " + host.getStatus() +
							"\n\nA short demonstration will now play" +
							((daysRemaining + 3 <= 0) ? "" : ", after which you will be able to try out " + host.getStatus() + " yourself") +
							"\n\nStart now?";
						Command c = new Command("Demo", msg, ScreenController.selectCommand);
						pendingMessages.addElement(c);
					}
				}
			}
			else
				demoPending = false;
		}

		state = 1;
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	public abstract String getLogoPath(boolean colour);

	protected final void closeStore(String storeName) {
		RecordStore rs = (RecordStore) openStores.get(storeName);
		if (rs != null) {
			try {
				rs.closeRecordStore();
			}
			catch (Exception e) {
			}
			openStores.remove(storeName);
		}
	}

	protected boolean canContinue(int elapsedSecs) {
		return false;
	}

	public final AppContext getHost() {
		return this.host;
	}

	protected void stopAll() {
		saveAll();
		Enumeration items = openStores.keys();
		while (items.hasMoreElements()) {
			String name = (String) items.nextElement();
			RecordStore rs = (RecordStore) openStores.get(name);
			if (rs != null) {
				try {
					rs.closeRecordStore();
				}
				catch (Exception e) {
				}
				openStores.remove(name);
			}
		}
		display.setMenuListener(null);
	}

	protected void onPause() throws RecordStoreException {
	}

	protected void onSave() throws RecordStoreException {
	}

	protected void onClose() {
	}

	/**
	 * A start within 86400000 ms (one day) of the last full start is a restart and skips reloading
	 * the record. `ready` goes back to true even when `startApp` throws.
	 */
	public final void start() {
		boolean restart = false;
		try {
			ready = false;
			long now = System.currentTimeMillis();
			// a start within a day of the last full start is a restart
			if (now <= lastRunTime + 86400000L) {
				restart = true;
			}
			startApp(restart);
			if (restart == false)
				lastRunTime = now;
		}
		finally {
			ready = true;
		}
	}

	/**
	 * Indexes `statusNames` directly by the status byte, so a value outside 0-5 throws.
	 */
	public String getStatusLabel() {
		StringBuffer buf = new StringBuffer();
		byte val = recordData[35];
		buf.append(statusNames[val]);
		return buf.length() > 0 ? "(" + buf.toString().trim() + ")" : "";
	}

	public boolean isReady() {
		return false;
	}

	public byte getDefaultType() {
		return 127;
	}

	/**
	 * The upgrade page name is the last dot-separated part of the host app name in lower case,
	 * followed by "upg.html".
	 */
	public String getDescription() {
		String s = host.getAppName();
		String url = "http://shop.example/shop/" + s.substring(s.lastIndexOf('.') + 1).toLowerCase() + "upg.html";
		return "For upgrade information please visit " + url;
	}

	public final boolean isRunning() {
		return thread != null && ready;
	}

	public final boolean isLicenceExpired() {
		return daysRemaining + 3 <= 0;
	}

	/**
	 * Licensed means a nonzero status and fewer than three days past the expiry day.
	 */
	protected final boolean isLicensed() {
		int val = recordData[35];
		return val > 0 & daysRemaining + 3 > 0;
	}

	protected final int getLicenceType() {
		return recordData[35];
	}

	protected String getExtraKey() {
		return null;
	}

	@Override
	public void run() {
		refreshPending = true;

		while (this.thread == Thread.currentThread()) {
			try {
				if (this.thread == null || ready == false) {
					Thread.currentThread().sleep(50);
					continue;
				}
				processState(sleepMillis);
				busyState = 0;
				if (this.thread == Thread.currentThread() && refreshPending) {
					refreshPending = false;
					dispatchPending();
				}
				continue;
			}
			catch (AbortError xe) {
				if (state != 1) {
					state = 1;
					continue;
				}
			}
			catch (Throwable t) {
				if (this.thread == Thread.currentThread()) {
					if (t instanceof SecurityException) {
						String msg2 = ScreenController.describeException(t) + "\n\nRestart and try again or consider changing system settings or application setup";
						if (display.showAlert("Exception", msg2,
								new Object[] {okCommand, exitCommand}) == exitCommand) {
							try {
								exitApp();
							}
							catch (AbortError xe) {
								// expected
							}
						}
					}
					else {
						String msg = "process " + state;

						try {
							display.showException(msg, t);
						}
						catch (Exception e) {
							System.out.println("run exception " + t);
						}
					}
					state = 1;
					refreshPending = true;
				}
				continue;
			}
			break;
		}
	}

	/**
	 * Saves both records once and marks the manager stopped. `processState` then only sleeps until
	 * `startApp` clears the flag.
	 */
	public final void pause() {
		if (stopped)
			return;
		saveAll();
		display.reopen();
		stopped = true;
	}

	public final boolean isStopped() {
		return stopped;
	}

	protected final void scheduleDemo() {
		demoPending = true;
	}

	/**
	 * Builds the main screen by asking `commandAction` for the screen titled with the host status
	 * string. It then sets bit 0x10 of `kind` before running it.
	 */
	protected void dispatchPending() {
		if (stopped)
			return;
		Command c = new Command(host.getStatus());
		try {
			commandAction(c);
			c.kind |= 0x10;
			display.runDialog(c);
		}
		catch (Exception e) {
			display.showException(c.name, e);
		}
	}

	public final void wakeUp() {
		// Only a thread waiting for a command (`busyState` 2) is woken. It is woken by notifying
		// waiters on the display object.
		if (busyState == 1 || busyState != 2)
			return;
		// in case code is waiting for a command
		synchronized (display) {
			display.notifyAll();
		}
	}

	protected void onSetup() {
	}

	protected abstract String getProductInfo();

	public abstract String getAppId();

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
