/*
 * A key that reports the uppercase letter R as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyR extends Key {

    @Override
    public char getCode() {
        return 'R';
    }
}
