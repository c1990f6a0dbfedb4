/*
 * A key that reports the digit 6 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit6Key extends Key {

    @Override
    public char getCode() {
        return '6';
    }
}
