/*
 * Shows short toasts one at a time. The toast still on screen is cancelled before the next one
 * appears, so rapid messages replace each other instead of queuing.
 */
package net.zenvotra.visualdoors;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {

    private static Toast lastToast;
    public static final ToastHelper INSTANCE = new ToastHelper();

    public static final void showToast(Context context, String text) {
        if (lastToast != null) {
            lastToast.cancel();
        }

        lastToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    private ToastHelper() {
    }
}
