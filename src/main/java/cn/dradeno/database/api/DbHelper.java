/*
 * Declares the database operations callers use: a version number, autocommit and transaction
 * control, compiled statements, cursor queries, raw SQL and row writes from ContentValues.
 * MySqlHelper implements it by forwarding each call to MySqlClient.
 */
package cn.dradeno.database.api;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 主要是包装一下数据库层的功能，使用Android的接口方式
 */
public interface DbHelper {

    /**
     * MySqlHelper returns the fixed value 2.
     */
    int getVersion();

    void setAutoCommit(boolean autoCommit);

    boolean isClosed();

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    DatabaseStatement compileStatement(final String sql);

    Cursor rawQuery(final String sql, final String[] selectionArgs);

    void execSql(final String sql);

    void execSqlWithArgs(final String sql, final Object[] bindArgs);

    long replace(final String table, final String nullColumnHack, final ContentValues initialValues);

    long update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs);

    long insert(final String table, final String nullColumnHack, final ContentValues initialValues);
}
