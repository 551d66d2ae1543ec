/*
 * Holds one sound's playback settings: record id, source, looping flag, volume and, for MIDI
 * sequence owners, their notes. toBytes saves two bytes, a 1 followed by the volume, so
 * setLevel(80) saves {1, 80}. load reads the volume back from byte 1 of that same layout.
 */
package unnamed;

public final class PlaybackState
{
    private SoundSource owner;
    private int index;
    private int[][] notes;
    private boolean looping = false;
    private boolean volumeSet = false;
    private byte volume;

    PlaybackState(int index, SoundSource owner) {
        this(index, owner, false);
    }

    PlaybackState(int index, SoundSource owner, boolean looping) {
        this.index = index;
        this.owner = owner;
        // Only MidiSequencePlayer owners get notes; for any other owner they are null.
        if (owner instanceof MidiSequencePlayer) {
            MidiSequencePlayer sp = (MidiSequencePlayer)owner;
            notes = sp.getNotes();
        }
        this.looping = looping;
        // Volume starts at 100. resetDefaults and load leave volumeSet unchanged.
        this.volume = 100;
    }

    public final void resetDefaults() {
        volume = 100;
    }

    public final void setLevel(byte volume) {
        this.volume = volume;
        volumeSet = true;
    }

    /**
     * Only byte 1 is read; an array shorter than two bytes throws ArrayIndexOutOfBoundsException.
     */
    public final void load(byte[] data) {
        volume = data[1];
    }

    public final int getRecordId() {
        return index;
    }

    public final SoundSource getPlayer() {
        return owner;
    }

    public final byte getLevel() {
        return volume;
    }

    public final byte[] toBytes() {
        byte[] bytes = new byte[2];

        int ix = 0;
        bytes[ix++] = 1;
        bytes[ix++] = volume;

        return bytes;
    }

    /**
     * Returns the array obtained from the owner at construction, or null.
     */
    public final int[][] getNotes() {
        return notes;
    }

    public final boolean isContinuous() {
        return looping;
    }

    public final boolean isModified() {
        return volumeSet;
    }
}
