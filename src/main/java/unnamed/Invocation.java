package unnamed;

/**
 * Package-private holder pairing a menu entry (or title) with an argument array; both fields can
 * be reassigned.
 */
final class Invocation{
	/* ─────────────── Constructor / Initialization ─────────────── */
    Invocation(Object entry, Object[] args) {
        this.entry = entry;
        this.args = args;
    }
	/* ─────────────── Fields ─────────────── */
	Object entry;
	Object[] args;
}
