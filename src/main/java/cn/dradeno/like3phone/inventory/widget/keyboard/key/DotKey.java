/*
 * A key that reports the period character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class DotKey extends Key {

    @Override
    public char getCode() {
        return '.';
    }
}
