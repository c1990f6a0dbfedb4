/*
 * A key that reports the uppercase letter L as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyL extends Key {

    @Override
    public char getCode() {
        return 'L';
    }
}
