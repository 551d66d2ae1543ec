/*
 * Implements AppContext for Android by forwarding to one FormActivity: showing and reading the
 * current screen, finishing, opening and deleting record stores through SqliteRecordStore, opening
 * resources and URLs, and reporting version, device and display details. The constructor registers
 * the instance as SessionHolder.session and publishes the activity and its display values through
 * static fields. The static helpers here and other classes such as MenuButton read those fields,
 * so an instance must be built before they are used. Each new instance overwrites the static state
 * left by the previous one.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.util.Vector;

public final class AndroidPlatform implements AppContext {
    /**
     * Filled by the constructor and replaced wholesale by updateDisplayMetrics; getDisplayMetrics
     * returns null before either has run.
     */
    private static DisplayMetrics displayMetrics;
    private FormActivity activity;
    /**
     * Holds the activity of the most recently built instance. openResource, getTitle,
     * getPixelsPerCm and hasTouchscreen read it instead of the instance field, and it is null
     * until the first construction.
     */
    public static Context context = null;
    public static float scaledDensity;
    private static Boolean touchscreenFlag = null;

    public AndroidPlatform(FormActivity formActivity) {
        SessionHolder.session = this;
        this.activity = formActivity;
        context = this.activity;
        // Captured once here; updateDisplayMetrics does not refresh it.
        scaledDensity = this.activity.getResources().getDisplayMetrics().scaledDensity;
        displayMetrics = new DisplayMetrics();
        formActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    /**
     * Replaces the shared metrics so later getDisplayMetrics calls see the current display of the
     * given activity.
     */
    public static void updateDisplayMetrics(FormActivity formActivity) {
        displayMetrics = new DisplayMetrics();
        formActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override // unnamed.AppContext
    public final void show(Component component) {
        this.activity.showScreen(component);
    }

    @Override // unnamed.AppContext
    public final void clearList(ChoiceItem list) {
        list.clear();
    }

    @Override // unnamed.AppContext
    public final String getAppName() {
        // Fully qualified class name, package included.
        return this.activity.getClass().getName();
    }

    @Override // unnamed.AppContext
    public final boolean openUrl(String url) {
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
        }
        return false;
    }

    @Override // unnamed.AppContext
    public final String getTitleOf(Component component) {
        return component.getTitle();
    }

    @Override // unnamed.AppContext
    public final void deleteRecordStore(String recordName) {
        SqliteRecordStore.deleteRecordStore(this.activity, recordName);
    }

    @Override // unnamed.AppContext
    public final RecordStore openRecordStore(String resourceName) {
        return SqliteRecordStore.openRecordStore(this.activity, resourceName);
    }

    @Override // unnamed.AppContext
    public final String getStatus() {
        return NameFormatter.toWords(LicenceManager.simpleName(this.activity.getClass()));
    }

    @Override // unnamed.AppContext
    public final InputStream openResource(String resourceName) {
        InputStream inStream = null;
        try {
            // Image paths are tried as drawables first, so "/images/logo.png" looks up drawable
            // "logo". A missing id (0) or any exception falls through to the asset lookup below.
            if (resourceName.startsWith("/images/")) {
                int extDot = resourceName.indexOf(46);
                if (extDot != -1) {
                    // Index 8 skips the eight characters of "/images/", and the name runs up to
                    // the first dot.
                    String rsName = resourceName.substring(8, extDot);
                    String packagename = context.getPackageName();
                    int res = context.getResources().getIdentifier(rsName, "drawable", packagename);
                    if (res != 0) {
                        return context.getResources().openRawResource(res);
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            // Assets are addressed without a leading slash, so "/images/logo.png" is opened as
            // "images/logo.png". If that also fails the method returns null.
            String assetName = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
            return context.getAssets().open(assetName);
        } catch (Exception e2) {
            return inStream;
        }
    }

    @Override // unnamed.AppContext
    public final String getVersion() {
        // Stays empty when the package lookup throws NameNotFoundException.
        String versionName = "";
        try {
            versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override // unnamed.AppContext
    public final void finish() {
        this.activity.finish();
    }

    @Override // unnamed.AppContext
    public final Component getCurrent() {
        return this.activity.getCurrentScreen();
    }

    @Override // unnamed.AppContext
    public final ThemeColors newThemeColors() {
        return new ThemeColors();
    }

    @Override // unnamed.AppContext
    public final String getTitle() {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService("phone");
        String tel = null;
        try {
            tel = telManager != null ? telManager.getDeviceId() : null;
        }
        catch (SecurityException e) {
            // API 29 and later deny the telephony id; ANDROID_ID is used instead.
        }
        if (tel == null) {
            tel = Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
        // Ids longer than ten characters keep their first five and last five characters, so a
        // 16-character id becomes 10 characters. Shorter ids and null pass through unchanged.
        if (tel != null && tel.length() > 10) {
            return tel.substring(0, 5) + tel.substring(tel.length() - 5);
        }
        return tel;
    }

    @Override // unnamed.AppContext
    public final Vector getPlatformInfo() {
        Vector trace = new Vector();
        trace.add("platform=" + Build.PRODUCT + ' ' + Build.MODEL + ' ' + Build.VERSION.RELEASE);
        return trace;
    }

    @Override // unnamed.AppContext
    public final int getPixelsPerCm() {
        // Density times the 160 dpi baseline gives dots per inch, dividing by 2.54 gives dots per
        // centimetre, and adding 0.5 rounds. For example, density 2.0 gives 320 / 2.54 = 125.98,
        // returned as 126.
        return (int) ((context.getResources().getDisplayMetrics().density * 160.0f) / 2.54f + 0.5f);
    }

    @Override // unnamed.AppContext
    public final void reset() {
        Component display = this.activity.getCurrentScreen();
        // Only ScreenBase screens get onClose; other components are left as they are.
        if (display instanceof ScreenBase) {
            ((ScreenBase) display).onClose();
        }
    }

    @Override // unnamed.AppContext
    public final RegistrationDetails newRegistrationDetails() {
        return new AndroidRegistrationDetails();
    }

    /**
     * Cached after the first call, so later configuration changes are not seen. True whenever the
     * reported touchscreen type is anything other than TOUCHSCREEN_NOTOUCH. Needs context to
     * be set.
     */
    public static boolean hasTouchscreen() {
        if (touchscreenFlag == null) {
            touchscreenFlag = new Boolean(context.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH);
        }
        return touchscreenFlag.booleanValue();
    }
}
