/*
 * Decides whether the device is on the same Wi-Fi subnet as a given IPv4 address, switching Wi-Fi
 * on before reading the connection if it is off.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {
    // compares the first three octets of the Wi-Fi address with the given IP
    public static boolean isInSameWifiSubnet(Context c, String ip) {
        // Starts true and is cleared when there is no active network, when the active network is
        // not a connected Wi-Fi link, or when an octet differs.
        boolean result = true;
        String[] serverIp = ip.split("\\.");
        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
        WifiInfo wifiinfo = wm.getConnectionInfo();
        int wifiIp = wifiinfo.getIpAddress();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            if (info.getState() == NetworkInfo.State.CONNECTED &&
                    info.getType() == ConnectivityManager.TYPE_WIFI) {
                String firstOctet = String.valueOf((wifiIp & 0xff));
                String secondOctet = String.valueOf((wifiIp >> 8 & 0xff));
                String thirdOctet = String.valueOf((wifiIp >> 16 & 0xff));
                if (!(serverIp[0].equals(firstOctet) && serverIp[1].equals(secondOctet) && serverIp[2].equals(thirdOctet))) {
                    result = false;
                }

            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
