package unnamed;

/**
 * Unchecked, so Player methods can throw it without declaring it.
 */
public final class MediaException extends RuntimeException {
    public MediaException(String message) {
        super(message);
    }
}
