/*
 * A key that reports a space character, labelled with the keyboard_blank string resource.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

import cn.dradeno.like3phone.inventory.R;

public class SpaceKey extends Key {

    @Override
    public char getCode() {
        return ' ';
    }

    @Override
    public int getLabelResId() {
        return R.string.keyboard_blank;
    }
}
