/*
 * A key that reports the uppercase letter N as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyN extends Key {

    @Override
    public char getCode() {
        return 'N';
    }
}
