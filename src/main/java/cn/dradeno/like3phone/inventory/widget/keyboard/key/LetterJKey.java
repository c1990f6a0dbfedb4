/*
 * A key that reports the uppercase letter J as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterJKey extends Key {

    @Override
    public char getCode() {
        return 'J';
    }
}
