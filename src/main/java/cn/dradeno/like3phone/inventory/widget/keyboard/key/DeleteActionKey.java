/*
 * An action key with action code 1 and no label or icon.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard.key;

public class DeleteActionKey extends ActionKey {
    @Override
    public int getActionCode() {
        return 1;
    }
}
