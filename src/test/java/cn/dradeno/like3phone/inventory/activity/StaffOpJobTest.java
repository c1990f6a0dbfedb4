package cn.dradeno.like3phone.inventory.activity;

import static cn.dradeno.like3phone.inventory.JobFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.database.DbFixture;
import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.utils.SpUtils;
import cn.dradeno.like3phone.inventory.widget.dialog.ChoiceDialog;
import cn.dradeno.like3phone.inventory.widget.tip.TipDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The staff home's stock-taking block (sync, counting mode, division, resume) and logout. */
@RunWith(RobolectricTestRunner.class)
public class StaffOpJobTest {

    private StaffOpActivity home;

    @Before
    public void setUp() {
        // Device first, then the master, then bind and sync, which needs both.
        setUpDevice();
        startMaster(1);
        bindAndSync();
    }

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    /** Waits for a ChoiceDialog to show, and taps its row showing label (the dialog then closes). */
    private static void pick(String label) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChoiceDialog && ShadowDialog.getLatestDialog().isShowing());
        // Clicks the first row containing label, so the label must not be part of an earlier row's
        // text.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv)).clickFirstItemContainingText(label);
    }

    private void startCount(String mode) {
        home = login("1001", "123456");
        home.findViewById(R.id.ll_inventory).performClick();
        pick(mode);
    }

    private static SpUtils prefs() {
        return SpUtils.getInstance("login_info");
    }

    @Test
    public void countThroughSyncModeAndDivision() throws Exception {
        // a division added on the master after the first sync: the block's sync brings it
        DbFixture.exec(System.getProperty("master.database", "shop"),
                "INSERT INTO division (id, shop_id, name, alias, division_type, sequences, deleted, updated)"
                        + " VALUES ('d4', 1, '冷库', 'LK', 3, 4, 0, 1800000000)");
        // "全场盘点" (whole store) then asks for a division, picked below by its alias; it stores
        // INVENTORY_MODE 1.
        startCount("全场盘点");
        pick("LK");
        next(home, InventoryResultActivity.class);
        assertEquals(1, prefs().getInt("INVENTORY_MODE"));
        assertEquals("d4", prefs().getString("division_id", ""));
        // No saved rows, so this is a fresh count.
        assertFalse(prefs().getBoolean("IS_LAST_INVENTORY", true));
    }

    @Test
    public void resumeEarlierCount() {
        // A saved count row before login makes the home resume it. Single-item mode then stores
        // IS_LAST_INVENTORY true.
        ContentValues row = new ContentValues();
        row.put("goods_id", "g1");
        row.put("sku_id", "k1");
        row.put("real_stock", 20);
        InventoryDbHelper.getInstance().getWritableDatabase().insert("inventory_record", null, row);
        startCount("单品盘点");
        next(home, InventoryResultActivity.class);
        assertEquals(0, prefs().getInt("INVENTORY_MODE"));
        assertTrue(prefs().getBoolean("IS_LAST_INVENTORY", false));
    }

    @Test
    public void aSchemaRowTheHandheldCannotRunEndsTheSync() throws Exception {
        DbFixture.exec(System.getProperty("master.database", "shop"), // an earlier row made the table
                "INSERT INTO like_myschema VALUES (99, 'CREATE TABLE staff (id INTEGER)', 'staff', 1700000000)");
        home = login("1001", "123456");
        home.findViewById(R.id.ll_inventory).performClick();
        waitFor(home::isFinishing);
        assertEquals(home.getString(R.string.splash_prepare_step_data_update_failed), toast());
    }

    @Test
    public void negativeBomStockBlocksCount() {
        ContentValues stock = new ContentValues();
        stock.put("stock", -2);
        // One stock row below zero is enough. The tip dialog shows and no counting screen starts.
        InventoryDbHelper.getInstance().getWritableDatabase().update("sku_stock", stock, "id = ?", new String[]{"ss6"});
        home = login("1001", "123456");
        home.findViewById(R.id.ll_inventory).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipDialog);
        assertEquals(home.getString(R.string.food_counts_less_than_zero),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void logoutAsksFirst() {
        home = login("1001", "123456");
        home.findViewById(R.id.tv_logout).performClick();
        // Cancel closes the dialog and leaves the home open with nothing started.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).peekNextStartedActivity());
        home.findViewById(R.id.tv_logout).performClick();
        // Yes closes the home and opens login.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        assertTrue(home.isFinishing());
        next(home, LoginActivity.class);
    }
}
