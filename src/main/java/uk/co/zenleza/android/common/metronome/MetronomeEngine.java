package uk.co.zenleza.android.common.metronome;

import unnamed.AppContext;
import unnamed.Component;
import unnamed.MediaPlayer2;
import unnamed.MetronomeBase;
import unnamed.MetronomeScreen;
import unnamed.MidiSequencePlayer;

public final class MetronomeEngine extends MetronomeBase {

    public MetronomeEngine(AppContext context) {
		super(context);
	}
    
    @Override
    protected final Component getScreen() {
		// The screen is created on first request and the same instance is returned after that.
		if (screen == null) {
			screen = new MetronomeScreen(this);
		}
		return screen;
	}

    @Override
    protected final void processState(long time) {
    	switch(mode) {
    	// Mode 7 is the value getModeId returns; the display is hidden before the base class
    	// processes the state.
    	case 7: display.hide(); break;
    	}
    	
    	super.processState(time);
    }
    
    @Override
    protected final boolean isActivePlayer(MediaPlayer2 player) {
    	// Only enabled MIDI sequence players count as active.
    	if (player instanceof MidiSequencePlayer == false) {
    		return false;
    	}
    	
		return player.isEnabled();
	}
    
    @Override
    protected final byte[] initRecord(byte[] data) {
        // Null data means there is no stored record, so a reset is requested before the base class
        // builds one.
        if (data == null) {
      	  resetRequested = true;
        }
    	return super.initRecord(data);
    }

	@Override
	protected final int getModeId() {
		return 7;
	}

	@Override
	public final boolean isLicensed() {
		return false;
	}
}
