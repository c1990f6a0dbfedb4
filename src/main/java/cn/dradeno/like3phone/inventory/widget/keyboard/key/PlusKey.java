/*
 * A key that reports the plus sign character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class PlusKey extends Key {

    @Override
    public char getCode() {
        return '+';
    }
}
