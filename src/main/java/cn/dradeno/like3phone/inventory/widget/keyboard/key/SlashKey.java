/*
 * A key that reports the slash character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class SlashKey extends Key {

    @Override
    public char getCode() {
        return '/';
    }
}
