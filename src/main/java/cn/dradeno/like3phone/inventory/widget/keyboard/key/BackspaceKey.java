/*
 * A key that reports character code 8, with a repeat value of 1 and the back_space drawable as its
 * icon.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

import cn.dradeno.like3phone.inventory.R;

public class BackspaceKey extends Key {

    @Override
    public char getCode() {
        return 8;
    }

    @Override
    public int getRepeat() {
        return 1;
    }

    @Override
    public int getIconResId() {
        return R.drawable.back_space;
    }
}
