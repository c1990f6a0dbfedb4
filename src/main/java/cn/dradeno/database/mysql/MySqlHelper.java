/*
 * Adapts MySqlClient to the DbHelper interface by forwarding each call. The checked SQLException
 * from setAutoCommit and endTransaction is wrapped in the unchecked DatabaseException, while the
 * client's query and write methods already wrap their own errors.
 */
package cn.dradeno.database.mysql;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dradeno.database.api.DatabaseException;
import cn.dradeno.database.api.DatabaseStatement;
import cn.dradeno.database.api.DbHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MySqlHelper implements DbHelper {

    /**
     * All work goes through this client, so transaction depth and the success flag live in the
     * client and are shared by any helpers built on it.
     */
    private final MySqlClient client;

    public MySqlHelper(final MySqlClient client) {
        this.client = client;
    }

    @Override
    public int getVersion() {
        // A fixed number; nothing is read from the database.
        return 2;
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) {
        try {
            client.setAutoCommit(autoCommit);

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in DBMySQLHelper.setAutoCommit(" + autoCommit + ")", e);
        }
    }

    @Override
    public boolean isClosed() {
        return client.isClosed();
    }

    @Override
    public void beginTransaction() {
        // Only raises the client's depth counter and clears its success flag; no SQL is sent.
        client.beginTransaction();
    }

    @Override
    public void endTransaction() {
        try {
            client.endTransaction();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in DBMySQLHelper.endTransaction()", e);
        }
    }

    @Override
    public void setTransactionSuccessful() {
        client.setTransactionSuccessful();
    }

    @Override
    public DatabaseStatement compileStatement(String sql) {
        // A failed prepare surfaces as DatabaseException from MySqlClient.prepareStatement; the
        // open statement is passed to MySqlStatement and not closed here.
        final PreparedStatement statement = client.prepareStatement(sql);
        return statement != null ? new MySqlStatement(statement) : null;
    }

    @Override
    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        // The caller must close the returned cursor, since that is what releases the underlying
        // statement.
        return client.rawQuery(sql, selectionArgs);
    }

    @Override
    public void execSql(final String sql) {
        client.execSql(sql);
    }

    @Override
    public void execSqlWithArgs(String sql, Object[] bindArgs) {
        client.execSqlWithArgs(sql, bindArgs);
    }

    @Override
    public long replace(final String table, final String nullColumnHack, final ContentValues initialValues) {
        return client.replace(table, nullColumnHack, initialValues);
    }

    @Override
    public long update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
        return client.update(table, values, whereClause, whereArgs);
    }

    @Override
    public long insert(final String table, final String nullColumnHack, final ContentValues initialValues) {
        return client.insert(table, nullColumnHack, initialValues);
    }
}
