/*
 * Callback to act on a Command and to supply its label.
 */
package unnamed;

public interface CommandListener{
	/* ─────────────── Interface ─────────────── */
	public void commandAction(Command command);
    public String getLabel(Command command);
}
