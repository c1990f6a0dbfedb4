/*
 * A key that reports the asterisk character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class StarKey extends Key {

    @Override
    public char getCode() {
        return '*';
    }
}
