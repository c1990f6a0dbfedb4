/*
 * A key that reports the uppercase letter V as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyV extends Key {

    @Override
    public char getCode() {
        return 'V';
    }
}
