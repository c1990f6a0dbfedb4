/*
 * A key that reports the colon character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class ColonKey extends Key {

    @Override
    public char getCode() {
        return ':';
    }
}
