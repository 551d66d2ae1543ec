/*
 * Reacts to audio focus changes for one MediaPlayer. A transient loss, with or without ducking,
 * pauses it, and regaining focus starts it again. A permanent loss hands focus back through the
 * AudioManager taken from AndroidPlatform.context and stops the player. Other focus values are
 * ignored.
 */
package unnamed;

import android.content.Context;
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
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			this.player.pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			this.player.start();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			AudioManager audioManager = (AudioManager) AndroidPlatform.context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(this);
			this.player.stop();
		}
	}
	
}
