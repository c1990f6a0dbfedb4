/*
 * A key that reports the uppercase letter H as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterHKey extends Key {

    @Override
    public char getCode() {
        return 'H';
    }
}
