/*
 * A key that reports the uppercase letter E as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterEKey extends Key {

    @Override
    public char getCode() {
        return 'E';
    }
}
