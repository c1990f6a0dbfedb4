/*
 * Static helpers that run work against a DbHelper. applyBatch applies a list of sync operations in
 * one transaction. rawQuery runs a query and walks its rows through a RowMatcher, reporting
 * failure through a DBResult instead of throwing.
 */
package cn.dradeno.like3phone.inventory.db;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.database.api.DatabaseException;
import cn.dradeno.database.api.DbHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DBTool
{

	/**
	 * apply batch change into database inside one transaction
	 *
	 * @param dbHelper database instance
	 * @param operations batch change
	 * @return true if every operation was applied
	 */
	public static boolean applyBatch(DbHelper dbHelper, List<DBOperation> operations)
	{
		ContentValues values = new ContentValues();
		dbHelper.beginTransaction();
		boolean success = true;
		try {
			// Example: for an INSERT, then a REPLACE that returns -1, then an UPDATE, the loop
			// stops at the REPLACE, the UPDATE never runs, the INSERT is not committed and false
			// is returned.
			for (DBOperation operation : operations) {
				if (operation.getType() == DBOperation.OperationType.INSERT) {
					if (!operation.fillValues(values)) {
						success = false;
						break;
					}

					long id = dbHelper.insert(operation.getTable(), null, values);
					if (id == -1) {
						success = false;
						break;
					}

				} else if (operation.getType() == DBOperation.OperationType.UPDATE) {
					// An UPDATE that fills values but matches no row throws, and the catch turns
					// that into false; if fillValues returns false, the plain update is skipped
					// and only the set expression below can run.
					if (operation.fillValues(values)
							&& dbHelper.update(operation.getTable(), values, operation.getWhereClause(),
									operation.getWhereArgs()) <= 0) {
						throw new InventoryException(
								"cannot match targets in " + Arrays.toString(operation.getWhereArgs()));
					}

					// The set expression is placed into the SQL as raw text, with the same where
					// clause and arguments as the update.
					if (operation.hasSetExpression()) {
						dbHelper.execSqlWithArgs(
								String.format(Locale.CHINA, "UPDATE %s SET %s WHERE %s;",
										operation.getTable(), operation.getSetExpression(),
										operation.getWhereClause()),
								operation.getWhereArgs());
					}
				} else if (operation.getType() == DBOperation.OperationType.REPLACE) {
					if (!operation.fillValues(values)) {
						success = false;
						break;
					}
					long id = dbHelper.replace(operation.getTable(), null, values);
					if (id == -1) {
						success = false;
						break;
					}
				}
			}
			// After a break nothing is committed, so the batch is written whole or not at all.
			if (success) {
				dbHelper.setTransactionSuccessful();
			}
		} catch (DatabaseException | InventoryException e) {
			success = false;
		} finally {
			// endTransaction runs on every path, including exceptions other than the two caught,
			// which still propagate after it.
			dbHelper.endTransaction();
		}

		return success;
	}

	/** execute raw sql query without exceptions */
	public static DBResult rawQuery(DbHelper dbHelper, String sql, String[] args,
			RowMatcher matcher)
	{
		// Error codes are 1 for a null database, 2 for a closed one and 3 for anything else; a
		// NullPointerException or IllegalArgumentException thrown by the query or the matcher also
		// maps to 1 or 2.
		DBResult result = null;
		try {
			result = rawQueryOrThrow(dbHelper, sql, args, matcher);
		} catch (NullPointerException e) {
			result = new DBResult();
			result.setErrorCode(1);
			result.setException(e);
		} catch (IllegalArgumentException e) {
			result = new DBResult();
			result.setErrorCode(2);
			result.setException(e);
		} catch (Exception e) {
			result = new DBResult();
			result.setErrorCode(3);
			result.setException(e);
		}
		return result;
	}

	/** same as {@link #rawQuery(DbHelper, String, String[], RowMatcher)} but throws on errors */
	public static DBResult rawQueryOrThrow(DbHelper dbHelper, String sql,
			String[] selectionArgs, RowMatcher matcher)
	{
		// The result carries no rows, only success; rows reach the caller only through the
		// matcher.
		DBResult dbResult = new DBResult();

		if (dbHelper == null) {
			throw new NullPointerException("DBTool.rawQuery() database cannot be null");
		} else if (dbHelper.isClosed()) {
			throw new IllegalArgumentException("DBTool.rawQuery() database is closed");
		}

		Cursor cursor = null;
		try {
			cursor = dbHelper.rawQuery(sql, selectionArgs);

			if (cursor != null && cursor.moveToFirst()) {
				// Rows are offered in order until the matcher returns true or they run out; an
				// empty result never calls the matcher.
				while (!cursor.isAfterLast() && !matcher.matches(cursor)) {
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return dbResult;
	}
}
