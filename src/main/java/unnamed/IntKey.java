/*
 * Int wrapper usable as a hash key: two instances are equal exactly when their values match, and
 * the hash code is the value, so 7 hashes to 7.
 */
package unnamed;

public final class IntKey {
	/* ─────────────── Constructor / Initialization ─────────────── */
	public IntKey(int value) {this.value = value;}
	
	/* ─────────────── Getter(s) ─────────────── */
	public final int getValue() {return this.value;}

	/* ─────────────── Public API ─────────────── */
	@Override
	public final boolean equals(Object other) {
        return other != null
                && other instanceof IntKey
                && this.value == ((IntKey)other).value;
    }
	
	@Override
	public final int hashCode() {return this.value;}
	
	@Override
	public final String toString() {return this.value + "";}
	
	/* ─────────────── Fields ─────────────── */
	private int value;
}
