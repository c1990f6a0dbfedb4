package cn.dradeno.like3phone.inventory.widget.keyboard.key;

/**
 * Character key that produces 'I'.
 */
public class LetterIKey extends Key {

    @Override
    public char getCode() {
        return 'I';
    }
}
