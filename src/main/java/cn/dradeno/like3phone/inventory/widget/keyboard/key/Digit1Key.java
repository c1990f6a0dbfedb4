/*
 * A key that reports the digit 1 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit1Key extends Key {

    @Override
    public char getCode() {
        return '1';
    }
}
