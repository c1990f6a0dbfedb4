/*
 * A key that reports the uppercase letter C as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterCKey extends Key {

    @Override
    public char getCode() {
        return 'C';
    }
}
