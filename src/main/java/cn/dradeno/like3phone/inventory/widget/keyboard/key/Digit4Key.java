/*
 * A key that reports the digit 4 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit4Key extends Key {

    @Override
    public char getCode() {
        return '4';
    }
}
