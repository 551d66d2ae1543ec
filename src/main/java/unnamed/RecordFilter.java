/*
 * Matches records whose bytes, decoded with the platform default charset, contain the pattern,
 * ignoring case.
 */
package unnamed;

public final class RecordFilter {
	
	private String pattern;
	
	public RecordFilter(String pattern) {
		super();
		this.pattern = pattern.toLowerCase();
	}
	
	public final boolean matches(byte[] record) {
		return new String(record).toLowerCase().indexOf(this.pattern) >= 0;
	}
	
}
