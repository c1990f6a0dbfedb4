/*
 * Contract for an entry with name, code, description and a settable checked flag.
 */
package cn.dradeno.like3phone.inventory.widget.item;

public interface ItemInfo {
    String getName();
    void setChecked(boolean checked);

    boolean isChecked();

    String getCode();

    String getDescription();
}
