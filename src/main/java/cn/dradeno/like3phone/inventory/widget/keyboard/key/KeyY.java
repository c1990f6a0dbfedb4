/*
 * A key that reports the uppercase letter Y as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyY extends Key {

    @Override
    public char getCode() {
        return 'Y';
    }
}
