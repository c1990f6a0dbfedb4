/*
 * A key that reports the uppercase letter T as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyT extends Key {

    @Override
    public char getCode() {
        return 'T';
    }
}
