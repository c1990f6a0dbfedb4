/*
 * A key that reports the uppercase letter X as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyX extends Key {

    @Override
    public char getCode() {
        return 'X';
    }
}
