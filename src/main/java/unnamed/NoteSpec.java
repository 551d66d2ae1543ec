package unnamed;

/**
 * A single-line EditItem (EditItem.createView2 leaves out the multi-line flag for it).
 */
public final class NoteSpec extends EditItem {
    public NoteSpec(String label, String text, int maxLength, int constraints) {
        super(label, text, maxLength, constraints);
    }
}
