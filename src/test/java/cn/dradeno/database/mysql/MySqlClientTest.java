package cn.dradeno.database.mysql;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dradeno.database.DbFixture;
import cn.dradeno.database.api.DatabaseException;
import cn.dradeno.database.api.DatabaseStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySqlClientTest {
    private String name;
    private MySqlHelper db;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own database, dropped afterwards, so no rows carry over.
        name = DbFixture.create();
        db = DbFixture.open(name);
        db.execSql("CREATE TABLE t (id VARCHAR(8) PRIMARY KEY, n INTEGER, d DOUBLE, s VARCHAR(16))");
    }

    @After
    public void tearDown() throws Exception {
        DbFixture.drop(name);
    }

    private static ContentValues row(String id, int n) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("n", n);
        return cv;
    }

    @Test
    public void writesReportRowCountsAndTransactionsCommitOrRollBack() throws Exception {
        assertEquals(1, db.insert("t", null, row("a", 1)));
        assertEquals(1, db.insert("t", null, row("b", 1)));
        ContentValues n5 = new ContentValues();
        n5.put("n", 5);
        // Counts the rows the WHERE matched: both rows with n = 1.
        assertEquals(2, db.update("t", n5, "n = ?", new String[]{"1"}));
        assertEquals(0, db.update("t", n5, "id = ?", new String[]{"zz"}));
        assertEquals(2, db.replace("t", null, row("a", 7))); // MySQL counts delete + insert
        // A new key is a plain insert, counted once.
        assertEquals(1, db.replace("t", null, row("c", 8)));

        // With autocommit off, only the transaction marked successful is kept: x is committed and
        // y is rolled back.
        db.setAutoCommit(false);
        db.beginTransaction();
        db.insert("t", null, row("x", 1));
        db.setTransactionSuccessful();
        db.endTransaction();
        db.beginTransaction();
        db.insert("t", null, row("y", 1));
        db.endTransaction();
        // Read through a new connection, so only committed rows show.
        assertEquals("a:7,b:5,c:8,x:1", DbFixture.rows(DbFixture.open(name), "SELECT id, n FROM t ORDER BY id"));
    }

    @Test
    public void cursorReadsTypedColumnsAndFailuresRaiseDatabaseException() {
        db.execSql("INSERT INTO t VALUES ('a', 42, 2.5, NULL), ('b', -1, 0, 'x')");
        // The argument is bound as the string "0". Only 'a' (n = 42) matches, not 'b' (n = -1).
        Cursor c = db.rawQuery("SELECT id, n, d, s FROM t WHERE n > ?", new String[]{"0"});
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getColumnIndex("d"));
        assertEquals("a", c.getString(0));
        assertEquals(42, c.getInt(1));
        assertEquals(42L, c.getLong(1));
        assertEquals(2.5, c.getDouble(2), 0);
        assertTrue(c.isNull(3));
        // A NULL column gives a null blob, not an empty array.
        assertNull(c.getBlob(3));
        assertFalse(c.isNull(1));
        assertEquals(Cursor.FIELD_TYPE_STRING, c.getType(0));
        assertEquals(Cursor.FIELD_TYPE_INTEGER, c.getType(1));
        assertEquals(Cursor.FIELD_TYPE_FLOAT, c.getType(2));
        assertFalse(c.moveToNext());
        assertTrue(c.isAfterLast());
        c.close();
        assertTrue(c.isClosed());

        assertThrows(DatabaseException.class, () -> db.rawQuery("SELECT nope FROM t", null));
        assertThrows(DatabaseException.class, () -> db.execSql("INSERT INTO missing VALUES (1)"));
        // The key 'a' already exists, so insert throws.
        assertThrows(DatabaseException.class, () -> db.insert("t", null, row("a", 1)));
        DatabaseStatement st = db.compileStatement("INSERT INTO t (id) VALUES (?)");
        st.bindString(1, "a");
        // The same duplicate key through a compiled statement gives -1 instead of throwing.
        assertEquals(-1, st.executeInsert());
        st.clearBindings();
        st.bindNull(1);
        // A NULL primary key makes execute throw.
        assertThrows(DatabaseException.class, st::execute);
        st.close();
    }
}
