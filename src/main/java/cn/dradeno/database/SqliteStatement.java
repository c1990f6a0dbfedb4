/*
 * Wraps a compiled Android SQLiteStatement behind DatabaseStatement: callers bind values by
 * 1-based index, run the statement, and close it when done. The two execution methods rethrow
 * SQLException as DatabaseException, with the statement's toString text in the message.
 */
package cn.dradeno.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import cn.dradeno.database.api.DatabaseException;
import cn.dradeno.database.api.DatabaseStatement;

public class SqliteStatement implements DatabaseStatement {

	private final SQLiteStatement statement;

	public SqliteStatement(SQLiteStatement statement) {
		this.statement = statement;
	}

	@Override
	public long executeInsert() {
		try {
			return statement.executeInsert();
		} catch (SQLException e) {
			// executeInsert returns the new row id, or -1 when no row was inserted, as the
			// platform method does.
			throw new DatabaseException("raised exception in DBSQLiteStatement.executeInsert(), SQL: " + toString(), e);
		}
	}

	@Override
	public void execute() {
		try {
			statement.execute();
		} catch (SQLException e) {
			throw new DatabaseException("raised exception in DBSQLiteStatement.execute(), SQL: " + toString(), e);
		}
	}

	@Override
	public void bindNull(int index) {
		statement.bindNull(index);
	}

	@Override
	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	@Override
	public void clearBindings() {
		statement.clearBindings();
	}

	@Override
	public String toString() {
		return statement.toString();
	}

	@Override
	public void close() {
		if (statement != null) {
			statement.close();
		}
	}
}
