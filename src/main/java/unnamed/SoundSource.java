package unnamed;

/**
 * A named sound. Each prepare builds a new Player through newPlayer(), hands it the listener and
 * the stored volume, and prefetches it. The other calls are passed on to that player.
 */
public abstract class SoundSource {
    private String name;
    private boolean enabled = true;
    private boolean error;
    private byte volume = 100;
    private PlayerListener listener;
    private Player player;

    public SoundSource(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected abstract Player newPlayer();

    public final void setListener(PlayerListener listener) {
        this.listener = listener;
        if (player != null) {
            player.setListener(listener);
        }
    }

    /**
     * Called on a player error. The state reads 0 from then on, until the next prepare.
     */
    public final void markError() {
        error = true;
    }

    public void prepare() {
        close();
        error = false;
        player = newPlayer();
        if (listener != null) {
            player.setListener(listener);
        }
        player.prefetch();
        setVolume(volume);
    }

    public final void start() {
        player.start();
    }

    public final void stop() {
        player.stop();
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * 400 while started, 300 when prefetched, stopped or at end of media, 0 without a player or
     * after an error.
     */
    public final int getState() {
        return player == null || error ? 0 : player.getState();
    }

    /**
     * Level 0 to 100. It is kept for the next player and given to the current one's VolumeControl.
     */
    public final void setVolume(byte level) {
        volume = level;
        Control[] controls = getControls();
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    ((VolumeControl) controls[i]).setLevel(level);
                }
            }
        }
    }

    public final void enableLooping() {
        player.setLoopCount(-1);
    }

    public final void setPosition(int ms) {
        player.setMediaTime(ms * 1000L);
    }

    public final void prime() {
        if (player == null) {
            prepare();
        }
    }

    /**
     * Plays the sound once from the start. The pitch and duration are used by subclasses only.
     */
    public void play(int pitch, int durationMs) {
        setPosition(0);
        start();
    }

    public final Control[] getControls() {
        return player == null ? null : player.getControls();
    }
}
