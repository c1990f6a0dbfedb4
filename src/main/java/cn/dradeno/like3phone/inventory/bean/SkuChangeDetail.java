/*
 * Per-SKU line of a stock change that turns its exposed fields into an INSERT on
 * sku_change_detail. Its busi, loss, change and sales stock figures line up with the fields of
 * StockResponse.StockDetail, and each has a setter to fill it.
 */
package cn.dradeno.like3phone.inventory.bean;

import cn.dradeno.like3phone.inventory.member.DBComparable;
import cn.dradeno.messaging.sync.DBOperation;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SkuChangeDetail implements DBComparable {
    @Expose
    private String changeDetailId;
    @Expose
    private int shopId;
    /**
     * Written to the sku_change_id column; nothing here checks that a matching header row exists.
     */
    @Expose
    private String skuChangeId;
    @Expose
    private String skuId;
    @Expose
    private double preStock;
    @Expose
    private double curStock;
    @Expose
    private double price;
    @Expose
    private double cost;
    /**
     * These stock breakdown fields use the same snake_case names as StockResponse.StockDetail's
     * JSON keys, so a StockDetail's values can be copied one to one through the setters.
     */
    @Expose
    private double busiStock;
    @Expose
    private double lossStock;
    @Expose
    private double changeStock;
    @Expose
    private double salesStock;

    public void setChangeDetailId(String changeDetailId) {
        this.changeDetailId = changeDetailId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setSkuChangeId(String skuChangeId) {
        this.skuChangeId = skuChangeId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setPreStock(double preStock) {
        this.preStock = preStock;
    }

    public void setCurStock(double curStock) {
        this.curStock = curStock;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setBusiStock(double busiStock) {
        this.busiStock = busiStock;
    }

    public void setLossStock(double lossStock) {
        this.lossStock = lossStock;
    }

    public void setChangeStock(double changeStock) {
        this.changeStock = changeStock;
    }

    public void setSalesStock(double salesStock) {
        this.salesStock = salesStock;
    }

    @Override
    public DBOperation createNew() {
        // Column names are the snake_case form of each field, with changeDetailId as id. Every
        // double is inserted as set, or as 0.0 when its setter was never called.
        return new DBOperation.Builder(DBOperation.OperationType.INSERT).table("sku_change_detail")
                .set("id", changeDetailId)
                .set("shop_id", shopId)
                .set("sku_change_id", skuChangeId)
                .set("sku_id", skuId)
                .set("pre_stock", preStock)
                .set("cur_stock", curStock)
                .set("price", price)
                .set("cost", cost)
                .set("busi_stock", busiStock)
                .set("loss_stock", lossStock)
                .set("change_stock", changeStock)
                .set("sales_stock", salesStock)
                .build();
    }

    /**
     * The cast to SkuChangeDetail happens before findDiffs, so passing any other type throws a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List updateExist(Object newData) {
        return findDiffs((SkuChangeDetail) newData);
    }

    public List<DBOperation> findDiffs(SkuChangeDetail another) {
        return null;
    }

    /**
     * Detail rows never report themselves as deleted.
     */
    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public String compareKey() {
        return null;
    }
}
