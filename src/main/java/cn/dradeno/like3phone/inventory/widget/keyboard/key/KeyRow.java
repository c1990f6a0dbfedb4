package cn.dradeno.like3phone.inventory.widget.keyboard.key;

import java.util.List;

/**
 * Holds the number of keys per row and the keys; the list is stored as given, without a copy.
 */
public class KeyRow {
    private int columnCount;
    private List<Key> keys;

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public void setKeys(List<Key> keys) {
        this.keys = keys;
    }
}
