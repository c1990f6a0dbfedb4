/*
 * A key that reports the digit 9 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit9Key extends Key {

    @Override
    public char getCode() {
        return '9';
    }
}
