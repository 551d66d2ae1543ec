package unnamed;

/**
 * Marker for objects that ObjectStreamer skips: nothing is written for them.
 */
public interface Unstreamable {
	
}
