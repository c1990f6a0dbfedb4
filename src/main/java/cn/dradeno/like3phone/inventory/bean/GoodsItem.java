/*
 * List row for ItemInfo whose name is the label and whose code is the stored code. value, total
 * and count are only set and are never read by this class.
 */
package cn.dradeno.like3phone.inventory.bean;

import cn.dradeno.like3phone.inventory.widget.item.ItemInfo;

public class GoodsItem implements ItemInfo {

    private String code;
    private String value;
    private int total;
    private int count;

    /**
     * Starts as an empty string, so getName returns non-null until setLabel is passed null.
     */
    private String label = "";
    private boolean checked;


    @Override
    public String getName() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
