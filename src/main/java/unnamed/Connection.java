package unnamed;

/**
 * Anything ConnectionFactory opens; close releases it.
 */
public interface Connection {
	
	void close();
	
}
