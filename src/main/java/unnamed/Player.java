/*
 * Lifecycle of a media player: realize, prefetch, start, stop and close, plus controls and state.
 */
package unnamed;

public interface Player {
    void realize();

    void setLoopCount(int count);

    void setMediaTime(long t);

    void setListener(PlayerListener listener);

    void prefetch();

    void start();

    void stop();

    void close();

    Control[] getControls();

    int getState();
}
