/*
 * Record of version, shop id, name and code that DownloadRecordTemplate reads and writes in that
 * order.
 */
package cn.dradeno.like3phone.inventory.bean;

public class DownloadRecord {
    int version = 1;
    int shopId;
    String name;
    String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
