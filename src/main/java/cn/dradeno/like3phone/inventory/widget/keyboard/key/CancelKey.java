/*
 * A key that reports character code 24, with no label or icon.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class CancelKey extends Key {

    @Override
    public char getCode() {
        return 24;
    }
}
