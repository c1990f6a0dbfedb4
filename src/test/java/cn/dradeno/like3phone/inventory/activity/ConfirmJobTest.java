package cn.dradeno.like3phone.inventory.activity;

import static cn.dradeno.like3phone.inventory.JobFixture.next;
import static cn.dradeno.like3phone.inventory.JobFixture.toast;
import static cn.dradeno.like3phone.inventory.JobFixture.waitFor;
import static cn.dradeno.like3phone.inventory.activity.CountingJobTest.COKE;
import static cn.dradeno.like3phone.inventory.activity.CountingJobTest.WATER;
import static cn.dradeno.like3phone.inventory.activity.CountingJobTest.listed;
import static cn.dradeno.like3phone.inventory.activity.CountingJobTest.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.dradeno.database.DbFixture;
import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Confirm and commit the count to the master, or clear it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a handheld's screen: room for the list above the keyboard
public class ConfirmJobTest {

    /**
     * Runs after every test, also a failed one, so the next test starts from a fresh device and
     * master.
     */
    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    /** Counts the codes (code, quantity, ...) on the counting screen of d1, then opens the confirm screen. */
    private static InventoryConfirmActivity counted(int mode, String saved, String... codeQty) {
        InventoryResultActivity a = CountingJobTest.counting(mode);
        // codeQty holds code, quantity pairs, so i steps by 2; an odd length throws on codeQty[i +
        // 1].
        for (int i = 0; i < codeQty.length; i += 2) {
            CountingJobTest.count(CountingJobTest.scan(a, codeQty[i]), codeQty[i + 1]);
        }
        // Confirm is clicked only once every count is saved. Saved stocks are reals, so 20 reads
        // back as "20.0".
        waitFor(() -> saved.equals(records()));
        a.findViewById(R.id.tv_confirm).performClick();
        return next(a, InventoryConfirmActivity.class);
    }

    /** Confirm, and yes in its dialog. */
    private static void commit(InventoryConfirmActivity c) {
        c.findViewById(R.id.tv_confirm).performClick();
        // Must follow the confirm click: getLatestDialog returns the newest dialog, the one that
        // click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
    }

    /** Rows of the master's MariaDB, columns by spaces, rows by commas. */
    private static String master(String sql) throws Exception {
        // The master database comes from the master.database property, "shop" when unset.
        return DbFixture.query(System.getProperty("master.database", "shop"), sql);
    }

    @Test
    public void aSingleItemCountIsCommittedToTheMaster() throws Exception {
        InventoryConfirmActivity c = counted(0, "g1=20.0,g3=50.0", COKE, "20", WATER, "50");
        waitFor(() -> "g1=20,g3=50".equals(listed(c))); // largest difference first
        commit(c);
        next(c, StaffOpActivity.class);
        assertEquals(c.getString(R.string.msg_inventory_success), toast());
        assertNull(records());

        // One count makes exactly one sku_change row; its id is reused in the queries below.
        String change = master("SELECT id FROM sku_change");
        assertEquals("d1 st1 1001 2", master("SELECT division_id, staff_id, staff_num, types FROM sku_change"));
        assertEquals("k1 24 20 144,k3 48 50 248", master("SELECT sku_id, pre_stock, cur_stock, busi_stock"
                + " FROM sku_change_detail WHERE sku_change_id = '" + change + "' ORDER BY sku_id"));
        assertEquals("ss1 20,ss3 50", master("SELECT id, stock FROM sku_stock WHERE id IN ('ss1', 'ss3') ORDER BY id"));
        assertEquals("sp1 2 " + change, master("SELECT spec_id, `usage`, sku_change_record_id FROM bom_writeoff_norm"));
        assertEquals("0", master("SELECT usage_estimate FROM bom_writeoff_diff WHERE id = 'bd1'"));
    }

    @Test
    public void aWholeStoreCountListsTheDivisionsGoodsAndUpdatesTheHandheldToo() throws Exception {
        InventoryConfirmActivity c = counted(1, "g1=20.0", COKE, "20");
        waitFor(() -> listed(c).split(",").length == 4); // g1..g4 of d1; g5 is not of a counted type
        CountingJobTest.row(c, "g2").performClick(); // an uncounted goods is counted from here
        CountingJobTest.count(next(c, SkuEditActivity.class), "7");
        waitFor(() -> listed(c).contains("g2=7"));
        commit(c);
        next(c, StaffOpActivity.class);

        assertEquals("3 4", master("SELECT types, (SELECT COUNT(*) FROM sku_change_detail) FROM sku_change"));
        assertEquals("ss1 20,ss2 7", master("SELECT id, stock FROM sku_stock WHERE id IN ('ss1', 'ss2') ORDER BY id"));
        assertEquals("ss1=20.0,ss2=7.0", CountingJobTest.local("SELECT group_concat(id || '=' || stock)"
                + " FROM (SELECT * FROM sku_stock WHERE id IN ('ss1', 'ss2') ORDER BY id)"));
    }

    @Test
    public void aRefusedCommitKeepsTheCountAndClearDropsIt() throws Exception {
        InventoryConfirmActivity c = counted(0, "g1=20.0,g3=50.0", COKE, "20", WATER, "50");
        // With ss3 gone the update of g3 fails, and nothing of the count reaches the master: no
        // sku_change row, and ss1 keeps 24.
        DbFixture.exec(System.getProperty("master.database", "shop"), "DELETE FROM sku_stock WHERE id = 'ss3'"); // the master refuses an update of a row it lacks
        commit(c);
        waitFor(() -> c.getString(R.string.msg_inventory_failed).equals(toast()));
        assertEquals("g1=20.0,g3=50.0", records());
        // An empty result reads as "".
        assertEquals("", master("SELECT id FROM sku_change"));
        assertEquals("24", master("SELECT stock FROM sku_stock WHERE id = 'ss1'"));

        // Clear asks first, like commit, and drops the saved count without touching the master.
        c.findViewById(R.id.tv_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        next(c, StaffOpActivity.class);
        assertNull(records());
        assertEquals("", master("SELECT id FROM sku_change"));
    }
}
