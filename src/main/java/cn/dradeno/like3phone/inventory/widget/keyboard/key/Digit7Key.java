/*
 * A key that reports the digit 7 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit7Key extends Key {

    @Override
    public char getCode() {
        return '7';
    }
}
