/*
 * Forwards player events to a SoundSource: errors are flagged, and every event wakes one thread
 * waiting on the source.
 */
package unnamed;

public final class PlayerListener {
    private SoundSource host;

    public PlayerListener(SoundSource host) {
        this.host = host;
    }

    public final void onEvent(String eventName) {
        if ("error".equals(eventName)) {
            host.markError();
        }
        synchronized (host) {
            host.notify();
        }
    }
}
