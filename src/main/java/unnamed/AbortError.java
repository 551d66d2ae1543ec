/*
 * Error subclass without members; a catch (Exception) clause lets it pass.
 */
package unnamed;

public final class AbortError extends Error {
}
