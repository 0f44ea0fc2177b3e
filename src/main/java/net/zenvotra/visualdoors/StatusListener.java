/*
 * A single-method callback that signals some work has finished, with no result.
 */
package net.zenvotra.visualdoors;

public interface StatusListener {
    void onFinished();
}
