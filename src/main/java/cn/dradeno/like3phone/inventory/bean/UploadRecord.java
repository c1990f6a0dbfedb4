/*
 * Outgoing record of version (default 1), shop id, name and code, which UploadRecordTemplate packs
 * in that order. Every field except version has a setter.
 */
package cn.dradeno.like3phone.inventory.bean;

public class UploadRecord {
    int version = 1;
    int shopId;
    String name;
    String code;

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
