/*
 * Sets a MediaPlayer's left and right volume from a 0 to 100 level mapped through an eleven-step
 * table.
 */
package unnamed;

import android.media.MediaPlayer;

public final class VolumeControl implements Control {
    private final float[] volumeTable = new float[]{
            0.0f,
            0.11f, 0.16f, 0.21f, 0.26f,
            0.33f, 0.41f, 0.51f,
            0.64f, 0.80f,
            1.0f
    };
    private int level;
    private MediaPlayer player;

    public VolumeControl(MediaPlayer player) {
        this.player = player;
    }

    public final void applyVolume() {
        // Level stays 0 until setLevel runs, which gives silence; for example level 55 maps to
        // index 5, volume 0.33.
        float volume = this.volumeTable[level / 10];
        this.player.setVolume(volume, volume);
    }

    public final void setLevel(int level) {
        // Levels above 100 are capped, so 150 uses the last entry, 1.0.
        this.level = Math.min(level, 100);
        float volume = this.volumeTable[this.level / 10];
        this.player.setVolume(volume, volume);
    }
}
