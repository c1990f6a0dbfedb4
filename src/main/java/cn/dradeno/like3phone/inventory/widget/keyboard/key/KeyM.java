/*
 * A key that reports the uppercase letter M as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyM extends Key {

    @Override
    public char getCode() {
        return 'M';
    }
}
