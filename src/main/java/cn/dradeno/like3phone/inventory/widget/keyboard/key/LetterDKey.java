/*
 * A key that reports the uppercase letter D as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class LetterDKey extends Key {

    @Override
    public char getCode() {
        return 'D';
    }
}
