/*
 * A key that reports the digit 8 character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class Digit8Key extends Key {

    @Override
    public char getCode() {
        return '8';
    }
}
