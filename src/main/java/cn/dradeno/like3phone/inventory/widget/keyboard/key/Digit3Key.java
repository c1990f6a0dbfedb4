/*
 * A key that reports the digit 3 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit3Key extends Key {

    @Override
    public char getCode() {
        return '3';
    }
}
