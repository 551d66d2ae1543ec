package unnamed;

/**
 * Matches a record when the pattern appears anywhere in it, ignoring case. The pattern must not be
 * null.
 */
public final class RecordFilter {
	
	private String pattern;
	
	public RecordFilter(String pattern) {
		super();
		this.pattern = pattern.toLowerCase();
	}
	
	public final boolean matches(byte[] b) {
		// The bytes are decoded with the platform default charset before comparing.
		String tmp = new String(b).toLowerCase();
		return tmp.indexOf(this.pattern) >= 0;
	}
	
}
