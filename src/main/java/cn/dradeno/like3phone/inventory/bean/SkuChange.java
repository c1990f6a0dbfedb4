/*
 * Stock-change header whose Gson-exposed fields map onto a row of the sku_change table. createNew
 * builds the INSERT operation, next to the other DBComparable hooks.
 */
package cn.dradeno.like3phone.inventory.bean;

import cn.dradeno.like3phone.inventory.member.DBComparable;
import cn.dradeno.messaging.sync.DBOperation;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SkuChange implements DBComparable {
    @Expose
    private String changeId;
    @Expose
    private int shopId;
    @Expose
    private String divisionId;
    @Expose
    private String staffId;
    @Expose
    private String staffName;
    @Expose
    private String staffNum;
    /**
     * There is no setter, so remark stays empty unless Gson fills it during deserialization.
     */
    @Expose
    private String remark = "";
    @Expose
    private int createTime;
    @Expose
    private int types;

    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public void setStaffNum(String staffNum) {
        this.staffNum = staffNum;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public void setTypes(int type) {
        this.types = type;
    }

    @Override
    public DBOperation createNew() {
        // Each field goes to its snake_case column, and changeId becomes the id column. remark is
        // always included and is empty text by default.
        return new DBOperation.Builder(DBOperation.OperationType.INSERT).table("sku_change").set("id", changeId).set("shop_id",
                shopId).set("division_id", divisionId).set("staff_id", staffId).set("staff_name", staffName).set("staff_num",
                staffNum).set("remark", remark).set("create_time", createTime).set("types", types).build();
    }

    /**
     * newData must be a SkuChange; any other type fails the cast with a ClassCastException before
     * findDiffs runs.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List updateExist(Object newData) {
        return findDiffs((SkuChange) newData);
    }

    public List<DBOperation> findDiffs(SkuChange another) {
        return null;
    }

    /**
     * Rows of this type are never reported as deleted.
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
