/*
 * A key that reports the dollar sign character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class DollarKey extends Key {

    @Override
    public char getCode() {
        return '$';
    }
}
