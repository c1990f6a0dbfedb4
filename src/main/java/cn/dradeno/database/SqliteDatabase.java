/*
 * Adapts an Android SQLiteDatabase to the DbHelper interface by passing each call through to the
 * wrapped database. Compiling, executing, inserting and replacing turn a platform SQLException
 * into a DatabaseException, most with the SQL text in the message. rawQuery and update pass their
 * results and errors through unchanged. Transactions are delegated as they are, so callers follow
 * the platform order: beginTransaction, the work, setTransactionSuccessful, then endTransaction in
 * a finally block, or the work is rolled back.
 */
package cn.dradeno.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dradeno.database.api.DatabaseException;
import cn.dradeno.database.api.DatabaseStatement;
import cn.dradeno.database.api.DbHelper;

public class SqliteDatabase implements DbHelper {
	/**
	 * Supplied by the caller; this class has no code that opens or closes it.
	 */
	private final SQLiteDatabase database;

	public SqliteDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}

	@Override
	public void endTransaction() {
		database.endTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	@Override
	public DatabaseStatement compileStatement(String sql) {
		SQLiteStatement statement;
		try {
			statement = database.compileStatement(sql);
		} catch (SQLException e) {
			throw new DatabaseException("raised exception in SQLiteDBHelper.compileStatement(), SQL: " + sql, e);
		}

		// Compiled statements are wrapped so callers only see the DatabaseStatement interface, and
		// a null from the platform stays null.
		return statement != null ? new SqliteStatement(statement) : null;
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	@Override
	public void execSql(String sql) {
		try {
			database.execSQL(sql);
		} catch (SQLException e) {
			throw new DatabaseException("raised exception in SQLiteDBHelper.execSQL(), SQL: " + sql, e);
		}
	}

	/**
	 * @throws DatabaseException
	 */
	@Override
	public void execSqlWithArgs(String sql, Object[] bindArgs) {
		try {
			database.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			throw new DatabaseException("raised exception in SQLiteDBHelper.execSQL(), SQL: " + sql, e);
		}
	}

	@Override
	public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues cv) {
		try {
			// insertOrThrow is used instead of insert so that a constraint failure arrives as an
			// exception rather than as a -1 return value.
			return database.insertOrThrow(table, nullColumnHack, cv);
		} catch (SQLException e) {
			throw new DatabaseException("raised exception in SQLiteDBHelper.insertOrThrow()", e);
		}
	}

	@Override
	public long replace(String table, String nullColumnHack, ContentValues cv) {
		try {
			return database.replaceOrThrow(table, nullColumnHack, cv);
		} catch (SQLException e) {
			throw new DatabaseException("raised exception in SQLiteDBHelper.replaceOrThrow()", e);
		}
	}
}
