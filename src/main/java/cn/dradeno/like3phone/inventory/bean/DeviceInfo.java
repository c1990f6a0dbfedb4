/*
 * Read-only device record that Gson fills from the JSON keys id, ip, name and cId; there are no
 * setters, so its values arrive only through deserialization.
 */
package cn.dradeno.like3phone.inventory.bean;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("id")
    private int deviceId;
    @SerializedName("ip")
    private String ip;
    @SerializedName("name")
    private String name;
    @SerializedName("cId")
    private String clientId;

    public String getIp() {
        return ip;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public String getClientId() {
        return clientId;
    }
}
