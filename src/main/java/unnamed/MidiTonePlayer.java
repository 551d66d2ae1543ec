package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Plays one MIDI note per beat. A tone is {channel, program, key}; a single key is played on the
 * percussion channel 9.
 */
public final class MidiTonePlayer extends SoundSource {
    private int[][] tones;
    private int tone;
    private int durationMs = 200;

    public MidiTonePlayer(String name, int key) {
        this(name, new int[][] { { 9, 0, key } });
    }

    public MidiTonePlayer(String name, int[][] tones) {
        super(name);
        this.tones = tones;
    }

    public final int getToneCount() {
        return tones.length;
    }

    /**
     * The index of the accent tone.
     */
    public static int getAccentTone() {
        return 1;
    }

    /**
     * The note is rebuilt only when another tone is asked for.
     */
    public final void play(int tone, int durationMs) {
        if (tone >= tones.length) {
            tone = 0;
        }
        if (getState() == 0 || tone != this.tone) {
            this.tone = tone;
            this.durationMs = durationMs;
            prepare();
        }
        super.play(tone, durationMs);
    }

    protected final Player newPlayer() {
        int[] t = tones[tone];
        // 480 ticks a second.
        int[][] rows = {
            { 0, t[0], t[1], t[2] },
            { durationMs * 48 / 100, t[0], 128, t[2] },
        };
        try {
            return new BasicPlayer(new ByteArrayInputStream(MidiSequencePlayer.toMidi(rows, 0)));
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }
}
