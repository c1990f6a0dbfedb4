/*
 * A key that reports the digit 5 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit5Key extends Key {

    @Override
    public char getCode() {
        return '5';
    }
}
