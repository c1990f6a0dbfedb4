/*
 * A key that reports the uppercase letter K as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterKKey extends Key {

    @Override
    public char getCode() {
        return 'K';
    }
}
