/*
 * Holds the application Context for static helpers that format resource strings, read the stored
 * login record, format numbers and compare IPv4 addresses against the current Wi-Fi netmask. init
 * must run first, because every helper reads the static appContext, and getLoginInfo also needs it
 * through SpUtils. WifiManager reports addresses as ints whose lowest byte is the first octet, and
 * intToIp turns those into dotted strings.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.text.DecimalFormat;

import cn.dradeno.like3phone.inventory.bean.GoodsRecord;

public class AppUtils {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void init(Context context) {
        // Only the application context is kept, so no Activity is held in this static field.
        appContext = context.getApplicationContext();
    }


    public static Context getContext() {
        if (appContext == null) {
            throw new NullPointerException("u should init first");
        }
        return appContext;
    }

    public static String formatString(int stringRes,String arg) {
        // Reads appContext directly, so calling it before init throws NullPointerException without
        // the message that getContext gives.
        return String.format(appContext.getResources().getString(stringRes),arg);
    }

    public static String formatString(int stringRes,int arg){
        return String.format(appContext.getResources().getString(stringRes),arg);
    }

    public static GoodsRecord getLoginInfo(){

        // Each absent value falls back to a default: 0 for shop_id, an empty string for the text
        // fields, false for IS_LAST_INVENTORY.
        SpUtils spUtils = SpUtils.getInstance("login_info");
        int shopId = spUtils.getInt("shop_id",0);
        String staffId =spUtils.getString("staff_id","");
        String staffName = spUtils.getString("staff_name","");
        String staffNum = spUtils.getString("staff_num","");
        String divisionId = spUtils.getString("division_id","");
        boolean isLastInventory = spUtils.getBoolean("IS_LAST_INVENTORY",false);
        return new GoodsRecord(shopId,staffId,staffName,staffNum,divisionId,isLastInventory);
    }


    public static String formatDecimal(double number){
        // Prints up to three decimals with no trailing zeros, e.g. 2.50 becomes 2.5 and 3.0
        // becomes 3.
        DecimalFormat df=new   DecimalFormat("#.###");
        return df.format(number);
    }

    public static boolean isSameSubnet(String ip1, String ip2) {
        boolean sameSubnet = false;
        if (!TextUtils.isEmpty(ip1) && !TextUtils.isEmpty(ip2) && !TextUtils.equals(ip1, "0.0.0.0")) {
            ip1 = ip1.trim();
            ip2 = ip2.trim();
            String subnetMask = getNetmask().trim();
            String[] subIp1 = new String[4];
            String[] subIp2 = new String[4];
            String[] ip1Array = ip1.split("\\.");
            String[] ip2Array = ip2.split("\\.");
            String[] maskArray = subnetMask.split("\\.");

            int i;
            for (i = 0; i < ip1Array.length; ++i) {
                subIp1[i] = String.valueOf(Integer.parseInt(ip1Array[i]) & Integer.parseInt(maskArray[i]));
            }

            for (i = 0; i < ip2Array.length; ++i) {
                subIp2[i] = String.valueOf(Integer.parseInt(ip2Array[i]) & Integer.parseInt(maskArray[i]));
            }

            String sIp1 = subIp1[0] + "." + subIp1[1] + "." + subIp1[2] + "." + subIp1[3];
            String sIp2 = subIp2[0] + "." + subIp2[1] + "." + subIp2[2] + "." + subIp2[3];
            if (sIp1 != null && sIp2 != null && sIp1.equals(sIp2)) {
                sameSubnet = true;
            }
        }
        return sameSubnet;
    }




    public static String getWifiIpAddress() {
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        if (!wm.isWifiEnabled()) {
            // If Wi-Fi is off it is switched on before the address is read from the current
            // connection.
            wm.setWifiEnabled(true);
        }
        WifiInfo wifiinfo = wm.getConnectionInfo();
        int ipAddress = wifiinfo.getIpAddress();
        return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff) +
                "." + (ipAddress >> 24 & 0xff);
    }

    private static String getNetmask() {
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wm.getDhcpInfo();
        return intToIp(info.netmask);
    }

    private static String intToIp(final int paramInt) {
        // Reads the int low byte first, e.g. 0x00FFFFFF becomes 255.255.255.0.
        return (paramInt & 0xFF) + "."
                + (0xFF & paramInt >> 8) + "."
                + (0xFF & paramInt >> 16) + "."
                + (0xFF & paramInt >> 24);
    }
}
