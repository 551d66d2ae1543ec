package unnamed;

/**
 * One choice entry: a label, an optional icon and a checked flag. Entries start unchecked.
 */
public final class ChoiceItem2 {
    boolean checked;
    ImageData icon;
    String label;

    ChoiceItem2(String label, ImageData icon) {
        this.label = label;
        this.icon = icon;
        this.checked = false;
    }
}
