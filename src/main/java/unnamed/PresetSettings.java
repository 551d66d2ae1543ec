package unnamed;

/**
 * One set of metronome settings: a demo preset or a favourite. Tempo, pattern and volume are kept
 * as entered. beatSound -1 means visual; UNSET leaves the volume or sound unchanged.
 */
final class PresetSettings
{
    static final int UNSET = -2;

    String name;
    String tempo;
    String beatPattern;
    String volume;
    int beatSound;

    PresetSettings(String name, String tempo, String beatPattern, String volume, int beatSound) {
        this.name = name;
        this.tempo = tempo;
        this.beatPattern = beatPattern;
        this.volume = volume;
        this.beatSound = beatSound;
    }
}
