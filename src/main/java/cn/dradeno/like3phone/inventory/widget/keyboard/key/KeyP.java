/*
 * A key that reports the uppercase letter P as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyP extends Key {

    @Override
    public char getCode() {
        return 'P';
    }
}
