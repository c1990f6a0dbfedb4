package cn.dradeno.like3phone.inventory.member;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.dradeno.database.DbFixture;
import cn.dradeno.database.SqliteDatabase;
import cn.dradeno.database.api.DbHelper;
import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.messaging.sync.SyncTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberOperTest {

    /**
     * Takes alternating table name and version.
     */
    private static List<SyncTable> times(Object... nameVersion) {
        List<SyncTable> list = new ArrayList<>();
        for (int i = 0; i < nameVersion.length; i += 2) {
            SyncTable t = new SyncTable();
            t.setName((String) nameVersion[i]);
            t.setVersion((Integer) nameVersion[i + 1]);
            list.add(t);
        }
        return list;
    }

    @Test
    public void compareUpdatesKeepsOlderTimeOfListedTablesAndOrdersStartLastWeek() {
        // Only listed tables present in both lists with differing versions come out, each with the
        // smaller version and in the first list's order. Equal staff, unlisted code and spec
        // (absent from the first list) drop out.
        List<SyncTable> diff = MemberUtil.compareUpdates(
                times("staff", 5, "goods", 9, "sku", 3, "orders", 0, "order_item", 5, "code", 4),
                times("staff", 5, "goods", 7, "sku", 8, "orders", 6, "order_item", 9, "spec", 2),
                Arrays.asList("staff", "goods", "sku", "orders", "order_item", "spec"));
        // The orders entry's start becomes last week's Monday at midnight, in seconds.
        MemberUtil.changeOrdersDiff(diff);
        StringBuilder sb = new StringBuilder();
        for (SyncTable t : diff) {
            sb.append(t.getName()).append('=').append(t.getName().equals("orders") ? "" : t.getVersion()).append(' ');
        }
        assertEquals("goods=7 sku=3 orders= order_item=5 ", sb.toString());

        Calendar begin = Calendar.getInstance();
        // Versions are epoch seconds.
        begin.setTimeInMillis(diff.get(2).getVersion() * 1000L);
        long days = (System.currentTimeMillis() - begin.getTimeInMillis()) / 86400000L;
        assertEquals(Calendar.MONDAY, begin.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, begin.get(Calendar.HOUR_OF_DAY) + begin.get(Calendar.MINUTE) + begin.get(Calendar.SECOND));
        // Last week's Monday lies 7 to just under 14 days back. The bound of 6 allows for a day
        // shortened by a clock change.
        assertTrue(days + " days", days >= 6 && days < 14);
    }

    @Test
    public void syncMasterSingleTableAppliesEveryPageAndRecordsTheSyncTime() throws Exception {
        JobFixture.startMaster(1);
        try {
            StringBuilder sql = new StringBuilder("INSERT INTO code (id, code, spec_id, deleted, updated) VALUES ");
            for (int i = 0; i < 450; i++) { // 7 seed rows + 450 = pages of 200, 200, 57
                // Row n9 gets a NULL spec_id. updated grows by one every two rows, so n449 has
                // 1800000000 + 224.
                sql.append(i > 0 ? ", ('n" : "('n").append(i).append("', '9").append(i).append(i == 9 ? "', NULL" : "', 'sp1'")
                        .append(", 0, ").append(1800000000 + i / 2).append(')');
            }
            DbFixture.exec(System.getProperty("master.database", "shop"), sql.toString());
            Context context = RuntimeEnvironment.getApplication();
            MemberOper.init(context, 1, JobFixture.MASTER_IP);
            DbHelper db = new SqliteDatabase(SQLiteDatabase.create(null));
            db.execSql("CREATE TABLE code (id TEXT PRIMARY KEY, code TEXT, spec_id TEXT, deleted INTEGER, updated INTEGER)");
            db.execSql("CREATE TABLE table_sync_master_time (table_name TEXT PRIMARY KEY, synced INTEGER)");
            // Version 0 fetches the whole table.
            SyncTable code = times("code", 0).get(0);
            File tmp = new File(context.getCacheDir(), "code");
            // A folder for the pages fetched from the master.
            assertTrue(tmp.mkdirs());

            assertTrue(MemberOper.syncMasterSingleTable(tmp, db, code));
            // All 457 rows arrive, and the one NULL spec_id is kept.
            assertEquals("457:1", DbFixture.rows(db, "SELECT COUNT(*), SUM(spec_id IS NULL) FROM code"));
            assertEquals("n9:99:null:0:1800000004,n449:9449:sp1:0:1800000224",
                    DbFixture.rows(db, "SELECT * FROM code WHERE id IN ('n9', 'n449') ORDER BY updated"));
            // The recorded sync time is the largest updated value of the rows, 1800000224.
            assertEquals("1800000224", DbFixture.rows(db, "SELECT synced FROM table_sync_master_time WHERE table_name = 'code'"));
        } finally {
            JobFixture.tearDown();
        }
    }
}
