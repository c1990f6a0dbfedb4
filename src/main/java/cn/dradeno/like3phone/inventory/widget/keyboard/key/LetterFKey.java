/*
 * A key that reports the uppercase letter F as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterFKey extends Key {

    @Override
    public char getCode() {
        return 'F';
    }
}
