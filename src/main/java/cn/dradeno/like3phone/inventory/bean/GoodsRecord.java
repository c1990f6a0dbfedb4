/*
 * Goods record whose fields all carry @Expose, so Gson includes them when it is set to serialize
 * only exposed fields. The constructor sets every field at once.
 */
package cn.dradeno.like3phone.inventory.bean;

import com.google.gson.annotations.Expose;

public class GoodsRecord {
    @Expose
    public int shopId;
    @Expose
    public String code;
    @Expose
    public String name;
    @Expose
    public String spec;
    @Expose
    public String unit;
    @Expose
    public boolean enabled = false;

    public GoodsRecord(int shopId, String code, String name, String spec, String unit, boolean enabled) {
        this.shopId = shopId;
        this.code = code;
        this.name = name;
        this.spec = spec;
        this.unit = unit;
        this.enabled = enabled;
    }
}
