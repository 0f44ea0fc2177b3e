/*
 * A single-method callback that signals some work has started.
 */
package net.zenvotra.visualdoors;

public interface TaskCallback {
    void onStarted();
}
