package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Metadata text of a RecordFile header, as key=value lines. toString gives the lines back in the
 * order the keys were first read or stored, and "" when empty.
 */
public final class SettingsMap {
	
	private Vector keys = new Vector();
	private Hashtable values = new Hashtable();
	
	public SettingsMap(String text) {
		super();
		Vector lines = new SplitVector(text, '\n');
		for (int i = 0; i < lines.size(); ++i) {
			String line = (String) lines.elementAt(i);
			int index = line.indexOf('=');
			if (index > 0) {
				this.store(line.substring(0, index), line.substring(index + 1));
			}
		}
	}
	
	public final void store(String key, String value) {
		if (!this.values.containsKey(key)) {
			this.keys.addElement(key);
		}
		this.values.put(key, value);
	}
	
	public final String lookup(String key) {
		return (String) this.values.get(key);
	}
	
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.keys.size(); ++i) {
			if (i > 0) {
				sb.append('\n');
			}
			String key = (String) this.keys.elementAt(i);
			sb.append(key).append('=').append(this.values.get(key));
		}
		return sb.toString();
	}
	
}
