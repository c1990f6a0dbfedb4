/*
 * An action key with action code 2, labelled with the keyboard_confirm string resource.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

import cn.dradeno.like3phone.inventory.R;

public class ConfirmKey extends ActionKey {

    @Override
    public int getActionCode() {
        return 2;
    }

    @Override
    public int getLabelResId() {
        return R.string.keyboard_confirm;
    }
}
