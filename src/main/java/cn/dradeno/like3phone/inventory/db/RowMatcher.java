/*
 * Test applied to a cursor's current row; CursorRowParser implements it through parseRow.
 */
package cn.dradeno.like3phone.inventory.db;

import android.database.Cursor;

/**
 * Db row matcher
 */
public interface RowMatcher {
    boolean matches(Cursor cursor);
}
