/*
 * A key that reports character code 27, labelled with the keyboard_clear string resource.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

import cn.dradeno.like3phone.inventory.R;

public class ClearKey extends Key {

    @Override
    public char getCode() {
        return 27;
    }

    @Override
    public int getLabelResId() {
        return R.string.keyboard_clear;
    }
}
