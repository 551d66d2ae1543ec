package unnamed;

/**
 * Marker for anything ConnectionFactory opens.
 */
public interface Connection {
	
}
