/*
 * Inventory line with a code, name, price and remark. The remark starts empty and can be set but
 * is not read back through this class.
 */
package cn.dradeno.like3phone.inventory.bean;

public class InventoryItem {

    private String code;
    private String name;
    private String remark = "";
    private double price;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
