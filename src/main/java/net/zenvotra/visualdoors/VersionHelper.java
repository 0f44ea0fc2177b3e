/*
 * Compares the device's API level with a given one: isSdkBelow(24) is true on API 23 and lower.
 */
package net.zenvotra.visualdoors;

import android.os.Build;

public final class VersionHelper {

    public static final VersionHelper INSTANCE = new VersionHelper();

    public static final boolean isSdkBelow(int sdkInt) {
        return Build.VERSION.SDK_INT < sdkInt;
    }

    private VersionHelper() {
    }
}
