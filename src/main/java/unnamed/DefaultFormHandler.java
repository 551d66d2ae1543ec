package unnamed;

/**
 * Adds no behaviour; every entry goes straight to Menu2.
 */
public final class DefaultFormHandler extends Menu2 {
    @Override // unnamed.Menu2
    public final void addEntry(String text, Integer id, String accelerator, String helpText, String format, String row, String ok, String nok, String links) {
        super.addEntry(text, id, accelerator, helpText, format, row, ok, nok, links);
    }
}
