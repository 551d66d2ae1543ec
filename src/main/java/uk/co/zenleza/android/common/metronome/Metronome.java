/*
 * Activity whose createEngine wraps this activity in an AndroidPlatform and returns a new
 * MetronomeEngine built on that platform.
 */
package uk.co.zenleza.android.common.metronome;

import unnamed.AndroidPlatform;
import unnamed.FormActivity;
import unnamed.LicenceManager;

public class Metronome extends FormActivity {

    @Override
    protected final LicenceManager createEngine(FormActivity activity) {
		AndroidPlatform platform = new AndroidPlatform(activity);
		return new MetronomeEngine(platform);
	}

    @Override
    protected final String getAppName() {
		return "";
	}
    
}
