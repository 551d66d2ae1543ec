package unnamed;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MenuItem;

/**
 * Uses the action bar, invalidateOptionsMenu and audio focus, which CompatDelegate leaves as
 * no-ops for older devices.
 */
public final class HoneycombDelegate extends CompatDelegate {
	
	private AudioManager.OnAudioFocusChangeListener focusListener;
	
	public HoneycombDelegate() {
		super();
		focusListener = null;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.CompatDelegate#invalidateMenu(android.app.Activity)
	 */
	@Override
	protected final void invalidateMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.CompatDelegate#setHomeAsUpEnabled(android.app.Activity, boolean)
	 */
	@Override
	public final void setHomeAsUpEnabled(Activity activity, boolean enable) {
		activity.getActionBar().setDisplayHomeAsUpEnabled(enable);
	}
	
	/* (non-Javadoc)
	 * @see unnamed.CompatDelegate#abandonAudioFocus(android.media.AudioManager)
	 */
	@Override
	public final void abandonAudioFocus(AudioManager audioManager) {
		// Only releases focus if a listener was created by an earlier request.
		if (focusListener != null) {
			audioManager.abandonAudioFocus(focusListener);
		}
	}
	
	/* (non-Javadoc)
	 * @see unnamed.CompatDelegate#requestAudioFocus(android.media.AudioManager, android.media.MediaPlayer)
	 */
	@Override
	public final void requestAudioFocus(AudioManager audioManager, MediaPlayer mediaPlayer) {
		// Each request gets a listener for its own player: a listener kept from the first player
		// would act on that player after it is released, and never on the one playing.
		this.focusListener = new AudioFocusListener(mediaPlayer);
		int request = audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// A request that is not granted becomes a MediaException, so playback should not start.
		if (request != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			throw new MediaException("Request audio denied by AudioManager");
		}
	}
	
	/* (non-Javadoc)
	 * @see unnamed.CompatDelegate#setShowAsAction(android.view.MenuItem, int)
	 */
	@Override
	protected final void setShowAsAction(MenuItem menuItem, int showAsAction) {
		menuItem.setShowAsAction(showAsAction);
	}
	
}
