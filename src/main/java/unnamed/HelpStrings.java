/*
 * Table from menu captions to one-line help texts, seeded with a single entry. getPair accepts a
 * MenuEntry or a caption and returns the caption and its text together, or null when no help
 * exists.
 */
package unnamed;

import java.util.Hashtable;

public final class HelpStrings extends Hashtable {
	/* ─────────────── Constructor / Initialization ─────────────── */
	public HelpStrings() {
		this.put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
	}
	
    /* ─────────────── Public API ─────────────── */
	public final String[] getPair(Object caption) {
		if(caption instanceof MenuEntry) {
			caption = ((MenuEntry)caption).getTitle();
		}
		String helpText = (String)this.get(caption);
		return(helpText != null) ? new String[] {
													(String)caption,
													helpText
													}
													: null;
	}
}
