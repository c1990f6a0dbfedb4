/*
 * A key that reports the hyphen-minus character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class MinusKey extends Key {

    @Override
    public char getCode() {
        return '-';
    }
}
