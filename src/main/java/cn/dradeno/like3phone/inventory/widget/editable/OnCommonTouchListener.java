/*
 * Callback receiving the CommonEditText whose display text was clicked.
 */
package cn.dradeno.like3phone.inventory.widget.editable;

/**
 * 触摸事件
 */
public interface OnCommonTouchListener {
    void onTouch(CommonEditText v);
}
