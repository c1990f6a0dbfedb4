/*
 * A key that reports the digit 0 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit0Key extends Key {

    @Override
    public char getCode() {
        return '0';
    }
}
