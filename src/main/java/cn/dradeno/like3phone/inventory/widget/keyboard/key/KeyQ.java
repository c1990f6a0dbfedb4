/*
 * A key that reports the uppercase letter Q as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyQ extends Key {

    @Override
    public char getCode() {
        return 'Q';
    }
}
