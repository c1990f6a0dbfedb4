/*
 * A key that reports the digit 2 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit2Key extends Key {

    @Override
    public char getCode() {
        return '2';
    }
}
