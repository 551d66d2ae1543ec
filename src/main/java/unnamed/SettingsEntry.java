/*
 * Pairs a list index with a preset, copying the preset's name at construction.
 */
package unnamed;

final class SettingsEntry
{
    int index;
    String name;
    PresetSettings settings;
    
    public SettingsEntry(int index, PresetSettings settings) {
        this.index = index;
        name = settings.name;
        this.settings = settings;
    }
}
