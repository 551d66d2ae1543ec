/*
 * Empty control that prefetch adds when the prepared media has video.
 */
package unnamed;

public final class VideoControlImpl implements Control {
}
