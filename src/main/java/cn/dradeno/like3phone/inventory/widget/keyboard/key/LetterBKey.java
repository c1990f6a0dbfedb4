/*
 * A key that reports the uppercase letter B as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterBKey extends Key {

    @Override
    public char getCode() {
        return 'B';
    }
}
