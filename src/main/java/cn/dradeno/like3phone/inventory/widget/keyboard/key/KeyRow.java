package cn.dradeno.like3phone.inventory.widget.keyboard.key;

import java.util.List;

/**
 * Holds a row index and the keys in it; the list is stored as given, without a copy.
 */
public class KeyRow {
    private int row;
    private List<Key> keys;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public void setKeys(List<Key> keys) {
        this.keys = keys;
    }
}
