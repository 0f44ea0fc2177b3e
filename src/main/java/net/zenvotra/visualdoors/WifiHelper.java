/*
 * Returns the SSID of the current Wi-Fi connection from WifiManager, or "unknown ssid" when the
 * service cannot be obtained. The platform usually wraps the name in double quotes.
 */
package net.zenvotra.visualdoors;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiHelper {

    public static final String getWifiSsid(Context context) {
        String wifiSsid = "unknown ssid";
        Object systemService = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager wifiManager = (WifiManager) systemService;
        if (wifiManager == null) {
            return wifiSsid;
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            return ssid;
        }
    }
}
