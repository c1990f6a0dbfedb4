/*
 * A key that reports the uppercase letter Z as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyZ extends Key {

    @Override
    public char getCode() {
        return 'Z';
    }
}
