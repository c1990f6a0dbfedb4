/*
 * An action key with action code 0 and no label or icon.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class InsertActionKey extends ActionKey {
    @Override
    public int getActionCode() {
        return 0;
    }
}
