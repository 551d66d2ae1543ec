/*
 * On first use, getInstance picks a HoneycombDelegate on SDK 11 and later, or this base class
 * otherwise, and then keeps that one instance. The base methods for menus, the action bar and
 * audio focus do nothing, so callers can make the same calls on any platform version.
 */
package unnamed;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.MenuItem;

public class CompatDelegate {
	
	private static CompatDelegate instance;
	public static final boolean HAS_HONEYCOMB = android.os.Build.VERSION.SDK_INT >= 11;
	
	public CompatDelegate() {
		super();
	}
	
	public static CompatDelegate getInstance() {
		if (instance == null) {
			if (Build.VERSION.SDK_INT >= 11) {
				instance = new HoneycombDelegate();
			} else {
				instance = new CompatDelegate();
			}
		}
		return instance;
	}
	
	protected void invalidateMenu(Activity activity) {
		// NOP
	}
	
	protected void setHomeAsUpEnabled(Activity activity, boolean enable) {
		// NOP
	}
	
	public void abandonAudioFocus(AudioManager audioManager) {
		
	}
	
	public void requestAudioFocus(AudioManager audioManager, MediaPlayer mediaPlayer) {
		
	}
	
	protected void setShowAsAction(MenuItem item, int val) {
		//noop
	}
}
