/*
 * One row's state: label, optional icon and checked flag, which starts false.
 */
package unnamed;

public final class ChoiceEntry {
    boolean checked;
    ImageData icon;
    String label;

    ChoiceEntry(String label, ImageData icon) {
        this.label = label;
        this.icon = icon;
        this.checked = false;
    }
}
