package unnamed;

public final class PlaybackState
{
    private MediaPlayer2 owner;
    private int index;
    private int[][] matrix;
    private boolean looping = false;
    private boolean volumeSet = false;
    private byte volume;

    PlaybackState(int index, MediaPlayer2 owner) {
        this(index, owner, false);
    }

    PlaybackState(int index, MediaPlayer2 owner, boolean looping) {
        this.index = index;
        this.owner = owner;
        // Only MidiSequencePlayer owners get a matrix; for any other owner it is null.
        if (owner instanceof MidiSequencePlayer) {
            MidiSequencePlayer sp = (MidiSequencePlayer)owner;
            matrix = sp.currentPlayer();
        }
        this.looping = looping;
        // Volume starts at 100. resetVolume and loadVolume leave volumeSet unchanged.
        this.volume = 100;
    }

    public final void resetVolume() {
        volume = 100;
    }

    public final void setVolume(byte volume) {
        this.volume = volume;
        volumeSet = true;
    }

    public final void loadVolume(byte[] data) {
        // Reads the volume from index 1, the position toBytes writes it to.
        volume = data[1];
    }

    public final int getIndex() {
        return index;
    }

    public final MediaPlayer2 getOwner() {
        return owner;
    }

    public final byte getVolume() {
        return volume;
    }

    /**
     * Two bytes: a leading 1, then the volume. Volume 80 gives {1, 80}.
     */
    public final byte[] toBytes() {
        byte[] bytes = new byte[2];

        int ix = 0;
        bytes[ix++] = 1;
        bytes[ix++] = volume;

        return bytes;
    }

    public final int[][] getMatrix() {
        return matrix;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final boolean isVolumeSet() {
        return volumeSet;
    }
}
