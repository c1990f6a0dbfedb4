/*
 * A key that reports the uppercase letter U as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyU extends Key {

    @Override
    public char getCode() {
        return 'U';
    }
}
