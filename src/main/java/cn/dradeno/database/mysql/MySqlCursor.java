/*
 * Exposes one JDBC ResultSet, and the PreparedStatement that produced it, through Android's Cursor
 * interface so results from MySqlClient.rawQuery can be read with cursor calls. Navigation and
 * getters forward to the ResultSet; SQLExceptions are caught and printed, and the call returns a
 * default such as false, 0, -1 or null instead of throwing. Row counting and absolute positioning
 * are not supported: getCount and getPosition report -1 and move and moveToPosition report false,
 * so rows are read by looping on moveToNext. Observer, notification and requery calls do nothing.
 */
package cn.dradeno.database.mysql;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class MySqlCursor implements Cursor {

    private final ResultSet resultSet;
    /**
     * Kept only so close can release it, since MySqlClient.rawQuery leaves it open when handing it
     * over.
     */
    private final PreparedStatement statement;

    /**
     * Never null: it starts as Bundle.EMPTY and setExtras swaps a null argument for Bundle.EMPTY.
     */
    private Bundle extras = Bundle.EMPTY;

    public MySqlCursor(final PreparedStatement statement, final ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    @Override
    public void setExtras(final Bundle extras) {
        this.extras = (extras == null) ? Bundle.EMPTY : extras;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    /**
     * Always -1 because the row count is never computed, so callers cannot size arrays from it.
     */
    @Override
    public int getCount() {
        return -1;
    }

    @Override
    public int getPosition() {
        return -1;
    }

    /**
     * False means either no row or a thrown SQLException, which JDBC allows for first() on a
     * forward-only ResultSet; the printed stack trace is the only sign of which.
     */
    @Override
    public boolean moveToFirst() {
        boolean moved = false;
        try {
            moved = resultSet.first();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return moved;
    }

    @Override
    public boolean moveToLast() {
        boolean moved = false;
        try {
            moved = resultSet.last();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return moved;
    }

    /**
     * The ResultSet starts before the first row, so the first call lands on row one, and false
     * marks the end or an error.
     */
    @Override
    public boolean moveToNext() {
        boolean moved = false;
        try {
            moved = resultSet.next();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return moved;
    }

    @Override
    public boolean moveToPrevious() {
        boolean moved = false;
        try {
            moved = resultSet.previous();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return moved;
    }

    /**
     * Relative and absolute moves are not supported; the cursor stays where it is and false is
     * returned.
     */
    @Override
    public boolean move(int offset) {
        return false;
    }

    @Override
    public boolean moveToPosition(int position) {
        return false;
    }

    @Override
    public boolean isFirst() {
        boolean first = false;
        try {
            first = resultSet.isFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return first;
    }

    @Override
    public boolean isLast() {
        boolean last = false;
        try {
            last = resultSet.isLast();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return last;
    }

    @Override
    public boolean isBeforeFirst() {
        boolean beforeFirst = false;
        try {
            beforeFirst = resultSet.isBeforeFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return beforeFirst;
    }

    @Override
    public boolean isAfterLast() {
        boolean afterLast = false;
        try {
            afterLast = resultSet.isAfterLast();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return afterLast;
    }

    @Override
    public int getColumnIndex(String columnName) {
        int index = -1;
        try {
            final ResultSetMetaData meta = resultSet.getMetaData();
            final int total = meta.getColumnCount();
            for (int i = 0; i < total; ++i) {
                // metadata columns are 1-based, cursor indexes are 0-based
                if (meta.getColumnName(i + 1).equals(columnName)) {
                    return i;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return index;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        return index;
    }

    @Override
    public String getColumnName(int columnIndex) {
        String name = null;
        try {
            final ResultSetMetaData meta = resultSet.getMetaData();
            name = meta.getColumnName(columnIndex + 1);
        } catch (SQLException e) {
        }
        return name;
    }

    @Override
    public String[] getColumnNames() {
        // Returns null, not an empty array, when metadata fails.
        String[] names;
        try {
            final ResultSetMetaData meta = resultSet.getMetaData();
            final int total = meta.getColumnCount();
            names = new String[total];
            for (int i = 0; i < total; ++i) {
                names[i] = meta.getColumnName(i + 1);
            }
        } catch (SQLException e) {
            names = null;
        }
        return names;
    }

    @Override
    public int getColumnCount() {
        int total = 0;
        try {
            final ResultSetMetaData meta = resultSet.getMetaData();
            total = meta.getColumnCount();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        byte[] bytes = null;
        try {
            // An SQL NULL blob gives a null here, and null is returned.
            // Blobs over 2 GB overflow the int cast.
            final Blob blob = resultSet.getBlob(columnIndex + 1);
            // blob positions start at 1
            if (blob != null) {
                bytes = blob.getBytes(1, (int) blob.length());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Does nothing; the buffer is left exactly as passed in.
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

    }

    @Override
    public String getString(int columnIndex) {
        String value = null;
        try {
            // SQL NULL and errors both give null here.
            value = resultSet.getString(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * JDBC numeric getters return 0 for SQL NULL, and errors also give 0 in this and the getters
     * below, so only isNull tells a stored 0 from a missing value.
     */
    @Override
    public short getShort(int columnIndex) {
        short value = 0;
        try {
            value = resultSet.getShort(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public int getInt(int columnIndex) {
        int value = 0;
        try {
            value = resultSet.getInt(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public long getLong(int columnIndex) {
        long value = 0;
        try {
            value = resultSet.getLong(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public float getFloat(int columnIndex) {
        float value = 0;
        try {
            value = resultSet.getFloat(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public double getDouble(int columnIndex) {
        double value = 0;
        try {
            value = resultSet.getDouble(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The type comes from the column's declared JDBC type, not the current row's value, so a NULL
     * in an INTEGER column still gives FIELD_TYPE_INTEGER; only columns typed Types.NULL give
     * FIELD_TYPE_NULL.
     */
    @Override
    public int getType(int columnIndex) {
        int type = FIELD_TYPE_INTEGER;
        int columnType = -1;
        try {
            final ResultSetMetaData meta = resultSet.getMetaData();
            columnType = meta.getColumnType(columnIndex + 1);

            switch (columnType) {
                // Integer types keep the FIELD_TYPE_INTEGER default set above.
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    break;

                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    type = FIELD_TYPE_FLOAT;
                    break;

                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                case Types.CLOB:
                    type = FIELD_TYPE_BLOB;
                    break;

                case Types.CHAR:
                case Types.NCHAR:
                case Types.VARCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                    type = FIELD_TYPE_STRING;
                    break;

                case Types.NULL:
                    type = FIELD_TYPE_NULL;
                    break;

                // Any other JDBC type, such as DATE, TIMESTAMP, BIT or BOOLEAN, throws
                // IllegalArgumentException, which the SQLException catch below does not stop.
                default:
                    throw new IllegalArgumentException("type not supported: " + columnType);
            }

        } catch (SQLException e) {
            // The switch cannot raise SQLException, so columnType is still -1 whenever this runs
            // and getType returns -1.
            type = columnType;
            e.printStackTrace();
        }
        return type;
    }

    @Override
    public boolean isNull(int columnIndex) {
        // getObject must run first because wasNull reports on the last value read; an error leaves
        // the default true.
        boolean value = true;
        try {
            resultSet.getObject(columnIndex + 1);
            value = resultSet.wasNull();
        } catch (SQLException e) {
        }
        return value;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean requery() {
        return false;
    }

    /**
     * Closes the ResultSet, then the statement rawQuery left open; each step catches its own
     * SQLException so a failure in the first still lets the second run.
     */
    @Override
    public void close() {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (statement != null) {
            try {
                if (!statement.isClosed()) {
                    statement.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isClosed() {
        // Checks only the ResultSet, not the statement, and gives false on error.
        boolean closed = false;
        try {
            closed = resultSet.isClosed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return closed;
    }

    /**
     * Observers are not kept, so content changes are never reported.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {

    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    /**
     * No extra commands are handled; the reply is null rather than Bundle.EMPTY.
     */
    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }
}
