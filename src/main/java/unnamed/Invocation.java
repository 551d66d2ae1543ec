package unnamed;

/**
 * Package-private holder pairing a value with an argument array; both fields can be reassigned.
 */
final class Invocation{
	/* ─────────────── Constructor / Initialization ─────────────── */
    Invocation(Object value, Object[] args) {
        this.value = value;
        this.args = args;
    }
	/* ─────────────── Fields ─────────────── */
	Object value;
	Object[] args;
}
