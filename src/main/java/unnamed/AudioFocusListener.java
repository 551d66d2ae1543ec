package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	
	private MediaPlayer player;
	
	public AudioFocusListener(MediaPlayer player) {
		super();
		this.player = player;
	}

	
	/* (non-Javadoc)
	 * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
	 */
	@Override
	public final void onAudioFocusChange(int focusChange) {
		// Focus changes -2 and -3 pause playback, and 1 resumes it.
		if (focusChange == -2 || focusChange == -3) {
			this.player.pause();
		} else if (focusChange == 1) {
			this.player.start();
		} else if (focusChange == -1) {
			AudioManager audioManager = (AudioManager) AndroidPlatform.context.getSystemService("audio");
			audioManager.abandonAudioFocus(this);
			this.player.stop();
		}
	}
	
}
