/*
 * Receives a task's outcome text, such as SocketTask's "OK".
 */
package net.zenvotra.visualdoors;

public interface ResultCallback {
    void onResult(String s);
}
