/*
 * A key that reports the uppercase letter S as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyS extends Key {

    @Override
    public char getCode() {
        return 'S';
    }
}
