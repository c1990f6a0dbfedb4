/*
 * Runs SQL on one MySQL connection and hands results back through Android types. rawQuery wraps
 * the open statement and its ResultSet in a MySqlCursor, while insert, replace and update build
 * parameterized SQL from ContentValues and return the driver's affected-row count. Each write path
 * prepares a statement, binds arguments by position, executes it and closes the statement in
 * finally, turning SQLException into DatabaseException with the SQL text. A depth counter and a
 * success flag decide whether endTransaction commits or rolls back the shared connection.
 */
package cn.dradeno.database.mysql;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.dradeno.database.api.DatabaseException;

import com.mysql.jdbc.ConnectionImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 基于MySQL连接实现的数据库客户端
 */
public class MySqlClient {

    /**
     * Every method here prepares statements on this one connection, so commits and rollbacks from
     * endTransaction cover all work done on it.
     */
    private final ConnectionImpl connection;
    /**
     * Counts beginTransaction calls not yet matched by endTransaction; endTransaction does nothing
     * while it is 0.
     */
    private int transactionDepth;
    /**
     * Cleared by each beginTransaction and set by setTransactionSuccessful; endTransaction reads
     * it but never resets it.
     */
    private boolean transactionSuccessful;
    private boolean autoCommit;

    /**
     * The connection opens here, so a failure to connect surfaces as SQLException from the
     * constructor.
     */
    public MySqlClient(final String host, final Properties properties, final String database, final boolean readonly) throws SQLException {
        transactionDepth = 0;
        transactionSuccessful = false;
        autoCommit = true;

        // The port is always 3306, whatever port the settings hold.
        connection = new ConnectionImpl(host, 3306, properties, database, null);
        connection.setUseUnicode(true);
        connection.setEncoding("UTF-8");
        connection.setAutoReconnect(true);
        connection.setReadOnly(readonly);
    }

    public boolean isClosed() {
        return connection.isClosed();
    }

    /**
     * beginTransaction never changes the connection's autocommit mode; only this method does.
     */
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        this.autoCommit = autoCommit;
        connection.setAutoCommit(autoCommit);
    }

    /**
     * On success the statement stays open and belongs to the returned MySqlCursor, whose close
     * releases it; only on failure is it closed here before the DatabaseException is thrown.
     */
    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            bindArguments(statement, selectionArgs);
            final ResultSet rs = statement.executeQuery();
            return new MySqlCursor(statement, rs);

        } catch (SQLException e) {
            closeStatement(statement);
            throw new DatabaseException("raised exception in MySqlClient.rawQuery(), SQL: " + sql, e);
        }
    }

    public void beginTransaction() {
        ++transactionDepth;
        transactionSuccessful = false;
    }

    /**
     * Commits if setTransactionSuccessful ran since the latest beginTransaction, else rolls back,
     * then lowers the depth. Because the flag survives this call, begin, begin,
     * setTransactionSuccessful, end, end commits twice: depth goes 2 to 1 to 0 with the flag still
     * true.
     */
    public void endTransaction() throws SQLException {
        if (transactionDepth > 0) {
            if (transactionSuccessful) {
                connection.commit();
            } else {
                connection.rollback();
            }
            --transactionDepth;
        }
    }

    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    public long update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }

        final StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");

        // move all bind args to one array
        final int setValuesSize = values.size();
        // SET placeholders come before WHERE placeholders, so SET values fill the first slots and
        // whereArgs follow. With key order name, age: values {name="a", age=3}, whereClause
        // "id=?", whereArgs {"7"} give UPDATE t SET name=?,age=? WHERE id=? and bindArgs ["a", 3,
        // "7"], size 2 + 1 = 3.
        final int bindArgsSize = (whereArgs == null) ? setValuesSize : (setValuesSize + whereArgs.length);
        final Object[] bindArgs = new Object[bindArgsSize];

        int i = 0;
        // Names and values come from the same keySet pass, so they stay paired in any key order;
        // table and column names go into the SQL text as given, not as bound parameters.
        for (String colName : values.keySet()) {
            sql.append((i > 0) ? "," : "");
            sql.append(colName);
            bindArgs[i++] = values.get(colName);
            sql.append("=?");
        }
        if (whereArgs != null) {
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }
        // A null or empty whereClause leaves out WHERE, so every row of the table is updated.
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }

        int affected_rows;
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql.toString());
            bindArguments(statement, bindArgs);
            affected_rows = statement.executeUpdate();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlClient.update(), SQL: " + sql, e);

        } finally {
            closeStatement(statement);
        }

        return affected_rows;
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        long affected_rows;
        PreparedStatement statement = null;
        final StringBuilder sql = new StringBuilder();
        sql.append("INSERT");
        sql.append(" INTO ");
        sql.append(table);
        sql.append('(');

        int size;
        Object[] bindArgs = null;
        // With no values the column list is nullColumnHack alone: table t and hack "note" give
        // INSERT INTO t(note) VALUES (NULL); a null hack is appended as the text null.
        if (values != null && values.size() > 0) {
            size = values.size();
            bindArgs = new Object[size];
        } else {
            size = 0;
        }

        if (size > 0) {
            int i = 0;
            for (final String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = values.get(colName);
            }
            sql.append(')');
            sql.append(" VALUES (");

            for (i = 0; i < size; i++) {
                sql.append((i > 0) ? ",?" : "?");
            }

        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL");
        }

        sql.append(')');

        try {
            statement = connection.prepareStatement(sql.toString());
            if (bindArgs != null) {
                bindArguments(statement, bindArgs);
            }
            // The result is the affected-row count, not a generated row id.
            affected_rows = statement.executeUpdate();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlClient.insertOrThrow(), SQL: " + sql, e);

        } finally {
            closeStatement(statement);
        }

        return affected_rows;
    }

    /**
     * Builds the same SQL as insert but with REPLACE INTO; MySQL counts a replaced row as a delete
     * plus an insert, so one call can report 2.
     */
    public long replace(final String table, final String nullColumnHack, final ContentValues values) {
        long affected_rows;
        PreparedStatement statement = null;
        final StringBuilder sql = new StringBuilder();
        sql.append("REPLACE");
        sql.append(" INTO ");
        sql.append(table);
        sql.append('(');

        int size;
        int i;
        Object[] bindArgs = null;
        if (values != null && values.size() > 0) {
            size = values.size();
            bindArgs = new Object[size];
        } else {
            size = 0;
        }

        if (size > 0) {
            i = 0;
            for (final String colName : values.keySet()) {
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = values.get(colName);
            }
            sql.append(')');
            sql.append(" VALUES (");

            for (i = 0; i < size; i++) {
                sql.append((i > 0) ? ",?" : "?");
            }

        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL");
        }

        sql.append(')');

        try {
            statement = connection.prepareStatement(sql.toString());
            if (bindArgs != null) {
                bindArguments(statement, bindArgs);
            }
            affected_rows = statement.executeUpdate();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlClient.replaceOrThrow(), SQL: " + sql, e);

        } finally {
            closeStatement(statement);
        }

        return affected_rows;
    }

    public void execSql(final String sql) {
        execSqlWithArgs(sql, null);
    }

    public void execSqlWithArgs(final String sql, final Object[] bindArgs) {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            if (bindArgs != null) {
                bindArguments(statement, bindArgs);
            }
            statement.execute();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlClient.execSQL(), SQL: " + sql, e);

        } finally {
            closeStatement(statement);
        }
    }

    /**
     * The statement is returned open; MySqlHelper.compileStatement hands it to a MySqlStatement,
     * and closing it is up to the caller.
     */
    public PreparedStatement prepareStatement(final String sql) {
        try {
            return connection.prepareStatement(sql);

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlClient.prepareStatement(), SQL: " + sql, e);
        }
    }

    /**
     * JDBC parameters count from 1, so bindArgs[0] fills the first ?; setObject leaves type
     * conversion to the driver.
     */
    private void bindArguments(final PreparedStatement statement, final Object[] bindArgs) throws SQLException {
        final int argc = (bindArgs != null) ? bindArgs.length : 0;
        for (int i = 0; i < argc; i++) {
            statement.setObject(i + 1, bindArgs[i]);
        }
    }

    /**
     * Swallows SQLException because it runs from catch and finally blocks, where a close failure
     * would otherwise replace the exception being thrown or the result being returned.
     */
    private void closeStatement(PreparedStatement statement) {
        try {
            if (statement != null && !statement.isClosed()) {
                statement.close();
            }

        } catch (SQLException e) {
        }
    }

}
