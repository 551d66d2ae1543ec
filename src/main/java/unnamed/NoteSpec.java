package unnamed;

/**
 * A single-line EditItem (EditItem.createContentView leaves out the multi-line flag for it).
 */
public final class NoteSpec extends EditItem {
    public NoteSpec(String label, String text, int maxLength, int constraints) {
        super(label, text, maxLength, constraints);
    }
}
