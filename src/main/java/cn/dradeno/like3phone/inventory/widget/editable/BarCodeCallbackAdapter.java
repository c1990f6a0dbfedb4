/*
 * Implements every FastBarCodeEdit.BarCodeCallback method as a no-op, so a subclass overrides only
 * the events it needs.
 */
package cn.dradeno.like3phone.inventory.widget.editable;

/**
 * 空的BarCode处理类
 */

public class BarCodeCallbackAdapter implements FastBarCodeEdit.BarCodeCallback {
    @Override
    public void onCursorChanged(boolean profile) {

    }

    @Override
    public void onClick() {

    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onEditModeSwitched() {

    }
}
