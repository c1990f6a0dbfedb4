/*
 * Base class for cursor row parsers. matches counts a row as a hit when parseRow returns non-null,
 * and subclasses keep the last value and the collected items in the shared protected fields.
 */
package cn.dradeno.like3phone.inventory.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorRowParser<T> implements RowMatcher {
    protected T value = null;
    protected List<T> items = new ArrayList<>();

    protected CursorRowParser() {
    }

    @Override
    public boolean matches(Cursor cursor) {
        return parseRow(cursor) != null;
    }

    public T getValue() {
        return value;
    }

    public List<T> getItems() {
        return items;
    }

    public abstract T parseRow(Cursor cursor);
}
