/*
 * A key that reports the uppercase letter G as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterGKey extends Key {

    @Override
    public char getCode() {
        return 'G';
    }
}
