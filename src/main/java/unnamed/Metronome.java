/*
 * Runs an audio or visual metronome. A repeatedly called processState drives it: each pass checks
 * the stored settings, restarts a wall-clock beat schedule when they change, and either flashes
 * the screen or calls playBeat. playBeat plays the beat, bell or concert-A track that updateTracks
 * picked from the static sound vectors built by initSounds. Settings sit at fixed offsets of the
 * inherited data array (0 pattern index, 1 tempo, 5/7/8 sound indexes, 6/9 volumes, 14 boost, 63
 * sequence minutes, 64 display type, 65 settings control); onPause loads them, onSave writes them
 * and the setup form edits them. Sequence players are built on a background thread through run,
 * prepareSequence and buildSequence. playerCache, locked on its own monitor, records for each
 * player whether it is ready or still being built. Tap tempo, trial limits on tempo and pattern,
 * and a weighted demo that cycles preset settings feed the same settings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as the form listener for its own setup dialogs (showSetupMenu calls
 * form.setListener(this)), and as the Runnable both for the base class loop and for the sequence
 * builder thread.
 */
public class Metronome extends PersistedData implements ItemChangeListener, AboutInfo {

    public static void init() {
    }

    /**
     * The three sound vectors are static, filled by initSounds and filtered by prepareAll, so the
     * indexes stored at data offsets 5, 7 and 8 refer to positions after unusable players were
     * removed.
     */
    private static Vector bellSequences;
    private static Vector beatSequences;
    private static Vector concertASequences;
    /**
     * Display names parallel to the vectors, index for index, used as the choices in the sound
     * panels of the setup form.
     */
    private static String[] bellSequenceNames;
    private static String[] concertASequenceNames;
    static String[] beatSequenceNames;

    /**
     * Text shown when a named beat pattern is chosen with a beat sound that is not a sequence
     * player; initSounds builds it from the sequence sound names that survived filtering.
     */
    private static String beatPatternWarning;

    /**
     * Only the presence of the MMAPI system property is tested; its value is ignored.
     */
    private static boolean mmapiAvailable = System.getProperty("MMAPI") != null;
    public static final boolean mmapi = mmapiAvailable;

    protected static final MenuEntry startCommand = new MenuEntry("Start", 1, 1);

    /**
     * Ten default beat pattern strings copied into beatPatternNames on reset or when the stored
     * names cannot be read. A negative pattern index -i-1 selects entry i, so -1 is "2,3" and -10
     * is the last slot, which applyPatternInput uses for custom patterns.
     */
    private static final String[] defaultSettings = {
	"2,3",
	"3,4",
	"3+4",
	"3+2+2",
	"3+3+2",
	"3,5",
	"4,3",
	"4,5",
	"4,7",
	"0",
    };

    /**
     * Index of the default beat sound within beatSequences, found by initSounds after filtering;
     * onClose writes it to data offset 5.
     */
    private static byte defaultSequenceIndex = 0;

    /**
     * The two bell tracks are static, so every instance shares them and their player state.
     */
    private static final PlaybackState bellSequenceOne = new PlaybackState(4, new ToneSoundPlayer("Bell 1", 200));
    private static final PlaybackState bellSequenceTwo = new PlaybackState(3, new MidiTonePlayer("Bell 2", 56));

    /**
     * Allowed tempos in beats per minute, ascending from 20 to 840 in 82 entries. The gap between
     * entries widens as the tempo rises (2 at the bottom, 32 near the top), and stepTempo snaps to
     * these values while getTempoStep reports the gap around the current tempo.
     */
    private static final int[] tempoTable = new int[] {
      0x14, // 20
      0x16, // 22
      0x18, // 24
      0x1a, // 26
      0x1c, // 28
      0x1e, // 30
      0x20, // 32
      0x22, // 34
      0x24, // 36
      0x26, // 38
      0x28, // 40
      0x2a, // 42
      0x2c, // 44
      0x2e, // 46
      0x30, // 48
      0x32, // 50
      0x34, // 52
      0x36, // 54
      0x38, // 56
      0x3a, // 58
      0x3c, // 60
      0x3f, // 63
      0x42, // 66
      0x45, // 69
      0x48, // 72
      0x4c, // 76
      0x50, // 80
      0x54, // 84
      0x58, // 88
      0x5c, // 92
      0x60, // 96
      0x64, // 100
      0x68, // 104
      0x6c, // 108
      0x70, // 112
      0x74, // 116
      0x78, // 120
      0x7e, // 126
      0x84, // 132
      0x8a, // 138
      0x90, // 144
      0x98, // 152
      0xa0, // 160
      0xa8, // 168
      0xb0, // 176
      0xb8, // 184
      0xc0, // 192
      0xc8, // 200
      0xd0, // 208
      0xd8, // 216
      0xe0, // 224
      0xe8, // 232
      0xf0, // 240
      0xfc, // 252
     0x108, // 264
     0x114, // 276
     0x120, // 288
     0x130, // 304
     0x140, // 320
     0x150, // 336
     0x160, // 352
     0x170, // 368
     0x180, // 384
     0x190, // 400
     0x1a0, // 416
     0x1b0, // 432
     0x1c0, // 448
     0x1d0, // 464
     0x1e0, // 480
     0x1f8, // 504
     0x210, // 528
     0x228, // 552
     0x240, // 576
     0x260, // 608
     0x280, // 640
     0x2a0, // 672
     0x2c0, // 704
     0x2e0, // 736
     0x300, // 768
     0x320, // 800
     0x340, // 832
     0x348, // 840
    };

    /**
     * Bounds used by setTempo to clamp every stored tempo: index 81 is the last entry, so the
     * range is 20 to 840.
     */
    private static final int minTempo = tempoTable[0];
    private static final int maxTempo = tempoTable[81];

    /**
     * Set from the supports.mixing system property in the constructor; while false, playBeat
     * closes the previous track's player before switching to another track.
     */
    private static boolean supportsMixing = false;
    /**
     * Sum of all demo option weights, 8 options of 10 giving 80; canContinue uses it to turn
     * elapsed time into a progress percentage.
     */
    private static int totalChance = 0;
    /**
     * Demo presets stepped through by canContinue, each with weight 10. A beat sound of -1 makes
     * applyConfig switch to visual mode, and UNSET keeps the current sound; the volume is given as
     * the text of UNSET, so applyConfig leaves the volume alone.
     */
    private static SettingsEntry[] soundOptions = {

      new SettingsEntry(10, new PresetSettings("Audio 3 Beats",
      		"60",
      		"3",
      		String.valueOf(PresetSettings.UNSET),
  		PresetSettings.UNSET)),
  		
      new SettingsEntry(10, new PresetSettings("Visual 2 Beats",
      		"60",
      		"2",
      		String.valueOf(PresetSettings.UNSET),
  		-1)),
  		
      new SettingsEntry(10, new PresetSettings("Audio Fast",
      		"240",
      		"4",
      		String.valueOf(PresetSettings.UNSET),
  		PresetSettings.UNSET)),
  		
      new SettingsEntry(10, new PresetSettings("Visual Flash",
      		"120",
      		"0",
      		String.valueOf(PresetSettings.UNSET),
  		-1)),
  		
      new SettingsEntry(10, new PresetSettings("Audio Additive",
      		"120",
      		"3+2+2",
      		String.valueOf(PresetSettings.UNSET),
  		PresetSettings.UNSET)),
  		
      new SettingsEntry(10, new PresetSettings("Visual Additive",
      		"120",
      		"3+2+2",
      		String.valueOf(PresetSettings.UNSET),
  		-1)),
  		
      new SettingsEntry(10, new PresetSettings("Audio Triplets",
      		"120",
      		"2,3",
      		String.valueOf(PresetSettings.UNSET),
  		PresetSettings.UNSET)),
  		
      new SettingsEntry(10, new PresetSettings("Visual Triplets",
      		"60",
      		"2,3",
      		String.valueOf(PresetSettings.UNSET),
  		-1)),
    };

    static {
	// Record weighted ranges
	for (int i = 0; i < soundOptions.length; i++)
	    totalChance += soundOptions[i].index;
    }

    @Override
    protected final boolean allowTrial() {
        return true;
    }

    @Override
    protected final String getAppSeed() {
	return "uk.co.zenleza.midp.metronome.Metronome";
    }

    /**
     * Builds the menu entries, attaches icons, registers help text, reads the mixing property,
     * then builds the sound vectors, clears tap state and creates the beat timer. All of this must
     * be in place before the first processState pass uses the timer and the vectors.
     */
    public Metronome(AppContext context) {
	super(context);
	stopCommand = new MenuEntry("Stop", platformType, 1);
	concertACommand = new MenuEntry("Conc-A", 1, 2);
	visualCommand = new MenuEntry("Visual", 1, 2);
	audioCommand = new MenuEntry("Audio", 1, 2);
	keypadMenuCommand = new MenuEntry("Keypad Menu", 5, 3);
	chooseSoundCommand = new MenuEntry("Choose Sound", 1, 20);
	audioBoostCommand = new MenuEntry("Audio Boost", 1, 2);
	new MenuEntry("Advanced", 1, 20);
	favouritesCommand = new MenuEntry("Favourites", 1, 2);

	ImageData imageData;
	imageData = LicenceManager.loadImage("/images/ic_action_play.png");
	// loadImage may return null when an image is missing; the command then keeps no icon rather
	// than failing.
	if (imageData != null) cacheImage(startCommand, imageData);
	imageData = LicenceManager.loadImage("/images/ic_action_stop.png");
	if (imageData != null) {
	    cacheImage(stopCommand, imageData);
	    // The exit command reuses the stop icon.
	    cacheImage(this.exitCommand, imageData);
	}
	imageData = LicenceManager.loadImage("/images/ic_action_accept.png");
	if (imageData != null) {
	    cacheImage(ScreenController.okCommand, imageData);
	    cacheImage(ScreenController.selectCommand, imageData);
	}

	int i;
	display.putHelp(getAppName(), "" +
		"Audio or Visual Metronome.\n" +
		"* Change Tempo, Volume and Beats - use the numeric keys; or UP, DOWN, LEFT and RIGHT navigation keys; or touch screen if supported.\n" +
		"* Hold the keys down for a quick change.\n" +
		"* Detect tempo by repeated taps of space or 0");

	Object[] labelsAndHints = MetronomeStrings.labelsAndHints;
	// The help array is a flat list of label and hint pairs, so i advances by two and element i+1
	// is the hint for label i.
	for (i = 0; i < labelsAndHints.length; i += 2) {
	    display.putHelp(labelsAndHints[i], labelsAndHints[i + 1]);
	}

	String key = System.getProperty("supports.mixing");
	// Only the text "true", in any letter case, turns mixing on; any other value or an absent
	// property leaves it off.
	if (key != null && key.toLowerCase().equals("true")) {
	    supportsMixing = true;
	}

	// Maps each record id, boxed as an Integer, to the bytes last loaded or defaulted by
	// loadRecords.
	recordCache = new Hashtable();

	initSounds();
	resetTapState();

	beatTimer = new FrameTimer();
    }

    /**
     * Returns screenMode: 0 for normal control, 1 while the keypad menu is shown.
     */
    public final int getMode() {
	return screenMode;
    }

    /**
     * Clears the tap tempo session. A measuredTempo of 0 means no tapping, which is one of the
     * conditions processState needs before it schedules beats.
     */
    private void resetTapState() {
	tapAverage = new FixedDecimal(0);
	tapCount = 0;
	tapPending = false;
	lastTapTime = 0L;
	measuredTempo = 0;
    }

    /**
     * Closes each prepared player in the cache and then empties it. An entry whose value is a
     * building Thread is not a SoundSource, so it is only dropped; when run finishes it finds no
     * entry of its own and does not store the player.
     */
    private void clearPlayers() {
	Object o;
	synchronized (playerCache) {
	    Enumeration e = playerCache.elements();
	    while (e.hasMoreElements()) {
		o = e.nextElement();
		if (o instanceof SoundSource)
		    ((SoundSource)o).close();
	    }
	    playerCache.clear();
	}
    }

    /**
     * Closes the players of the current tracks and removes them from the cache, then picks new
     * tracks from data offsets 5, 8 and 7. Anything that changes those offsets, the tempo or the
     * pattern must call this so the next playBeat prepares fresh players.
     */
    private void updateTracks() {
	SoundSource currentPlayer;

	stopCurrentPlayer();

	synchronized (playerCache) {
	    if (beatTrack != null) {
		currentPlayer = beatTrack.getPlayer();
		currentPlayer.close();
		playerCache.remove(currentPlayer);
	    }
	    // The bell track may be the same object as the beat track; this check keeps it from being
	    // closed and removed twice.
	    if (bellTrack != null && bellTrack != beatTrack) {
		currentPlayer = bellTrack.getPlayer();
		currentPlayer.close();
		playerCache.remove(currentPlayer);
	    }
	    if (concertATrack != null) {
		currentPlayer = concertATrack.getPlayer();
		currentPlayer.close();
		playerCache.remove(currentPlayer);
	    }

	    // The stored indexes refer to the vectors after prepareAll dropped unusable sounds. onPause
	    // resets any index that is out of range to 0.
	    this.beatTrack = (PlaybackState) beatSequences.elementAt(data[5]);

	    this.concertATrack = (PlaybackState) concertASequences.elementAt(data[8]);
	    // elementAt throws ArrayIndexOutOfBoundsException when the bell index is past the end, for
	    // example when prepareAll removed every bell sound; the beat track then plays the accents
	    // too.
	    try {
		this.bellTrack = (PlaybackState) bellSequences.elementAt(data[7]);
	    }
	    catch (ArrayIndexOutOfBoundsException e) {
		this.bellTrack = this.beatTrack;
	    }

	    // A sequence player, or a MIDI tone player with more than one tone, produces its own
	    // accented notes, so the bell track is set to the beat track. In the sequence case the
	    // boost at offset 14 sets the polyphony.
	    currentPlayer = this.beatTrack.getPlayer();
	    if (currentPlayer instanceof MidiSequencePlayer) {
		MidiSequencePlayer player = (MidiSequencePlayer) currentPlayer;
		this.bellTrack = this.beatTrack;
		player.setPolyphony((int)data[14]);
		super.dispatchPending();
	    }
	    else if (currentPlayer instanceof MidiTonePlayer
		     && ((MidiTonePlayer) currentPlayer).getToneCount() > 1) {
		this.bellTrack = this.beatTrack;
	    }
	}
    }

    /**
     * Ends playback and concert-A mode, clears the visual pattern and any screen message, and
     * stops the active continuous player.
     */
    private void stopPlayback() {
	playing = false;
	concertAMode = false;
	// A value of 1 is already in the past, so processState() leaves the keypad menu on its next pass.
	if (this.screenMode == 1)
	    autoReturnTime = 1L;
	if (mainScreen != null)
	    MetronomeScreen.setBeatPattern(null);

	stopCurrentPlayer();

	if (mainScreen != null) {
	    mainScreen.setMessage(null);
	    mainScreen.invalidate();
	}
    }

    /**
     * Stops the continuous player only when it reports state 400, the state that processState
     * treats as still playing, and forgets it. If a sequence is being built, the beat player is
     * also closed. Every exception is swallowed, so this can be called from error paths.
     */
    private void stopCurrentPlayer() {
	try {
	    SoundSource currentPlayer = this.currentPlayer;
	    if (currentPlayer != null) {
		if (currentPlayer.getState() == 400) {
		    try {
			currentPlayer.stop();
		    } catch (Exception e) {}
		}
		this.currentPlayer = null;
	    }
	    if (sequenceThread != null) {
		beatTrack.getPlayer().close();
	    }
	}
	catch (Exception e) {
	}
    }

    /**
     * Called on a late or failed beat. It adds 5 to the miss count of the accent (index 0) or
     * normal (index 1) kind. Once the count passes 15, and more than 2 s have passed since the
     * beat clock started, the track level drops by 16. That level scales the note length in
     * playBeat. Example: level 100 becomes 84, then 68, and the number of dots shown is
     * (100-68)*6/100 = 1. A level that falls below 10, including a negative byte, leads to state
     * 1001 and the missing beats dialog; a level of exactly 0 is raised to 10 instead.
     */
    private void regulateTempo() {
	int tones;
	PlaybackState track = beatTrack;
	if (isAccentBeat()) {
	    track = bellTrack;
	    tones = 0;
	} else {
	    tones = 1;
	}
	if (track != null) {
	    missedBeatCounts[tones] += 5;
	    long t = System.currentTimeMillis();
	    if (missedBeatCounts[tones] > 15 && t - beatStartTime > 2000L) {
		byte smaller = (byte)(track.getLevel() - 16); // Reduce faster
		if (smaller == 0)
		    smaller = 10;
		if (smaller >= 10) {
		    track.setLevel(smaller);
		    int dots = (100 - smaller) * 6 / 100;
		    String s = "";
		    while (dots-- > 0)
			s += ".";
		    mainScreen.setMessage("Missed beats.\nRegulating " + s + "\nPlease wait.");
		    regulating = true;
		}
		else
		    setState(1001);
		// Resets the count to 5 after acting, so about three more misses are needed before the
		// next reduction.
		missedBeatCounts[tones] = 5;
	    }
	}
    }

    /**
     * Offset 0 holds beats per bar when it is not negative. Example: with 4, beats 4, 8 and 12 are
     * accented. Beat 0, a negative named pattern and 0 beats per bar give no accent here.
     */
    private boolean isAccentBeat() {
	int accentCount = readByte(0);
	return accentCount >= 0 && accentCount != 0 && beatCounter > 0 && beatCounter % accentCount == 0;
    }

    /**
     * Picks the track, volume and pitch for one beat, makes sure the track's player is prepared or
     * is being prepared, then plays it. The whole body holds the playerCache lock, so it cannot
     * interleave with updateTracks, clearPlayers or the end of run.
     */
    private void playBeat() {
	synchronized (playerCache) {
	    PlaybackState track = null;
	    select: {
		int volume, pitch;
		try {
		    volume = readByte(6);
		    if (concertAMode) {
			track = concertATrack;
			volume = readByte(9);
			pitch = 0;
		    }
		    else if (isAccentBeat()) {
			// When accents come from the same multi-tone MIDI player as the beats, the accent is
			// played as a different tone of that player instead of through a separate bell.
			track = bellTrack;
			if (bellTrack == beatTrack && beatTrack.getPlayer() instanceof MidiTonePlayer)
			    pitch = MidiTonePlayer.getAccentTone();
			else
			    pitch = 0;
		    }
		    else {
			track = beatTrack;
			pitch = 0;
		    }
		}
		catch (Exception e) {
		    break select;
		}

		try {
		    // Without mixing, only one player may hold the audio device, so the previous track's
		    // player is closed and removed from the cache before another is used.
		    if (track != activeTrack && activeTrack != null && !supportsMixing) {
			SoundSource previous = activeTrack.getPlayer();
			previous.close();
			playerCache.remove(previous);
		    }

		    activeTrack = track;
		    SoundSource player = track.getPlayer();
		    // The cache value is the player once it is prepared. While a background thread is
		    // still building its sequence, the value is that Thread. Only a SoundSource value
		    // goes on to play, so beats are skipped until run() replaces the entry.
		    Object cached = playerCache.get(player);
		    if (cached == null) {
			player.setVolume((byte)volume);
			if (player instanceof MidiSequencePlayer) {
			    MidiSequencePlayer sequencePlayer = (MidiSequencePlayer) player;
			    if (track != concertATrack) {
				// The sequence is prepared on its own thread, see run()
				sequencePlayer.setPolyphony((int) data[14]);
				// Concert-A sequences are prepared here at once with polyphony -2; beat sequences
				// depend on tempo, pattern and length and are handed to run on a new thread.
				sequenceThread = new Thread(this);
				sequenceThread.start();
				cached = sequenceThread;
			    }
			    else {
				((MidiSequencePlayer) player).setPolyphony(-2);
				player.prepare();
				cached = player;
			    }
			}
			else {
			    player.prepare();
			    cached = player;
			}
			// Playback may have stopped while the player was being prepared; returning here leaves
			// no cache entry, so a later start prepares it again.
			if (!playing)
			    return;
			playerCache.put(player, cached);
		    }

		    if (cached != null && cached instanceof SoundSource) {
			player.setVolume((byte)volume);
			if (track == concertATrack && mmapiAvailable && findBeatSound() != null) {
			    findBeatSound();
			}

			// Continuous tracks play by themselves: the player becomes currentPlayer, and
			// processState then only watches its state. Looping is turned on for concert-A, or
			// when the sequence length at offset 63 is 0.
			if (track.isContinuous()) {
			    currentPlayer = player;
			    if (readByte(63) == 0 || track == concertATrack)
				player.enableLooping();
			    player.setPosition(0);
			    player.start();
			    return;
			}

			// Note length for single-shot players. Example: at 120 BPM, 60000/120*80/100 = 400 ms;
			// at beat level 100 the speed factor is 400, capped to 200.
			int msPerBeat = 60000 / (int) readLong(1) * 80 / 100;
			int speedFactor = beatTrack.getLevel() * msPerBeat / 100;
			if (speedFactor > 200)
			    speedFactor = 200;

			// pendingStart is set only on the first beat after a restart at 60 BPM or more;
			// priming before and after that first note and then returning skips the normal end of
			// the method.
			if (pendingStart)
			    player.prime();

			player.play(pitch, speedFactor);
			if (pendingStart) {
			    player.prime();
			    pendingStart = false;
			    return;
			}
		    }
		    return;
		}
		catch (Exception e) {
		}
	    }
	    // Reached when choosing the track or playing failed; for single-shot tracks the failure
	    // counts as a missed beat.
	    if (!track.isContinuous()) {
		regulateTempo();
	    }
	}
    }

    /**
     * Opens the setup form limited to the three sound choices.
     */
    private void chooseSound() {
	String[] items = {
	    "Beat Sound",
	    "Concert-A Sound",
	    "Bell Sound",
	};
	showSetupMenu("Choose Sound", items);
    }

    /**
     * Returns the first LatencyControl of the concert-A player. It gives null unless the MMAPI
     * property is present, concert-A mode is on and a concert-A track exists, and also when
     * reading the controls fails.
     */
    private Control findBeatSound() {
	if (mmapiAvailable && concertAMode && concertATrack != null) {
	    try {
		Control[] c = concertATrack.getPlayer().getControls();
		if (c != null) {
		    for (int i = 0; i < c.length; i++) {
			Control control = c[i];
			if (control instanceof LatencyControl)
			    return control;
		    }
		}
	    }
	    catch (Exception e) {}
	}
	return null;
    }

    /**
     * @param mode 0 normal, 1 keypad menu
     */
    public final void setMode(int mode, boolean repaint) {
	// Modes change only while offset 65 selects keypad control. lastMode keeps the last mode other
	// than the keypad menu, so opening the menu twice does not overwrite it. Entering the menu
	// sets the auto-return time: 2 s if an earlier return is still pending, otherwise 5 s.
	if (isSoundOn()) {
	    if (this.screenMode != 1)
		this.lastMode = this.screenMode;
	    this.screenMode = mode;
	    if (mode == 1) {
		long l = System.currentTimeMillis();
		autoReturnTime = l + (autoReturnTime > l ? 2000L : 5000L);
	    }
	    else
		autoReturnTime = 0L;
	    if (repaint) {
		super.dispatchPending();
		if (mainScreen != null)
		    mainScreen.refresh();
	    }
	}
    }

    /**
     * Marks settings changed so the next scheduling pass restarts the beat clock, then returns
     * from the keypad menu.
     */
    final void startPlaying() {
	settingsChanged = true;
	playing = true;
	setMode(lastMode, false);
	super.dispatchPending();
    }

    final boolean isPlaying() {
	return this.playing;
    }

    /**
     * True while playing in visual mode with one beat per bar and no tap session.
     */
    public final boolean isIdleVisual() {
	return playing && measuredTempo == 0 && data[64] == 1 && readByte(0) == 1;
    }

    /**
     * A negative pattern index -i-1 shows beatPatternNames[i]; for example -3 gives "3+4" with the
     * defaults. A non-negative index, or one past the names, is shown as its number.
     */
    public final String getBeatPatternText() {
	int pattern = readByte(0);
	if (pattern < 0) {
	    int index = -pattern-1;
	    if (index < beatPatternNames.length)
		return beatPatternNames[index];
	}
	return String.valueOf(pattern);
    }

    public final BeatPattern getBeatPattern() {
	return beatPattern;
    }

    public final boolean isSettingsChanged() {
	return settingsChanged;
    }

    public final int getBeatCounter() {
	return beatCounter;
    }

    /**
     * Walks the tempo table to find the gap around the current tempo. Example: 120 is an entry;
     * its gap below is 4 and above is 6, so 6 is returned. For 121, the loop stops at 126 and
     * returns 126-120 = 6. A tempo under 22 returns 2, and one past the table returns the last
     * gap, 8.
     */
    public final int getTempoStep() {
	int tempo = (int)readLong(1);
	int i;
	int step, last;
	last = minTempo;
	step = 0;
	for (i = 1; i < tempoTable.length; i++) {
	    step = tempoTable[i];
	    step = step - last;
	    if (tempo == tempoTable[i]) {
		if (tempoTable[i] < maxTempo)
		    step = Math.max(step, tempoTable[i + 1] - tempoTable[i]);
		break;
	    }
	    if (tempo < tempoTable[i])
		break;
	    last = tempoTable[i];
	}
	return step;
    }

    public final boolean isConcertAMode() {
	return concertAMode;
    }

    /**
     * Returns the stored latency at offset 10 when a LatencyControl is reachable, otherwise
     * Integer.MIN_VALUE to mean no value.
     */
    public final int getLatency() {
	return mmapiAvailable && findBeatSound() != null ? (int) readLong(10) : Integer.MIN_VALUE;
    }

    public final int getVolume() {
	return readByte(concertAMode ? 9 : 6);
    }

    public final boolean isVisualMode() {
	return data[64] == 1;
    }

    @Override
    protected Component createForm() {
	// The screen is created once and reused on later calls.
	if (mainScreen == null)
	    mainScreen = new MetronomeScreen(this);
	return mainScreen;
    }

    /**
     * Called repeatedly by the base class with the time it may wait. This method may shorten that
     * time so the loop returns by the next beat. State 1 is normal running, and states 1001 to
     * 1003 show dialogs. Any Throwable stops playback before it is rethrown unchanged.
     */
    @Override
    protected void processState(long duration) {
	try {
	    long now = System.currentTimeMillis();
	    // A stopped application still gets its continuous sound stopped on every pass.
	    if (isStopped()) {
		stopCurrentPlayer();
		super.processState(duration);
	    } else {
		if (this.state == 1) {
		    if (messageUntil != 0L && now > messageUntil) {
			mainScreen.setMessage(null);
			messageUntil = 0L;
		    }
		    // Set by changeBeat(0): shows the Beat Pattern dialog. Clearing lastPattern then
		    // forces the pattern to be handled again below.
		    if (resetPatternPending) {
			showSetupMenu("Beat Pattern", new String[] {
			    "Beat Pattern",
			});
			lastPattern = Integer.MIN_VALUE;
			resetPatternPending = false;

			super.dispatchPending();
			if (mainScreen != null)
			    mainScreen.refresh();
		    }

		    int tempo = (int) readLong(1);
		    int pattern = readByte(0);
		    int sequenceLength = readByte(63);
		    boolean clear = false;
		    // A named pattern in audio mode needs a sequence beat sound; with any other sound a
		    // warning is shown and the pattern falls back to index 0.
		    if (pattern < 0 && data[64] != 1 &&
			!(beatTrack.getPlayer() instanceof MidiSequencePlayer))
			{
			    showMessage("Setup", (Object) beatPatternWarning);
			    pattern = setPatternIndex(0);
			}
		    // Sequence players hold a sequence built for one tempo and length, so a change of
		    // either rebuilds the tracks.
		    if (tempo != lastTempo || sequenceLength != lastSequenceLength) {
			updateTracks();
			clear = true;
		    }
		    // For a named pattern, the name is parsed into beatPattern. A name that fails to
		    // parse, or an index past the names, resets the pattern to 0.
		    if (pattern != lastPattern) {
			if (beatTrack.getPlayer() instanceof MidiSequencePlayer)
			    updateTracks();
			clear = true;
			beatPattern = null;
			if (pattern < 0) {
			    beatPattern = null;
			    if (pattern < 0) {
				int patternIndex = -pattern-1;
				try {
				    String pat = beatPatternNames[patternIndex];
				    beatPattern = new BeatPattern(pat);
				} catch (Exception e) {
				}
			    }
			    if (beatPattern == null) {
				pattern = setPatternIndex(0);
			    }
			}
		    }
		    if (tapStarted) {
			clear = true;
			tapStarted = false;
		    }

		    // Forgetting currentPlayer sends the scheduler back to the normal beat path, so a
		    // rebuilt continuous player is started again.
		    if (clear) {
			currentPlayer = null;
			if (mainScreen != null)
			    MetronomeScreen.setBeatPattern(null);
		    }
		    lastTempo = tempo;
		    lastPattern = pattern;
		    lastSequenceLength = sequenceLength;

		    int tPriority = Thread.currentThread().getPriority();
		    // Beats are scheduled only while playing, not tapping, past the trial pause (or
		    // licensed or in the demo), with a positive tempo and at least 1 s after the last
		    // change. That last condition keeps rapid key presses from restarting the sound each
		    // time.
		    scheduling: {
			if (playing && measuredTempo == 0
			    && (pauseUntil == 0L || isLicensed() || isDemoRunning())
			    && tempo > 0
			    && System.currentTimeMillis() - lastChangeTime >= 1000L) {
			    // While beats are scheduled, the thread priority is raised by up to 3, capped at
			    // MAX_PRIORITY; the else branch below restores NORM_PRIORITY.
			    if (tPriority == Thread.NORM_PRIORITY) {
				int raised = Math.min(tPriority + 3, Thread.MAX_PRIORITY);
				Thread.currentThread().setPriority(raised);
			    }
			    // While visual mode is active, host.reset keeps the screen on during any second whose
			    // count is a multiple of 10.
			    if (data[64] == 1 && (int)(now / 1000L) % 10 == 0)
				host.reset();
			    // Restarts the beat clock, with the first beat one period later. Example: at 120
			    // BPM, nextBeatTime is the start plus 500 ms. The miss counts start at -5, which
			    // gives a short grace period.
			    if (settingsChanged) {
				beatStartTime = System.currentTimeMillis();
				pendingStart = true;
				if (tempo < 60)
				    pendingStart = false;
				int nextBeatDelay = 60000 / (int) readLong(1);
				nextBeatTime = beatStartTime + nextBeatDelay;
				beatTimer.reset(nextBeatDelay);
				beatCounter = 0;
				missedBeatCounts[0] = -5;
				missedBeatCounts[1] = -5;
			    }
			    boolean reschedule = settingsChanged;
			    if (settingsChanged) {
				super.dispatchPending();
				if (mainScreen != null)
				    mainScreen.refresh();
				settingsChanged = false;
			    }
			    // A continuous player runs by itself; once it leaves state 400, for example at the
			    // end of a finite sequence, playback stops.
			    if (currentPlayer != null && !reschedule) {
				// -- Continue if still playing --
				if (currentPlayer.getState() != 400) {
				    stopPlayback();
				    super.dispatchPending();
				    if (mainScreen != null)
					mainScreen.refresh();
				}
			    } else if (concertAMode) {
				// Concert-A starts its continuous player through playBeat; afterwards
				// currentPlayer is set, so later passes take the branch above.
				playBeat();
			    } else {
				int beatsPerMinute = (int) readLong(1);
				if (beatsPerMinute > 0) {
				    // Visual tuplet patterns are drawn by the screen itself, so no beats are timed
				    // here; a message appears when the screen cannot show every beat at this
				    // tempo.
				    if (beatPattern != null && data[64] == 1 && beatPattern.isTuplet()) {
					MetronomeScreen.setBeatPattern(beatPattern);
					if (!mainScreen.canShowAllBeats()) {
					    mainScreen.setMessage("Missing beats\nat this tempo.\nSwitch to Audio\nto hear beats");
					    messageUntil = System.currentTimeMillis() + 5000L;
					}
				    } else {
					long t1 = System.currentTimeMillis();
					long delay = 0L;
					// Timing is done here unless an audio beat track is continuous. In that case
					// delay stays 0 and playBeat starts the continuous player.
					if (!(beatTrack.isContinuous() && data[64] != 1)) {
					    // While the timer still has time left, the wait for the caller is
					    // shortened to that time and the scheduling block ends.
					    long remaining = beatTimer.remainingDelay(t1);
					    if (remaining > 0L) {
						if (remaining < duration)
						    duration = remaining;
						break scheduling;
					    }
					    int lastDelay = beatTimer.endFrame();
					    if (!beatTrack.isContinuous()) {
						// An endFrame value above 10 counts as a late beat and feeds
						// regulateTempo. Otherwise the miss count of this beat kind drops by one,
						// and once it goes below 0 while regulating, the message expires on the
						// next pass.
						if (-lastDelay < -10L) {
						    regulateTempo();
						    beatTimer.resetStats();
						} else {
						    int n = (isAccentBeat() ? 0 : 1);
						    missedBeatCounts[n]--;
						    if (regulating && missedBeatCounts[n] < 0) {
							messageUntil = System.currentTimeMillis();
							regulating = false;
						    }
						}
					    }
					    t1 = System.currentTimeMillis();
					    if (lastDelay > 0)
						delay = nextBeatTime - t1;
					    else
						delay = 0L;
					}
					if (delay <= 0L) {
					    // The beat number comes from elapsed time rather than a counter, so a late
					    // pass jumps to the correct beat. Example: at 120 BPM and 1750 ms after
					    // the start, 1750*120/60000 = 3.
					    beatCounter = (int)((t1 - beatStartTime) * beatsPerMinute / 60000);
					    if (data[64] == 1) {
						if (System.currentTimeMillis() - lastChangeTime >= 1000L)
						    mainScreen.flashBeat();
					    } else {
						playBeat();
					    }
					    // The next beat time is 1 ms past the exact boundary, so the division on
					    // that pass yields the next count. Example: beat 3 at 120 BPM gives start
					    // + 1 + 4*500 = start + 2001.
					    nextBeatTime = 1L + beatStartTime + (beatCounter + 1) * 60000L / beatsPerMinute;
					    delay = nextBeatTime - System.currentTimeMillis();
					}

					delay = Math.max(0L, delay);

					// The timer's frame delay can shorten the caller's wait further, so it comes
					// back in time for the next beat.
					long nextDelay = beatTimer.beginFrame(delay);
					if (nextDelay < duration)
					    duration = nextDelay;
				    }
				}
			    }
			} else {
			    if (tPriority != Thread.NORM_PRIORITY)
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			    stopCurrentPlayer();
			}
		    }
		    // A tap session ends 2 s after the last tap. Otherwise a due keypad auto-return
		    // switches back to lastMode.
		    if (lastTapTime > 0L && now - lastTapTime > 2000L) {
			resetTapState();
			super.dispatchPending();
			if (mainScreen != null)
			    mainScreen.refresh();
		    } else if (autoReturnTime > 0L && autoReturnTime < now) {
			autoReturnTime = 0L;
			setMode(lastMode, true);
		    }
		}
		if (this.state == 1) {
		    // In the trial, once the pause after a change ends, the tempo is rounded to a multiple
		    // of 60 and named patterns are limited to three; the reasons are queued as one
		    // message.
		    if (!isLicensed() && !isDemoRunning()) {
			StringBuffer message = new StringBuffer();
			if (pauseUntil != 0L && now > pauseUntil) {
			    pauseUntil = 0L;
			    int tempo = (int) readLong(1);
			    // During the trial the tempo is rounded to the nearest multiple of 60. 100 becomes
			    // 120 and 89 becomes 60. A result of 0 becomes 60.
			    int newTempo = (tempo + 30) / 60 * 60;
			    if (newTempo == 0)
				newTempo = 60;
			    if (tempo != newTempo) {
				message.append("\nTempo " +
					       (tempo == 0 ? 60 : tempo) +
					       " is not allowed until " +
					       getAppName() +
					       " is licensed." +
					       " Tempo settings 60, 120, 180, 240 available during trial." +
					       " Nearest available is " + newTempo);
				setTempo(newTempo);
			    }
			    settingsChanged = true;
			    int pattern = readByte(0);
			    if (pattern < 0) {
				String patternText = getBeatPatternText();
				// The pattern text plus a trailing space is looked up in the allowed list; "2,3"
				// matches, while "4,5" is replaced by "2,3".
				if (!patternText.equals("0")
				    && "2,3 or 3+2+2 or 3,4 ".indexOf(patternText + " ") < 0) {
				    applyPatternInput(pattern, "2,3");
				    message.append("\nBeat pattern " +
						   patternText +
						   " is not allowed until " +
						   getAppName() +
						   " is licensed." +
						   " Please use 2,3 or 3+2+2 or 3,4 ");
				}
			    }
			}
			if (message.length() > 0)
			    queueMessage("Information", message);
		    }
		    super.processState(duration);
		} else {
		    settingsChanged = true;
		    String question;
		    MenuEntry choice;
		    switch (this.state) {
		    case 1001:
			{
			    // Closes every player first, so the retry starts from freshly prepared players;
			    // the track level goes back to 100 and the tracks are rebuilt after any sound
			    // choice.
			    clearPlayers();
			    question = "Missing beats at this tempo. Press 'OK' " +
				(data[64] == 1 ? "to retry" : "to retry same sound") +
				" or 'Choose Sound'" +
				(data[64] == 1 ? "" : " to choose another sound") +
				".";
			    MenuEntry[] buttons = new MenuEntry[] {
				okCommand,
				chooseSoundCommand
			    };
			    choice = display.showAlert("Information",
					    new FormItem[] {
						new TextItem(null, question),
					    },
					    buttons);
			    if (activeTrack != null)
				activeTrack.setLevel((byte)100);
			    if (choice != okCommand && choice == chooseSoundCommand)
				chooseSound();
			    updateTracks();
			    setState(1);
			}
			break;
		    // Reached from adjustValue when volume is raised past 100. Audio Boost is offered only
		    // for a sequence beat sound, with no pending messages, boost under 15 and concert-A
		    // off.
		    case 1003:
			{
			    if (isDemoRunning()) {
				startTimer();
			    }
			    Form form = new Form("Volume");
			    StringBuffer sb = new StringBuffer();
			    Vector menuItems = new Vector();
			    menuItems.addElement(cancelCommand);
			    menuItems.addElement(chooseSoundCommand);
			    sb.append("\nVolume already at 100%.\n\nYou can ");
			    if (beatTrack != null &&
				beatTrack.getPlayer() instanceof MidiSequencePlayer &&
				pendingMessages.size() == 0 &&
				readByte(14) < 15 &&
				!concertAMode) {
				sb.append("set Audio Boost or ");
				menuItems.addElement(audioBoostCommand);
			    }
			    question = sb.append("try another sound").toString();
			    form.addItem(new TextItem(null, question));
			    choice = display.showAlert("Information",
					    form,
					    menuItems);

			    if (choice == cancelCommand) {
				if (isDemoRunning()) {
				    stopTimer();
				}
			    }
			    else {
				stopPlayback();
				if (choice == audioBoostCommand) {
				    showSetupMenu("Audio Boost", new String[] {
					"Beat Volume",
					"Audio Boost",
				    });
				}
				else
				    chooseSound();
				updateTracks();
				if (isDemoRunning()) {
				    scheduleDemo();
				}
				dispatchPending();
			    }
			    setState(1);
			}
			break;
		    // For licence types 2 and up, the favourites screen is created on first use and run.
		    // On failure it is closed and dropped so the next attempt builds a new one, and the
		    // error is rethrown to the outer handler.
		    case 1002:
			{
			    Exception failure = null;
			    if (licenceType >= 2) {
				FavouriteSettingsScreen store = (FavouriteSettingsScreen) favouritesScreen;
				try {
				    if (store == null) {
					store = new FavouriteSettingsScreen(this);
					favouritesScreen = store;
				    }
				    store.runCommand(this, "(Main Menu)");
				}
				catch (Exception e) {
				    failure = e;
				}
				if (store != null && failure != null) {
				    store.close();
				    favouritesScreen = null;
				}
				if (failure != null)
				    throw failure;
			    }
			 }
			setState(1);
			dispatchPending();
			break;
		    default:
			super.processState(duration);
		    }
		}
	    }
	}
	catch (Throwable e) {
	    // Stops sound before the error leaves, so a failure never leaves a beat player running.
	    stopPlayback();
	    throw rethrowUnchecked(e);
	}
    }

    /**
     * Keeps the BPM slider's maximum 10 above its value, capped at maxTempo, and its value at
     * least minTempo; a value of 100 gives a maximum of 110. Each change is also passed to the
     * beat pattern controller.
     */
    @Override
    public final void onItemChanged(FormItem item) {
	String label = item.getLabel();
	if (label != null && label.startsWith("BPM")) {
	    ProgressItem pi = (ProgressItem) item;
	    int current = Math.max(pi.getProgress(), minTempo);
	    pi.setMax(Math.min(current + 10, maxTempo));
	    pi.setProgress(current);
	}
	if (beatPatternController != null)
	    beatPatternController.onChanged(item);
    }

    /**
     * Builds a form from the named items and shows it until Cancel, Demo, Reset or a valid apply.
     * A null list gives the full setup with Reset, Choose Sound and Demo. BPM, Beat Volume,
     * Concert-A Volume and Beats Per Bar appear only when a caller names them. Values read at
     * entry are compared at the end to decide whether playback must restart.
     */
    private void showSetupMenu(String mainTitle, String[] names) {
	int listType = mode;
	boolean fullMenu;

	if (names == null) {
	    names = new String[] {
		"Display Type",
		"Tempo",
		"Beat Pattern",
		"Beat Sound",
		"Concert-A Sound",
		"Bell Sound",
		"Audio Boost",
	        "Sequence Length (Mins)",
	        "Settings Control",
	    };
	    listType = 3;
	    fullMenu = true;
	} else
	    fullMenu = false;
	Form form;
	Vector offered;
	int i;

	offered = new Vector();
	for (i = 0; i < names.length; i++)
	    offered.addElement(names[i]);

	Vector items = new Vector();

	MenuEntry choice;

	int beatVolume = readByte(6);
	int boost = readByte(14);
	int bellSound = readByte(7);
	int beatSound = readByte(5);
	int concertAVolume = readByte(9);
	int sequenceMinutes = readByte(63);
	int displayType = readByte(64);
	int settingsControl = readByte(65);
	int beatsSetting = readByte(0);

	ChoicePanel displayPanel = null;
	if (offered.contains("Display Type")) {
	    displayPanel = new ChoicePanel("Display Type", mode, new String[] {
		    "Audio",
		    "Visual",
		});
	    displayPanel.selectChoice(displayType);
	    items.addElement(displayPanel);
	}

	int currentValue = (int)readLong(1);
	ProgressItem bpmItem = null;
	if (offered.contains("BPM")) {
	    int maxValue = Math.min(currentValue + 10, maxTempo);
	    bpmItem = new ProgressItem("BPM", true, maxValue, currentValue);
	    items.addElement(bpmItem);
	}
	EditItem tempoField = null;
	if (offered.contains("Tempo")) {
	    tempoField = new EditItem("Tempo", String.valueOf(currentValue), 3, 2);
	    items.addElement(tempoField);
	}

	ProgressItem beatVolItem = null;
	if (offered.contains("Beat Volume")) {
	    beatVolItem = new IntegerSlider("Beat Volume", 11, beatVolume, 0, 100);
	    items.addElement(beatVolItem);
	}
	ProgressItem concertAItem = null;
	if (offered.contains("Concert-A Volume")) {
	    concertAItem = new IntegerSlider("Concert-A Volume", 11, concertAVolume, 0, 100);
	    items.addElement(concertAItem);
	}
	// A named pattern, which is negative, shows as 0 on the beats per bar slider.
	int bar = readByte(0);
	if (bar < 0)
	    bar = 0;
	ProgressItem barItem = null;
	if (offered.contains("Beats Per Bar")) {
	    barItem = new IntegerSlider("Beats Per Bar", 21, bar, 0, 20);
	    items.addElement(barItem);
	}
	EditItem beatTypeItem;
	beatTypeItem = null;
	beatPatternController = null;
	EditItem seqLenCombo;
	if (offered.contains("Beat Pattern")) {
	    String patternValue = getBeatPatternText();
	    beatTypeItem =
		new EditItem("Beat Pattern", patternValue, 48, 0);
	    items.addElement(beatTypeItem);
	}

	seqLenCombo = null;
	if (offered.contains("Sequence Length (Mins)")) {
	    seqLenCombo = new EditItem("Sequence Length (Mins)",
				       String.valueOf(sequenceMinutes),
				       2,
				       2);
	    items.addElement(seqLenCombo);
	}

	ChoicePanel bellSeqCombo = null;
	ChoicePanel sequenceCombo;
	ChoicePanel concertACombo;

	if (offered.contains("Beat Sound")) {
	    sequenceCombo =
		new ChoicePanel("Beat Sound", listType, beatSequenceNames);
	    sequenceCombo.selectChoice(beatSound);
	    items.addElement(sequenceCombo);
	} else
	    sequenceCombo = null;

	if (bellSequences.size() > 0 && offered.contains("Bell Sound")) {
	    bellSeqCombo = new ChoicePanel("Bell Sound", listType, bellSequenceNames);
	    bellSeqCombo.selectChoice(bellSound);
	    items.addElement(bellSeqCombo);
	}
	int concertASound = readByte(8);
	concertACombo = null;
	if (offered.contains("Concert-A Sound")) {
	    concertACombo =
		new ChoicePanel("Concert-A Sound", listType, concertASequenceNames);
	    concertACombo.selectChoice(concertASound);
	    items.addElement(concertACombo);
	}

	ChoicePanel boostCombo = null;
	if (offered.contains("Audio Boost")) {
	    boostCombo = new ChoicePanel("Audio Boost", listType, boostNames);
	    // Selects the first boost level not below the stored boost; a stored 3 selects level 4 at
	    // index 3, and a value above 14 leaves index 0.
	    int boostIndex = 0;
	    for (i = 0; i < boostLevels.length; i++) {
		if (boost <= boostLevels[i]) {
		    boostIndex = i;
		    break;
		}
	    }
	    boostCombo.selectChoice(boostIndex);
	    items.addElement(boostCombo);
	}

	ChoicePanel controlMode = null;
	if (isSoundOn() && offered.contains("Settings Control")) {
	    controlMode = new ChoicePanel("Settings Control", mode, new String[] {
		    "Normal",
		    "Keypad Menu",
		});
	    controlMode.selectChoice(settingsControl);
	    items.addElement(controlMode);
	}

	Vector menuItems = new Vector();
	menuItems.addElement(ScreenController.selectCommand);
	menuItems.addElement(ScreenController.cancelCommand);
	if (fullMenu) {
	    menuItems.addElement(resetCommand);
	    menuItems.addElement(chooseSoundCommand);
	    menuItems.addElement("Demo");
	}
	String title = isDemoRunning() ? "Demo Setup" : mainTitle;
	form = new Form(title);
	for (int j = 0; j < items.size(); j++) {
	    FormItem formItem = (FormItem) items.elementAt(j);
	    form.addItem(formItem);
	    // The pattern controller is tied to the pattern field so onItemChanged can pass it edits
	    // made while the form is open.
	    if (formItem == beatTypeItem) {
		beatPatternController = new BeatPatternController(form, beatTypeItem);
	    }
	}
	form.setListener(this);

	// Show the form again after choosing sounds or after an invalid entry
	while (true) {
	    Command dialog = new Command(null, form, menuItems);
	    dialog.priority = 0;
	    dialog.kind = 6;
	    choice = display.runDialog(dialog);
	    if (choice == ScreenController.cancelCommand || choice == null) {
		return;
	    }
	    if (choice.getTitle() == "Demo") {
		enableDemo();
		return;
	    }

	    // Favourites are deleted only for licence types 2 and up and after confirmation; resetting
	    // settings calls onClose. State 2 follows when anything was reset, otherwise state 1.
	    if (choice == resetCommand) {
		boolean restart = false;
		if (licenceType >= 2 && confirm("Reset to defaults", "Do you want to delete all Favourites?")) {
		    restart = true;
		    try {
			if (favouritesScreen != null) {
			    ((FavouriteSettingsScreen)favouritesScreen).close();
			    favouritesScreen = null;
			}
			host.deleteRecordStore("Favourites");
		    }
		    catch (Exception e) {}
		}
		if (confirm("Reset to defaults", "Do you want to reset settings?")) {
		    display.showMessage((String) null);
		    onClose();
		    restart = true;
		}

		if (restart)
		    setState(2);
		else
		    setState(1);
		return;
	    }
	    // Sound choices are saved before the nested sound form opens so it shows them, and read
	    // back afterwards; the loop then shows this form again.
	    if (choice == chooseSoundCommand) {
		if (sequenceCombo != null)
		    data[5] = (byte)sequenceCombo.getSelectedIndex();
		if (bellSeqCombo != null)
		    data[7] = (byte)bellSeqCombo.getSelectedIndex();
		if (concertACombo != null)
		    data[8] = (byte)concertACombo.getSelectedIndex();
		// The nested sound form clears the shared pattern controller; this form's is put back.
		BeatPatternController patternController = beatPatternController;
		chooseSound();
		beatPatternController = patternController;
		if (sequenceCombo != null)
		    sequenceCombo.selectChoice(data[5]);
		if (bellSeqCombo != null)
		    bellSeqCombo.selectChoice(data[7]);
		if (concertACombo != null)
		    concertACombo.selectChoice(data[8]);
		continue;
	    }

	    try {
		if (displayPanel != null)
		    data[64] = (byte)displayPanel.getSelectedIndex();
		if (controlMode != null) {
		    data[65] = (byte)controlMode.getSelectedIndex();
		    this.screenMode = 0;
		    this.lastMode = 0;
		}
		// Beats per bar is applied before the pattern text, so a valid pattern entry overrides it.
		if (barItem != null) {
		    setPatternIndex(barItem.getProgress());
		}

		if (beatPatternController != null) {
		    String beatPatternText = beatTypeItem.refresh();
		    beatPatternText = beatPatternText.trim();
		    try {
			applyPatternInput(beatsSetting, beatPatternText);
		    }
		    catch (Exception e) {
			// The rethrown message is shown by the catch at the end of the loop, and the form
			// opens again for correction.
			throw
			    new Exception("Invalid beats per minute or beat pattern: " + beatPatternText +
					  "\n\nYou may choose the number of beats per bar or define a beat pattern" +
					  " for more complex bars. Enter the beat pattern in full, or choose the Type and Beats.\n\n" +
					  "Choose between Simple, Additive and Tuplet.\n" +
					  "Simple: eg. 4 for 4 beats per bar.\n" +
					  "Additive: eg. 3+2+2 for a seven beat bar sub divided into 3 beats + 2 beats + 2 beats.\n" +
					  "Tuplet: eg. 2,3 for a two beat bar with a triplet.\n" +
					  "2,3,5 adds a quintuplet as well as a triplet.\n" +
					  "The first number in each case is used with the tempo setting to determine the duration of each bar.\n");
		    }
		}

		if (bpmItem != null)
		    setTempo(bpmItem.getProgress());

		if (tempoField != null) {
		    // Unparsable tempo text becomes 0, which setTempo raises to minTempo.
		    int value = 0;
		    try {
			value = Integer.parseInt(tempoField.refresh());
		    }
		    catch (Exception e) {
		    }
		    setTempo(value);
		}

		if (sequenceCombo != null)
		    data[5] = (byte)sequenceCombo.getSelectedIndex();
		if (concertACombo != null)
		    data[8] = (byte)concertACombo.getSelectedIndex();
		// Volumes are applied as differences from their values at entry, so adjustValue can clamp
		// them and open the volume dialog.
		if (beatVolItem != null)
		    adjustValue(beatVolItem.getProgress() - beatVolume, 6);
		if (concertAItem != null)
		    adjustValue(concertAItem.getProgress() - concertAVolume, 9);
		if (boostCombo != null) {
		    int index = boostCombo.getSelectedIndex();
		    int boostLevel = boostLevels[index];
		    data[14] = (byte)boostLevel;
		}
		if (seqLenCombo != null) {
		    try {
			int minutes = Integer.parseInt(seqLenCombo.refresh());
			// Negative minute values are ignored; 0 keeps the automatic length chosen in
			// prepareSequence.
			if (minutes > 0 || minutes == 0)
			    data[63] = (byte)minutes;
		    } catch (Exception e) {}
		}

		if (bellSeqCombo != null)
		    data[7] = (byte)bellSeqCombo.getSelectedIndex();
		// Tempo and pattern changes are left to processState(), which compares against lastTempo and
		// lastPattern. Only sound, volume and display changes restart playback here.
		if (data[6] != beatVolume
		    || data[7] != bellSound
		    || data[8] != concertASound
		    || data[14] != boost
		    || data[64] != displayType
		    || data[5] != beatSound) {
		    stopPlayback();
		    updateTracks();
		    settingsChanged = true;
		    playing = true;
		    setMode(this.lastMode, false);
		    super.dispatchPending();
		}
		return;
	    }
	    catch (Exception e) {
		showMessage("Setup", (Object) e.getMessage());
	    }
	}
    }

    /**
     * Builds the beat, bell and concert-A vectors in display order, removes players that are not
     * enabled, then derives the default beat index, the pattern warning and the name arrays from
     * what remains. Anything that indexes these vectors must run after this.
     */
    private void initSounds() {

	boolean first = true;

	bellSequences = new Vector();
	beatSequences = new Vector();
	concertASequences = new Vector();

	// -- Beat sound sequences --

	int[][] blockNotes = {
	    { 0, 0x00030000, 115, 65 },
	    { 0, 0x00030000, 115, 60 },
	    { 0, 0x00030000, 115, 55 },
	    { 0, 0x00030000, 115, 50 },
	    { 0, 0x00030000, 115, 45, },
	};

	beatSequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Block Sequence",
									      blockNotes),
						   true));

	int[][] agogoNotes = {
	    { 0, 0x00030000, 113, 53 },
	    { 0, 0x00030000, 113, 60 },
	    { 0, 0x00030000, 113, 58 },
	    { 0, 0x00030000, 113, 56 },
	    { 0, 0x00030000, 113, 54 },
	};

	beatSequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Agogo Sequence",
									      agogoNotes),
						   true));

	beatSequences.addElement(new PlaybackState(3, new MidiTonePlayer("Wood Block",
									  new int[][] {
									      { 0, 115, 65 },
									      { 0x09, 0, 61 },
									  }),
						   false));

	int[][] bongoNotes = {
	    { 0x00, 0x00000009, 0x00, 61 },
	    { 0x00, 0x00000009, 0x00, 47 },
	    { 0x00, 0x00000009, 0x00, 60 },
	    { 0x00, 0x00000009, 0x00, 75 },
	    { 0x00, 0x00000009, 0x00, 56 },
	};

	beatSequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Bongo Sequence",
									      bongoNotes),
						   true));

	beatSequences.addElement(new PlaybackState(3, new MidiTonePlayer("Bongo",
									  new int[][] {
									      { 0x09, 0x00, 61 },
									      { 0x09, 0x00, 56 },
									  }),
						   false));

	int[][] celestaNotes = {
	    { 0, 0x00030000, 115, 65 },
	    { 0, 0x00030000, 8, 90 },
	    { 0, 0x00030000, 115, 60 },
	    { 0, 0x00030000, 115, 55 },
	    { 0, 0x00030000, 115, 50, },
	};

	beatSequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Celesta Sequence",
									      celestaNotes),
						   true));

	int[][] toneNotes = {
	    { 0, 0x00030000, 26, 95 },
	    { 0, 0x00030000, 26, 100 },
	    { 0, 0x00030000, 26, 85 },
	    { 0, 0x00030000, 26, 80 },
	    { 0, 0x00030000, 26, 75 },
	};

	beatSequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Tone Sequence",
									      toneNotes),
						   true));

	beatSequences.addElement(new PlaybackState(3, new MidiTonePlayer("Low Wood Block", 77),
						   false));

	beatSequences.addElement(new PlaybackState(4, new ToneSoundPlayer("Low Tone", 200), false));

	beatSequences.addElement(new PlaybackState(6,
						    new UrlSoundSource("Beat", "/audio/beat.mid"), false));

	beatSequences.addElement(new PlaybackState(7,
						    new UrlSoundSource("Claves", "/audio/F8kclavesLoud.wav"), false));

	beatSequences.addElement(new PlaybackState(8,
						    new UrlSoundSource("Beep",
								       "/audio/beep.mp3"), false));

	bellSequences.addElement(bellSequenceOne);
	bellSequences.addElement(bellSequenceTwo);

	int[][] hornNotes = {
	    { 0x00000000, 0x00030000, 0x82, 0x00000000 },
	    { 0x00000000, 0x00030000, 74, 69 },
	    { 0x000012c0, 0, 128, 69},
	};

	concertASequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Clear",
										  hornNotes),
						       true));

	hornNotes = new int[][] {
	    { 0x00000000, 0x00030000, 0x82, 0x00000000 },
	    { 0x00000000, 0x00030000, 60, 69 },
	    { 0x000012c0, 0, 128, 69},
	};

	concertASequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Horn",
										  hornNotes),
						       true));

	hornNotes = new int[][] {
	    { 0x00000000, 0x00030000, 0x82, 0x00000000 },
	    { 0x00000000, 0x00030000, 0, 69 },
	    { 0x00000960, 0, 128, 69},
	};

	concertASequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Piano",
										  hornNotes),
						       true));

	hornNotes = new int[][] {
	    { 0x00000000, 0x00030000, 0x82, 0 },
	    { 0x00000000, 0x00000000, 74, 69 },
	    { 0x00000000, 0x00000001, 0, 69 },
	    { 0x00000000, 0x00000002, 74, 69 },
	    { 0x00000000, 0x00000003, 0, 69 },
	    { 0x00000000, 0x00000004, 74, 69 },
	    { 0x00000000, 0x00000005, 0, 69 },
	    { 0x00000000, 0x00000006, 74, 69 },
	    { 0x00000000, 0x00000007, 0, 69 },
	    { 0x000012c0, 0, 129, 0},
	};

	concertASequences.addElement(new PlaybackState(5, new MidiSequencePlayer("Mix",
										  hornNotes),
						       true));

	concertASequences.addElement(new PlaybackState(4,
						       new ToneSoundPlayer("Tone", 2000), true));

	prepareAll(bellSequences);
	prepareAll(beatSequences);
	prepareAll(concertASequences);

	defaultSequenceIndex = 0;
	// The first match of either name wins in list order, so the Agogo sequence is chosen when it
	// remains and Low Tone otherwise; with neither, index 0 stays.
	for (int i = 0; i < Metronome.beatSequences.size(); i++) {
	    PlaybackState playbackData = (PlaybackState) beatSequences.elementAt(i);
	    SoundSource mediaPlayer = playbackData.getPlayer();
	    if (mediaPlayer.getName().equals("Agogo Sequence")) {
		defaultSequenceIndex = (byte)i;
		break;
	    }
	    else if (mediaPlayer.getName().equals("Low Tone")) {
		defaultSequenceIndex = (byte)i;
		break;
	    }
	}

	{
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < Metronome.beatSequences.size(); i++) {
		PlaybackState playbackData = (PlaybackState) beatSequences.elementAt(i);
		SoundSource mediaPlayer = playbackData.getPlayer();
		if (mediaPlayer instanceof MidiSequencePlayer) {
		    sb.append((first ? "" : " or ") + mediaPlayer.getName());
		    first = false;
		}
	    }
	    // With no sequence sound left, named patterns cannot be used in audio mode, and the
	    // warning says so.
	    if (sb.length() == 0) {
		sb.append("Beat patterns are not compatible with this device");
	    }
	    else {
		sb.insert(0, "Beat patterns can only be used with Sequence Beat Sounds: ");
	    }
	    beatPatternWarning = sb.toString();
	}

	bellSequenceNames = namesOf(bellSequences);
	beatSequenceNames = namesOf(beatSequences);
	concertASequenceNames = namesOf(concertASequences);
    }

    /**
     * Filter used by prepareAll; a subclass may override it to exclude more players.
     */
    protected boolean isActivePlayer(SoundSource p) {
	return p.isEnabled();
    }

    /**
     * Iterates from the end so removing an element does not shift elements not yet visited. Each
     * player gets a listener, including one whose state is removed.
     */
    private void prepareAll(Vector v) {
	for (int i = v.size()-1; i >= 0; i--) {
	    PlaybackState playbackData = (PlaybackState) v.elementAt(i);
	    SoundSource p = playbackData.getPlayer();
	    if (!isActivePlayer(p))
		v.removeElementAt(i);
	    p.setListener(new PlayerListener(p));
	}
    }

    /**
     * Collects the player names in vector order, parallel to the vector indexes.
     */
    private static String[] namesOf(Vector v) {
	int n = v.size();
	String[] strings = new String[n];
	for (int i = 0; i < n; i++) {
	    PlaybackState playbackData = (PlaybackState) v.elementAt(i);
	    SoundSource p = playbackData.getPlayer();
	    strings[i] = p.getName();
	}
	return strings;
    }

    /**
     * Loads each track state from the cache or from the store. A missing or unreadable record
     * resets that state to defaults and caches the default bytes, so tracks that share a record id
     * read the same bytes.
     */
    private void loadRecords(Vector v) {
	for (int i = v.size()-1; i >= 0; i--) {
	    PlaybackState playbackData = (PlaybackState) v.elementAt(i);
	    int recordId = playbackData.getRecordId();
	    Integer key = null;
	    byte[] data;
	    try {
		key = new Integer(recordId);
		data = (byte[]) recordCache.get(key);
		if (data == null) {
		    data = readStore(storeName, recordId);
		    if (data == null)
			throw new Exception("Null record");
		}
		playbackData.load(data);
	    }
	    catch (Exception e) {
		playbackData.resetDefaults();
		data = playbackData.toBytes();
	    }
	    recordCache.put(key, data);
	}
    }

    /**
     * Writes only modified track states; a write failure is ignored and the state stays as it is
     * in memory.
     */
    private void saveRecords(Vector v) {
	for (int i = v.size()-1; i >= 0; i--) {
	    PlaybackState playbackData = (PlaybackState) v.elementAt(i);
	    if (playbackData.isModified()) {
		int recordId = playbackData.getRecordId();
		try {
		    writeStore(storeName, recordId, playbackData.toBytes());
		} catch (Exception e) {}
	    }
	}
    }

    @Override
    protected final boolean canStartDemo() {
	return super.canStartDemo();
    }

    @Override
    protected final boolean isDemoAllowed() {
	return true;
    }

    public final int getMeasuredTempo() {
	return measuredTempo;
    }

    /**
     * Clamps to the table range, so 900 is stored as 840 and 0 as 20. It also marks settings
     * changed and starts the 1 s debounce and trial pause that processState checks.
     */
    private void setTempo(int tempo) {
	if (tempo > maxTempo)
	    tempo = maxTempo;
	if (tempo < minTempo)
	    tempo = minTempo;
	writeLong(1, (long)tempo);
	if (tempo > 0) {
	    settingsChanged = true;
	    lastChangeTime = System.currentTimeMillis();
	    pauseUntil = System.currentTimeMillis() + 1000L;
	}
    }

    /**
     * Wraps the index around the range -10 to 20: 21 becomes -10 and -11 becomes 20. Choosing a
     * named pattern also starts the 1 s trial pause.
     */
    private int setPatternIndex(int index) {
	if (index > 20)
	    index = -10;
	else
	if (index < -10)
	    index = 20;
	writeByte(0, index);
	if (index < 0) {
	    pauseUntil = System.currentTimeMillis() + 1000L;
	}
	return index;
    }

    /**
     * A plain number from 0 to 20 sets beats per bar. Other text is parsed by BeatPattern, and an
     * invalid pattern throws to the caller. If the current pattern is a number, normalised text
     * that equals one of the first nine names selects that name; for example "3+2+2" gives -4 with
     * the defaults. Otherwise the text goes to slot 9 as index -10. If the current pattern is
     * already named, its slot is overwritten with the text.
     */
    private void applyPatternInput(int pattern, String patternText) throws Exception {

	boolean isOk = false;
	int parsed = 0;

	try {
	    parsed = Integer.parseInt(patternText);

	    if (parsed > 20 || parsed < 0)
		throw new Exception();

	    pattern = parsed;
	} catch (Exception e) {
	    patternText = new BeatPattern(patternText).toString();
	    if (pattern >= 0) {
		int i;
		pattern = parsed;
		for (i = 0; i < beatPatternNames.length - 1; i++) {
		    if (patternText.equals(beatPatternNames[i])) {
			pattern = -i - 1;
			isOk = true;
			break;
		    }
		}
		if (!isOk) {
		    // The last slot holds a custom pattern
		    beatPatternNames[9] = patternText;
		    // Forces processState() to treat the pattern as new even if the index did not change.
		    lastPattern = Integer.MIN_VALUE;
		    pattern = -10;
		}
	    } else {
		int index = -pattern-1;
		beatPatternNames[index] = patternText;
		lastPattern = Integer.MIN_VALUE;
	    }
	}

	setPatternIndex(pattern);

    }


    /**
     * A non-zero amount steps through beats per bar and named patterns with the wrap of
     * setPatternIndex, so 20 plus 1 gives -10.
     */
    public final void changeBeat(int amount) {
	boolean changed = false;
	int n;
	if (amount != 0)
	{
	    n = readByte(0);
	    n += amount;
	    setPatternIndex(n);
	}
	else
	    changed = true;
	settingsChanged = true;
	lastChangeTime = System.currentTimeMillis();
	if (changed) {
	    // An amount of 0 reopens the Beat Pattern dialog on the next processState() instead of stepping.
	    resetPatternPending = true;
	    dispatchPending();
	}
    }

    /**
     * The sign of keyCode gives the direction and its size the step: 1 is an exact 1 BPM step, 3
     * is 30 and any other value is 2. Steps other than 1 snap to a table entry. Example: 120 up by
     * 2 gives 122 and snaps to 126; 120 down by 2 gives 118 and snaps to 116. The 5 s pause delays
     * the trial rounding while keys are pressed.
     */
    public final void stepTempo(int keyCode) {
	pauseUntil = System.currentTimeMillis() + 5000L;
	int i;
	int direction = 1;
	if (keyCode < 0) {
	    keyCode = -keyCode;
	    direction = -1;
	} else {
	    direction = 1;
	}
	if (keyCode != 0) {
	    int step = keyCode == 1 ? direction * 1 : keyCode == 3 ? direction * 30 : direction * 2;
	    int oldTempo = (int)readLong(1);
	    int tempo = step + oldTempo;
	    if (keyCode != 1) {
		// Snap to the nearest entry of the tempo table
		for (i = 0; i < tempoTable.length; i++) {
		    if (tempo == tempoTable[i])
			break;
		    if (tempo < tempoTable[i]) {
			if (direction < 0)
			    i--;
			break;
		    }
		}
		// Past the top of the table the index clamps to the last entry; below 20 going down it
		// clamps to the first.
		if (i < 0)
		    i = 0;
		else if (i >= tempoTable.length)
		    i = tempoTable.length-1;
		tempo = tempoTable[i];
	    }
	    if (tempo != oldTempo) {
		setTempo(tempo);
	    }
	}
    }

    /**
     * The first tap sets measuredTempo to -1, which stops scheduling. An interval outside 75% to
     * 125% of the average is skewed: one skewed tap is tolerated, and a second restarts the
     * average from that interval. The average starts at 0, so the first two intervals count as
     * skewed and a tempo appears from the third tap. Example: taps 500 ms apart give 60000/500 =
     * 120; the result is capped at 240.
     */
    public final void registerTap() {
	long now = System.currentTimeMillis();
	if (lastTapTime == 0L) {
	    lastTapTime = now;
	    measuredTempo = -1;
	    tapStarted = true;
	} else {
	    FixedDecimal bpm;
	    int interval = (int)(now - lastTapTime & 0xffffffffL);
	    boolean skewed = false;
	    int total = tapAverage.scaleBy(tapCount);
	    int average = tapAverage.toInt();
	    if (interval > average * 5 / 4 || interval < average * 3 / 4) {
		skewed = true;
	    }
	    if (skewed) {
		if (!tapPending) {
		    tapPending = true;
		} else {
		    resetTapState();
		    tapCount = 1;
		    total = interval;
		}
	    } else {
		tapPending = false;
		total += interval;
		tapCount++;
	    }
	    if (tapCount > 0) {
		tapAverage = new FixedDecimal(total);
		tapAverage.divide(new FixedDecimal(tapCount));
		bpm = new FixedDecimal(60000);
		bpm.divide(tapAverage);
		measuredTempo = bpm.round().toInt();
		if (measuredTempo > 240)
		    measuredTempo = 240;
		setTempo(measuredTempo);
	    }
	    lastTapTime = now;
	}
    }

    /**
     * Applies a preset: unparsable tempo becomes 0 and then minTempo. Pattern text is written
     * through slot 9, because -10 selects the named branch. A volume equal to UNSET is skipped.
     * beatSound -1 selects visual mode, UNSET keeps the sound, and any other value selects that
     * beat sound and rebuilds the tracks if it changed.
     */
    final void applyConfig(PresetSettings mySetup) {
	int n = 0;
	try {
	    n = Integer.parseInt(mySetup.tempo);
	} catch (Exception e) {}
	setTempo(n);
	String beatPattern = mySetup.beatPattern;
	try {
	    applyPatternInput(-10, beatPattern);
	} catch (Exception e) {}

	n = 70;
	try {
	    n = Integer.parseInt(mySetup.volume);
	} catch (Exception e) {}
	if (n != PresetSettings.UNSET) {
	    writeByte(concertAMode ? 9 : 6, n);
	}
	n = mySetup.beatSound;
	if (n == -1) {
	    data[64] = 1;
	}
	else {
	    data[64] = 0;
	    if (n != PresetSettings.UNSET) {
		byte b = data[5];
		data[5] = (byte)n;
		if (b != n)
		    updateTracks();
	    }
	}

	if (mainScreen != null)
	    MetronomeScreen.init2();
    }

    @Override
    protected final void stopAll() {
	stopPlayback();
	super.stopAll();
    }

    /**
     * Loads settings after the base class. Stored data with a version of 0 or lower moves a beat
     * index above 0 up by one and adjusts favourite counts, then is marked as version 1. Record 10
     * holds the pattern names, one per line; missing lines keep the current names, and any failure
     * restores the defaults. Sound indexes past their vectors are reset to 0 before updateTracks
     * uses them.
     */
    @Override
    protected final void onPause() throws RecordStoreException {
	super.onPause();
	int version = data[66];
	if (version <= 0) {
	    if (licenceType >= 2)
		FavouriteSettingsScreen.adjustCounts(this, version);
	    for (int i = version; i <= 0; i++) {
		if (i == 0) {
		    if (data[5] > 0)
			data[5]++;
		}
	    }

	    data[66] = 1;
	}

	loadRecords(bellSequences);
	loadRecords(beatSequences);
	loadRecords(concertASequences);

	// Writing the tempo back through setTempo clamps an out-of-range stored value and marks the
	// settings changed.
	setTempo((int) readLong(1));

	try {
	    byte[] b = readStore(storeName, 10);
	    if (b == null)
		throw new Exception("Null record");
	    SplitVector v = new SplitVector(new String(b), '\n');
	    for (int i = 0; i < beatPatternNames.length; i++) {
		try {
		    String sub = (String)v.elementAt(i);
		    beatPatternNames[i] = sub;
		}
		catch (Exception e) {}
	    }
	    if (beatPatternNames[9].length() == 0) {
		beatPatternNames[9] = "0";
		setPatternIndex(0);
	    }
	}
	catch (Exception e) {
	    System.arraycopy(defaultSettings, 0, beatPatternNames, 0, 10);
	}
	if (data[63] < 0)
	    data[63] = (byte)5;
	if (readByte(5) >= beatSequences.size())
	    data[5] = (byte)0;
	if (readByte(7) >= bellSequences.size())
	    data[7] = (byte)0;
	if (readByte(8) >= concertASequences.size())
	    data[8] = (byte)0;

	updateTracks();
    }

    /**
     * Pattern names are written with a newline after each, matching the split by newline in
     * onPause.
     */
    @Override
    protected final void onSave() throws RecordStoreException {
	super.onSave();
	saveRecords(bellSequences);
	saveRecords(beatSequences);
	saveRecords(concertASequences);
	int i;
	StringBuffer sb = new StringBuffer(128);
	for (i = 0; i < beatPatternNames.length; i++) {
	    sb.append(beatPatternNames[i] + "\n");
	}
	try {
	    writeStore(storeName, 10, sb.toString().getBytes());
	} catch (Exception e) {
	}
    }

    @Override
    protected final void onClose() {
	// Defaults, used when record 1 is missing or short and by Reset to defaults
	data = new byte[100];
	// Defaults, used when record 1 is missing or short and by Reset to defaults.
	writeLong(1, 120L);
	data[5] = defaultSequenceIndex;
	data[6] = 70;
	data[9] = 70;
	data[63] = 5;
	data[66] = 1;
	System.arraycopy(defaultSettings, 0, beatPatternNames, 0, 10);
	// Forces processState to handle the restored pattern as new.
	lastPattern = Integer.MIN_VALUE;
	updateTracks();
    }

    /**
     * Called by the demo with elapsed seconds. The settings in place when the demo starts are
     * saved once. Elapsed time is matched to cumulative weights: 0 to 9 selects option 0, 25
     * selects option 2, and 80 or more selects none, which restores the saved settings and returns
     * false. A new option is applied with a one-minute sequence length, and progress is
     * elapsed*100/totalChance, so 40 gives 50.
     */
    @Override
    protected final boolean canContinue(int elapsed) {
	boolean playerReady = false;
	int n;
	int sum;
	String soundName = null;
	SettingsEntry playbackData;

	try {
	    if (savedSettings == null || demoOption == null) {
		// The settings in place while no option plays are kept, so choosing nothing restores
		// them.
		savedSettings = new SettingsEntry(0, new PresetSettings("",
		      "" + (int)readLong(1),
		      getBeatPatternText(),
		      "" + readByte(concertAMode ? 9 : 6),
      		      data[5]));
		savedLength = (byte)readByte(63);
	    }
	    // Pick the option whose weighted range holds the elapsed seconds
	    for (n = 0, sum = 0; ; n++) {
		if (n >= soundOptions.length) {
		    playbackData = null;
		    break;
		}
		playbackData = soundOptions[n];
		sum += playbackData.index;
		if (elapsed < sum)
		    break;
	    }
	    soundName = playbackData != null ? playbackData.name : null;
	    if (demoOption == playbackData) {
		playerReady = true;
	    }
	    else {
		stopCurrentPlayer();
		stopPlayback();
		if (playbackData != null) {
		    demoOption = playbackData;
		    playerReady = true;
		    applyConfig(playbackData.settings);
		    data[63] = 1;
		    settingsChanged = true;
		    playing = true;
		    setMode(lastMode, false);
		    super.dispatchPending();
		    playerReady = true;
		} else {
		    demoOption = null;
		    applyConfig(savedSettings.settings);
		    data[63] = savedLength;
		    playerReady = false;
		}
		dispatchPending();
	    }
	}
	catch (Exception e) {
	}
	if (mainScreen != null)
	    mainScreen.setStatus(soundName, playerReady ? elapsed * 100 / totalChance : 0);
	return playerReady;
    }

    final boolean wasTempoJustSet() {
	return System.currentTimeMillis() - lastChangeTime < 1000L;
    }

    protected final boolean superIsLicensed() {
        return super.isDemoRunning();
    }

    @Override
    protected int getTrialDays() {
	return 31;
    }

    /**
     * Licence type 3 is treated as type 2, and concert-A mode is always off after start.
     */
    @Override
    public final void startApp(boolean a) {
	super.startApp(a);
	if (getLicenceType() == 3)
	    licenceType = 2;
	concertAMode = false;
    }

    /**
     * Starting marks the settings changed so the beat clock restarts; stopping refreshes the
     * screen at once.
     */
    final void setPlaying(boolean playback) {
	if (playback) {
	    settingsChanged = true;
	    playing = true;
	    setMode(lastMode, false);
	    super.dispatchPending();
	}
	else {
	    stopPlayback();
	    super.dispatchPending();
	    if (mainScreen != null)
		mainScreen.refresh();
	}
    }

    /**
     * Adds the amount to the latency stored at offset 10. When the result differs from the
     * control's current latency, the concert-A player is restarted from position 0; any failure is
     * ignored.
     */
    public final void adjustConcertA(int amount) {
	if (mmapiAvailable && findBeatSound() != null) {
	    LatencyControl control = (LatencyControl) findBeatSound();
	    int stored = (int) readLong(10);
	    int current = control.getLatency();
	    int latency = stored + amount;
	    writeLong(10, (long) latency);
	    if (current != latency) {
		// Restart the concert-A sound so the new latency applies
		try {
		    SoundSource p = concertATrack.getPlayer();
		    p.stop();
		    p.setPosition(0);
		    p.start();
		} catch (Exception e) {}
	    }
	}
    }

    /**
     * Clamps the volume to 0 to 100, so 95 plus 10 stores 100, and applies it to the running
     * continuous player. Raising a volume already at 100 opens the volume dialog in state 1003.
     */
    private void adjustValue(int amount, int offset) {
	if (amount != 0) {
	    int value = readByte(offset);
	    if (value == 100 && amount > 0)
		setState(1003);
	    value = Math.max(0, Math.min(value + amount, 100));
	    writeByte(offset, value);
	    if (currentPlayer != null)
		currentPlayer.setVolume((byte)value);
	}
    }

    public final void adjustVolume(int amount) {
	adjustValue(amount, concertAMode ? 9 : 6);
    }

    /**
     * Handles menu commands by title and returns null when it did; other titles go to the base
     * class. Titles are compared by reference with string literals, so only titles that are the
     * same literal objects match.
     */
    @Override
    public final String getLabel(Command command) {
	String title = command.title;
	if (title == "Start") {
	    settingsChanged = true;
	    playing = true;
	    setMode(lastMode, false);
	    super.dispatchPending();
	} else if (title == "Stop") {
	    stopPlayback();
	    demoStartTime = 0L;
	    super.dispatchPending();
	    if (mainScreen != null)
		mainScreen.refresh();
	} else if (title == "Keypad Menu") {
	    setMode(1, true);
	} else if (title == "Conc-A") {
	    stopPlayback();
	    concertAMode = true;
	    if (concertAMode) {
		// A concert-A volume of 0 is raised to 10 so the tone can be heard.
		if (data[9] == 0)
		    data[9] = 10;
		settingsChanged = true;
		playing = true;
		setMode(lastMode, false);
		super.dispatchPending();
		updateTracks();
	    }
	    else {
		mainScreen.setMessage(null);
		stopPlayback();
	    }
	} else if (title == "Visual") {
	    data[64] = 1;
	    stopPlayback();
	    settingsChanged = true;
	    playing = true;
	    setMode(lastMode, false);
	    super.dispatchPending();
	    super.dispatchPending();
	    if (mainScreen != null)
		mainScreen.refresh();
	} else if (title == "Audio") {
	    data[64] = 0;
	    stopPlayback();
	    settingsChanged = true;
	    playing = true;
	    setMode(lastMode, false);
	    super.dispatchPending();
	    super.dispatchPending();
	    if (mainScreen != null)
		mainScreen.refresh();
	} else if (title == "Choose Sound") {
	    String[] items = {
		"Beat Sound",
		"Concert-A Sound",
		"Bell Sound",
	    };
	    showSetupMenu("Choose Sound", items);
	    super.dispatchPending();
	    if (mainScreen != null)
		mainScreen.refresh();
	} else if (this.screenMode == 1 && title == "Back") {
	    setMode(lastMode, true);

	} else if (licenceType >= 2 && title == "Favourites") {
	    stopPlayback();
	    setState(1002);
	} else {
	    return super.getLabel(command);
	}
	return null;
    }

    /**
     * Each toggle offers only the opposite of the current state: Audio while visual, Back while in
     * the keypad menu, Stop while playing.
     */
    @Override
    protected final void addMenuItems(Vector items) {
	items.addElement(concertACommand);
	if (licenceType >= 2)
	    items.addElement(favouritesCommand);
	if (data[64] == 1)
	    items.addElement(audioCommand);
	else
	    items.addElement(visualCommand);
	if (isSoundOn()) {
	    if (screenMode != 1)
		items.addElement(keypadMenuCommand);
	    else
		items.addElement(ScreenController.backCommand);
	}
	items.addElement(setupCommand);
	if (playing)
	    items.addElement(stopCommand);
	else
	    items.addElement(startCommand);

	super.addMenuItems(items);
    }

    /**
     * True when offset 65 selects keypad menu control.
     */
    public boolean isSoundOn() {
	return data[65] != 0;
    }

    /**
     * Builds a bracketed status from statusNames at the licence status, plus the licence type as
     * "U" and a number; with licence type 0 and status 1 it adds "v1". An empty result gives an
     * empty string.
     */
    @Override
    public final String getLabel() {
	String extra = "";
	StringBuffer sb = new StringBuffer();
	int licenceStatus = getLicenceType();
	sb.append(statusNames[licenceStatus]);
	if (licenceType != 0) {
	    sb.append(" U" + (int) licenceType);
	} else {
	    if (licenceStatus == 1)
		sb.append(" v1");
	}
	return sb.length() > 0 ? "(" + sb.toString().trim() + ")" : extra;
    }

    /**
     * Builds a MIDI note list. Column 0 of each row is the tick delay before that note, and
     * columns 1 to 3 are copied from the beat track's note rows. A beat lasts 28800/tempo ticks,
     * 240 at 120 BPM. The beat count is tempo*seconds/60, rounded up to whole bars: 600 beats at
     * 120 BPM for 300 s, or 602 for a seven-beat bar. A last row with code 129 follows one beat
     * after the final note. If playback stops or a setting changes during the build, it returns
     * with the sequence left null.
     */
    private void buildSequence(MidiSequencePlayer player, int seconds) {
	int beats = (int) readLong(1) * seconds / 60;
	player.setSequence((int[][]) null);
	long changeTime = lastChangeTime;
	int beatsPerBar = readByte(0);
	int[][] notes = beatTrack.getNotes();
	FixedDecimal beatLength = new FixedDecimal(28800);
	beatLength.divide(new FixedDecimal((int) readLong(1)));
	int beatTicks = beatLength.round().toInt();
	if (beatPattern != null)
	    beatsPerBar = beatPattern.getTotal();
	if (beatsPerBar != 0) {
	    // Round up to whole bars
	    while (beats % beatsPerBar != 0)
		beats++;
	}
	int[][] sequence;
	if (beatPattern == null) {
	    int length = beats + 1;
	    sequence = new int[length][4];
	    for (int i = 0; i < length - 1; i++) {
		if (!playing || changeTime != lastChangeTime)
		    return;
		int[] note;
		// The first beat of each bar uses the second note row, and the others use the first.
		if (beatsPerBar > 0 && i % beatsPerBar == 0)
		    note = notes[1];
		else
		    note = notes[0];
		sequence[i][0] = i == 0 ? 0 : beatTicks;
		sequence[i][1] = note[1];
		sequence[i][2] = note[2];
		sequence[i][3] = note[3];
	    }
	    sequence[length - 1] = new int[] { beatTicks, 0, 129, 0 };
	} else {
	    int[] groups = beatPattern.getAdditiveBeats();
	    int[][] bar;
	    int barLength;
	    if (groups == null) {
		// Tuplets: each division plays on its own step
		barLength = beatPattern.getTotal();
		int[] divisions = beatPattern.getTupletBeats();
		int divisionCount = divisions.length;
		int[] steps = beatPattern.getCycle();
		int stepCount = beatPattern.getPeriod();
		int mainBeats = divisions[0];
		FixedDecimal stepLength = new FixedDecimal(mainBeats);
		stepLength.multiply(beatLength);
		stepLength.divide(new FixedDecimal(stepCount));
		if (stepLength.normalize().subtract(new FixedDecimal(0)) <= 0)
		    stepLength = new FixedDecimal(1);
		bar = new int[barLength][4];
		int noteIndex = 0;
		int lastTime = 0;
		for (int step = 0; step < stepCount; step++) {
		    if (!playing || changeTime != lastChangeTime)
			return;
		    int time = stepLength.scaleBy(step);
		    int gap = time - lastTime;
		    for (int division = 0; division < divisionCount; division++) {
			if (step % steps[division] == 0) {
			    int[] note;
			    if (division < notes.length)
				note = notes[division];
			    else
				note = notes[0];
			    bar[noteIndex][0] = gap;
			    bar[noteIndex][1] = note[1];
			    bar[noteIndex][2] = note[2];
			    bar[noteIndex][3] = note[3];
			    noteIndex++;
			    gap = 0;
			    lastTime = time;
			}
		    }
		}
		FixedDecimal barTime = stepLength.normalize();
		barTime.multiply(new FixedDecimal(stepCount));
		beatTicks = barTime.round().toInt() - lastTime;
		// Beats here count rows. Seconds are divided by the bar duration in ms,
		// mainBeats*60000/tempo, multiplied by rows per bar and rounded up to a whole number of
		// bars.
		for (beats = seconds * 1000 * barLength / (mainBeats * 60 * 1000 / (int) readLong(1));
		     beats % barLength != 0; beats++) {}
	    } else {
		// Additive: the first beat of each group is accented
		int groupCount = groups.length;
		int[][] accents = new int[groupCount][];
		for (int i = 0; i < groupCount; i++) {
		    if (i + 1 < notes.length)
			accents[i] = notes[i + 1];
		    else
			accents[i] = notes[1];
		}
		barLength = beatPattern.getTotal();
		bar = new int[barLength][4];
		int noteIndex = 0;
		for (int group = 0; group < groupCount; group++) {
		    for (int beat = 0; beat < groups[group]; beat++) {
			int[] note;
			if (beat == 0)
			    note = accents[0];
			else
			    note = notes[0];
			bar[noteIndex][0] = beatTicks;
			bar[noteIndex][1] = note[1];
			bar[noteIndex][2] = note[2];
			bar[noteIndex][3] = note[3];
			noteIndex++;
		    }
		}
	    }
	    int length = beats + 1;
	    sequence = new int[length][4];
	    // The very first row keeps a delay of 0, while bar row 0 takes the remaining delay for
	    // every repeat. Rows are shared between repeats, not copied.
	    int[] firstNote = new int[4];
	    for (int i = 1; i < 4; i++)
		firstNote[i] = bar[0][i];
	    bar[0][0] = beatTicks;
	    for (int i = 0; i < length - 1; i++) {
		int index = i % barLength;
		sequence[i] = i == 0 ? firstNote : bar[index];
	    }
	    sequence[length - 1] = new int[] { beatTicks, 0, 129, 0 };
	}
	player.setSequence(sequence);
    }

    /**
     * Builds and prepares the beat sequence, retrying with shorter lengths when memory runs out.
     * Returns true only when a sequence matching the current settings was prepared, and false in
     * visual mode, when playback stopped or on failure.
     */
    private boolean prepareSequence(MidiSequencePlayer player) {
	MetronomeScreen screen = this.mainScreen;
	int minutes = readByte(63);
	boolean ready = false;
	try {
	    String message = null;
	    while (true) {
		int seconds = minutes * 60;
		try {
		    if (data[64] == 1)
			break;
		    long changeTime = lastChangeTime;
		    if (isDemoRunning())
			seconds = 15;
		    if (minutes != readByte(63) && minutes != 0)
			message = "Sequence\nlength " + minutes + "m";
		    // A length of 0 means automatic: 300 s divided by the boost, at least 60. Boost 2
		    // gives 150 s and boost 8 gives 60 s.
		    if (minutes == 0) {
			byte boost = data[14];
			seconds = 300;
			if (boost > 1) {
			    seconds = 300 / boost;
			    if (seconds < 60)
				seconds = 60;
			}
		    }
		    if (message != null && System.currentTimeMillis() - lastChangeTime >= 1000L) {
			if (screen != null)
			    screen.setMessage(message);
			message = null;
		    }
		    messageUntil = 0L;
		    buildSequence(player, seconds);
		    if (!playing)
			break;
		    if (data[64] == 1)
			break;
		    // If settings changed during the build, the loop builds again; otherwise a shortened
		    // length is written back as at least 1 minute, and lastSequenceLength is updated so
		    // processState does not treat it as a change.
		    if (changeTime == lastChangeTime) {
			if (message != null && System.currentTimeMillis() - lastChangeTime >= 1000L) {
			    if (screen != null)
				screen.setMessage(message);
			    message = null;
			}
			player.prepare();
			if (minutes != readByte(63)) {
			    minutes = Math.max(1, minutes);
			    writeByte(63, minutes);
			}
			lastSequenceLength = minutes;
			ready = true;
			break;
		    }
		} catch (OutOfMemoryError e) {
		    player.close();
		    if (!playing)
			break;
		    String text = e.getMessage();
		    if (text == null) {
			String name = e.getClass().getName();
			text = NameFormatter.toWords(name.substring(name.lastIndexOf('.') + 1));
		    }
		    if (minutes <= 1) {
			showMessage("", (Object) (text
				+ "\nUnable to prepare sequence. Try reducing Audio Boost or Beat Pattern or Tempo"));
			stopPlayback();
			break;
		    }
		    // Retry with a shorter sequence
		    minutes = (minutes + 1) / 2;
		    if (minutes > 5)
			minutes = minutes / 5 * 5;
		} catch (Throwable e) {
		    break;
		}
	    }
	} finally {
	    // Clears any message this method shows, whatever the outcome.
	    if (screen != null)
		screen.setMessage(null);
	}
	return ready;
    }

    /**
     * Closes every cached player and, for licence types 2 and up, the favourites screen before the
     * base class shutdown.
     */
    @Override
    public final boolean shutdown(boolean force) {
	clearPlayers();
	if (licenceType >= 2 && favouritesScreen != null)
	    ((FavouriteSettingsScreen) favouritesScreen).close();
	return super.shutdown(force);
    }

    @Override
    public final boolean isReady() {
	return isLicensed() && licenceType < 2;
    }

    @Override
    public final byte getDefaultType() {
	return 2;
    }

    @Override
    public final String getDescription() {
	return "Please visit http://vendor.example/shop/metupg.html for upgrade information";
    }

    @Override
    protected final String getExtraKey() {
	return "000000";
    }

    /**
     * The same Runnable serves the base class loop and the sequence builder, which are told apart
     * by comparing the running thread with sequenceThread.
     */
    @Override
    public void run() {
	try {
	    if (Thread.currentThread() != sequenceThread) {
		super.run();
	    } else {
		// Prepare the beat sequence off the timing thread
		MidiSequencePlayer player = (MidiSequencePlayer) beatTrack.getPlayer();
		// Built outside the lock, so playBeat() skips beats meanwhile instead of waiting.
		boolean ready = prepareSequence(player);
		synchronized (playerCache) {
		    // A change meanwhile may have dropped the entry, and a later build may own it now.
		    if (playerCache.get(player) == Thread.currentThread()) {
			// A prepared player maps to itself so playBeat plays it; after a failure the entry is
			// removed so the next beat starts a fresh build.
			if (ready)
			    playerCache.put(player, player);
			else
			    playerCache.remove(player);
		    }
		    if (sequenceThread == Thread.currentThread())
			sequenceThread = null;
		}
	    }
	} catch (Throwable e) {}
    }

    /**
     * Every dispatch also refreshes the screen, so calls through this override need no separate
     * refresh.
     */
    @Override
    public final void dispatchPending() {
	super.dispatchPending();
	if (mainScreen != null)
	    mainScreen.refresh();
    }

    /**
     * A null list opens the full setup form with Reset, Choose Sound and Demo.
     */
    @Override
    protected final void onSetup() {
	showSetupMenu("Setup", (String[]) null);
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is thrown without
     * being declared. The return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
	throw (T) thrown;
    }

    /**
     * Created by createForm; many paths run before it exists, so most uses check for null.
     */
    protected MetronomeScreen mainScreen;

    /**
     * Holds a FavouriteSettingsScreen, used only for licence types 2 and up; dropped after a
     * failure or a reset.
     */
    private Object favouritesScreen;

    private MenuEntry stopCommand;

    private MenuEntry concertACommand;

    private MenuEntry visualCommand;

    private MenuEntry audioCommand;

    private MenuEntry keypadMenuCommand;

    private MenuEntry chooseSoundCommand;

    private MenuEntry audioBoostCommand;

    private MenuEntry favouritesCommand;

    /**
     * Parsed form of the selected named pattern, null while the pattern is a plain number of beats
     * per bar.
     */
    private BeatPattern beatPattern;
    /**
     * Ten pattern names indexed by -index-1, persisted in record 10; slot 9 holds a custom
     * pattern.
     */
    private String[] beatPatternNames = new String[10];

    private boolean resetPatternPending = false;
    /**
     * Keys are players. Values are the player once prepared, or the Thread still building its
     * sequence. Every access locks this table.
     */
    private Hashtable playerCache = new Hashtable();

    /**
     * Sequence length in place when the demo started, restored when no demo option is selected.
     */
    private byte savedLength;

    private PlaybackState bellTrack;
    private PlaybackState beatTrack;
    private PlaybackState concertATrack;
    /**
     * Track last used by playBeat; its player is closed on a switch when mixing is not supported.
     */
    private PlaybackState activeTrack;

    /**
     * Miss counters for accent beats at index 0 and normal beats at index 1, raised by
     * regulateTempo and lowered on each beat on time.
     */
    private int[] missedBeatCounts = new int[2];

    /**
     * True while the regulating message is shown after a level reduction.
     */
    private boolean regulating = false;

    /**
     * 0 normal mode
     * 1 keypad menu mode
     */
    private int screenMode = 0;

    /**
     * Values from the previous pass, compared to detect changes; the initial -1 and MIN_VALUE make
     * the first pass treat everything as changed.
     */
    private int lastTempo = -1;
    private int lastPattern = Integer.MIN_VALUE;
    private int lastSequenceLength = -1;
    /**
     * Set by the first tap so the next pass drops the current player.
     */
    private boolean tapStarted = false;

    /**
     * 0 when no tap session runs, -1 after the first tap, and otherwise the tapped tempo, at most
     * 240.
     */
    private int measuredTempo;
    /**
     * Tells the next scheduling pass to restart the beat clock and refresh the screen.
     */
    private boolean settingsChanged = false;

    /**
     * Time at which the keypad menu returns to lastMode; 0 means none.
     */
    private long autoReturnTime;
    /**
     * Thread currently building the beat sequence, or null; run clears it only if it is still that
     * thread.
     */
    private Thread sequenceThread = null;
    /**
     * Continuous player started by playBeat and watched by processState until it stops.
     */
    private SoundSource currentPlayer;
    /**
     * Boost levels stored at offset 14, paired by index with boostNames.
     */
    private int[] boostLevels = { 0, 1, 2, 4, 8, 14 };
    private String[] boostNames = { "0", "1", "2", "4", "8", "Max" };
    private boolean concertAMode;
    private int lastMode = 0;
    /**
     * Set for the first beat after a restart at 60 BPM or more, so playBeat primes the player
     * around that note.
     */
    private boolean pendingStart = false;

    /**
     * End of the pause after a change; while it is set and unexpired, unlicensed runs outside the
     * demo schedule no beats, and when it expires the trial limits are applied.
     */
    private long pauseUntil = 0L;
    /**
     * Start of the beat clock; beat numbers and next beat times are computed from it.
     */
    private long beatStartTime;

    private long nextBeatTime;
    private int beatCounter;

    /**
     * Time after which the screen message is cleared; 0 means no timed message.
     */
    private long messageUntil = 0L;

    private BeatPatternController beatPatternController = null;

    /**
     * Settings captured when the demo starts, restored when no option is selected.
     */
    private SettingsEntry savedSettings = null;

    private Hashtable recordCache;
    private boolean playing = false;

    /**
     * Time of the last tempo or pattern change; used for the 1 s debounce and to abandon stale
     * sequence builds.
     */
    private long lastChangeTime;

    /**
     * Running average of tap intervals, with the count of intervals averaged, whether one skewed
     * tap is being tolerated, and the time of the last tap, 0 when no session runs.
     */
    private FixedDecimal tapAverage;
    private int tapCount;
    private boolean tapPending;
    private long lastTapTime;

    /**
     * Demo option now applied; selecting the same one again leaves playback running.
     */
    private SettingsEntry demoOption;
    /**
     * Frame timer that paces beats; reset on each clock restart, and its end and begin frame
     * values feed the miss counts and the caller's wait.
     */
    private FrameTimer beatTimer;
}
