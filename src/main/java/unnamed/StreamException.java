/*
 * IOException subtype that adds nothing beyond its own type.
 */
package unnamed;

import java.io.IOException;

public final class StreamException extends IOException {
}
