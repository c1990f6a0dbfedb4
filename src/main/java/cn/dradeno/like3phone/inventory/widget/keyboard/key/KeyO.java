/*
 * A key that reports the uppercase letter O as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyO extends Key {

    @Override
    public char getCode() {
        return 'O';
    }
}
