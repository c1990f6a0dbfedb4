/*
 * Contract for a list entry with title, subtitle and a settable selected flag.
 */
package cn.dradeno.like3phone.inventory.widget.item;

public interface ItemDetail {
    void setSelected(boolean selected);

    boolean isSelected();

    String getTitle();

    String getSubtitle();
}
