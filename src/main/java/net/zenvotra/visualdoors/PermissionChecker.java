/*
 * Reports which of seven location, network, Wi-Fi, internet and storage permissions the app does
 * not currently hold, checking each with Context.checkSelfPermission. The result keeps a fixed
 * order: coarse location, fine location, network state, Wi-Fi state, internet, read storage, write
 * storage.
 */
package net.zenvotra.visualdoors;

import android.content.Context;

import java.util.ArrayList;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public final class PermissionChecker {

    public static final ArrayList<String> getMissingPermissions(Context context) {
        // A new list is built on every call. It is empty when all seven permissions are granted,
        // so callers can test isEmpty.
        ArrayList<String> permissionList = new ArrayList<>();
        if (context.checkSelfPermission(ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            permissionList.add(ACCESS_COARSE_LOCATION);
        }

        if (context.checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            permissionList.add(ACCESS_FINE_LOCATION);
        }

        if (context.checkSelfPermission(ACCESS_NETWORK_STATE) != PERMISSION_GRANTED) {
            permissionList.add(ACCESS_NETWORK_STATE );
        }

        if (context.checkSelfPermission(ACCESS_WIFI_STATE) != PERMISSION_GRANTED) {
            permissionList.add(ACCESS_WIFI_STATE);
        }

        if (context.checkSelfPermission(INTERNET) != PERMISSION_GRANTED) {
            permissionList.add(INTERNET);
        }

        if (context.checkSelfPermission(READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            permissionList.add(READ_EXTERNAL_STORAGE);
        }

        if (context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            permissionList.add(WRITE_EXTERNAL_STORAGE);
        }

        // Holds only the denied entries, as Manifest permission name strings, the form a runtime
        // permission request takes.
        return permissionList;
    }
}
