/*
 * Serializable goods entry that also acts as a list row through ItemDetail. Selection is kept in
 * flagged, the title comes from alias, and the subtitle joins the goods name and spec. The other
 * fields are plain getter and setter pairs.
 */
package cn.dradeno.like3phone.inventory.bean;

import android.text.TextUtils;

import cn.dradeno.like3phone.inventory.widget.item.ItemDetail;

import java.io.Serializable;

@SuppressWarnings("unused")
public class GoodsInfo implements ItemDetail, Serializable {
    private String goodsId;
    private String goodsName;
    private String unit;
    private String spec;
    private String barcode;
    private String code;
    private double price;
    private double stock;
    private String remark;
    private int quantity;
    private double costPrice;
    private double salePrice;

    private String alias;
    private boolean flagged;

    /**
     * Public field that callers read and write directly. It is false until set and is separate
     * from the selection state.
     */
    public boolean enabled = false;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(double costPrice) {
        this.costPrice = costPrice;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    /**
     * The key is the goods id itself, so two entries with the same goodsId share a key.
     */
    public String getGoodsKey() {
        return goodsId;
    }

    /**
     * Selection for the ItemDetail list is stored in flagged, not in enabled.
     */
    @Override
    public boolean isSelected() {
        return this.flagged;
    }

    @Override
    public void setSelected(boolean selected) {
        this.flagged = selected;
    }

    /**
     * A null or empty alias yields an empty string, so callers always get a non-null title.
     */
    @Override
    public String getTitle() {
        return TextUtils.isEmpty(alias) ? "" : alias;
    }

    /**
     * The spec is appended after a slash only when it is non-empty. goodsName "Tea" with spec
     * "500g" gives "Tea/500g", and with a null spec gives "Tea".
     */
    @Override
    public String getSubtitle() {
        // goodsName/spec
        return goodsName + (TextUtils.isEmpty(spec) ? "" : "/" + spec);
    }
}
