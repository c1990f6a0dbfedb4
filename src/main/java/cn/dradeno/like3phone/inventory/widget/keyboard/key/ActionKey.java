/*
 * A key with character code 0 and span 1, told apart by an abstract action code.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public abstract class ActionKey extends Key {

    @Override
    public char getCode() {
        return 0;
    }

    @Override
    public int getSpan() {
        return 1;
    }

    public abstract int getActionCode();
}
