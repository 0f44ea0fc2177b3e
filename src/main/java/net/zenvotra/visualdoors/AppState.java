/*
 * Keeps process-wide static state shared by the app's screens: the chosen Language (ita until
 * LocaleHelper.wrap sets another), a connection flag that each SocketTask sets after its exchange,
 * a ready flag and one DeviceSettings object. It also offers byte helpers for frames, and send,
 * which starts a fresh SocketTask for each command.
 */
package net.zenvotra.visualdoors;

import android.content.SharedPreferences;

import net.zenvotra.visualdoors.protocol.CommandFrame;
import net.zenvotra.visualdoors.protocol.Commands;
import net.zenvotra.visualdoors.protocol.DeviceSettings;

public final class AppState {

    private static Language language = Language.ita;

    public final static Language getLanguage() {
        return AppState.language;
    }

    public static final void setLanguage(Language language) {
        AppState.language = language;
    }

    private static boolean connected;

    public static final boolean isConnected() {
        return AppState.connected;
    }

    public static final void setConnected(boolean connected) {
        AppState.connected = connected;
    }

    /**
     * getCommandState hands out this one instance every time, so changes made through it are seen
     * by every caller.
     */
    private static DeviceSettings commandState = new DeviceSettings();

    public static final DeviceSettings getCommandState() {
        return commandState;
    }

    private static boolean ready;
    public static final boolean isReady() { return AppState.ready; }
    public static final void setReady(boolean ready) {AppState.ready = ready; }

    /**
     * Adds the bytes as signed values, inverts the total and keeps the low eight bits: {0x01,
     * 0x02} sums to 3, and ~3 is -4, giving 0xFC; {0xFF, 0x01} sums to 0, giving 0xFF, as does an
     * empty array.
     */
    public static final byte checksum(byte[] value) {
        int sum = 0;
        for (byte e:value) {
            sum +=e;
        }
        return (byte) ~sum;
    }

    public static final void setPreferences(SharedPreferences prefs) {
        // The preferences are accepted but not kept.
    }

    public static final String toHexString(byte[] bb) {
        StringBuilder sb = new StringBuilder(bb.length*2);
        for(int index = 0; index < bb.length; ++index) {
            // Negative bytes print in their unsigned two-digit form, so (byte) -4 gives "0xfc ".
            // Each entry ends with a space, and an empty array gives "".
            sb.append(String.format("0x%02x ", bb[index]));
        }
        return sb.toString();
    }

    public static final void send(ResultCallback callback, Commands command, final byte[] data) {
        // The exchange runs on a background task, so the reply is dispatched and the callback runs
        // later, after that task finishes.
        new SocketTask(callback).execute(new CommandFrame[]{new CommandFrame(command, data)});
    }

}
