/*
 * The base key. Subclasses supply the character code, while label, icon, span and repeat default
 * to 0. toString shows the code as a one-character string.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

/**
 * 基础字符键
 */
public abstract class Key {

    public abstract char getCode();

    public int getLabelResId() {
        return 0;
    }

    public int getIconResId() {
        return 0;
    }

    public int getSpan() {
        return 0;
    }

    public int getRepeat() {
        return 0;
    }

    @Override
    public String toString() {
        return String.valueOf(getCode());
    }
}
