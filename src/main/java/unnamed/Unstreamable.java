package unnamed;

/**
 * Marker for objects that ObjectStreamer does not stream: they are written as null.
 */
public interface Unstreamable {
	
}
