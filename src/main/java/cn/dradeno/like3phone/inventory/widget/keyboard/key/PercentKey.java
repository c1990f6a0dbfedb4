/*
 * A key that reports the percent sign character as its code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class PercentKey extends Key {

    @Override
    public char getCode() {
        return '%';
    }
}
