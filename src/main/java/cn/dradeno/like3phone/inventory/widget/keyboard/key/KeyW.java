/*
 * A key that reports the uppercase letter W as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class KeyW extends Key {

    @Override
    public char getCode() {
        return 'W';
    }
}
