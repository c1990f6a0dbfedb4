/*
 * A key that reports the underscore character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class UnderscoreKey extends Key {

    @Override
    public char getCode() {
        return '_';
    }
}
