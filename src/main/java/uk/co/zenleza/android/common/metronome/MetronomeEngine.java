package uk.co.zenleza.android.common.metronome;

import unnamed.AppContext;
import unnamed.Component;
import unnamed.SoundSource;
import unnamed.MetronomeScreen;
import unnamed.MidiSequencePlayer;

public final class MetronomeEngine extends unnamed.Metronome {

    public MetronomeEngine(AppContext context) {
		super(context);
	}
    
    @Override
    protected final Component createForm() {
		// The screen is created on first request and the same instance is returned after that.
		if (mainScreen == null) {
			mainScreen = new MetronomeScreen(this);
		}
		return mainScreen;
	}

    @Override
    protected final void processState(long time) {
    	switch(state) {
    	// State 7 is the Licence Menu; the screen is repainted before the base class
    	// processes the state.
    	case 7: mainScreen.repaint(); break;
    	}
    	
    	super.processState(time);
    }
    
    @Override
    protected final boolean isActivePlayer(SoundSource player) {
    	// Only enabled MIDI sequence players count as active.
    	if (player instanceof MidiSequencePlayer == false) {
    		return false;
    	}
    	
		return player.isEnabled();
	}
    
    @Override
    protected final byte[] initRecord(byte[] data) {
        // Null data means there is no stored record, so the licence warnings stay silent while the
        // base class builds one.
        if (data == null) {
      	  silent = true;
        }
    	return super.initRecord(data);
    }

	@Override
	protected final int getTrialDays() {
		return 7;
	}

	@Override
	public final boolean isSoundOn() {
		return false;
	}
}
