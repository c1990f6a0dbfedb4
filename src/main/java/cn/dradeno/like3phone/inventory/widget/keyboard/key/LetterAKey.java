/*
 * A key that reports the uppercase letter A as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterAKey extends Key {

    @Override
    public char getCode() {
        return 'A';
    }
}
