/*
 * ItemInfo row built from a label and a count. The label is exposed through getCode, while getName
 * and getDescription return null. The count is fixed when the object is constructed and has only a
 * getter.
 */
package cn.dradeno.like3phone.inventory.bean;

import cn.dradeno.like3phone.inventory.widget.item.ItemInfo;

public class LabeledItem implements ItemInfo {
    private String label;
    private int count;
    private boolean checked;

    public LabeledItem(String label, int count) {
        this.label = label;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String getName() {
        return null;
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
        return this.label;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
