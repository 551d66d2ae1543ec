/*
 * Control that reports a latency value through getLatency.
 */
package unnamed;

public interface LatencyControl extends Control {
    int getLatency();
}
