package cn.dradeno.like3phone.inventory.activity;

import static cn.dradeno.like3phone.inventory.JobFixture.next;
import static cn.dradeno.like3phone.inventory.JobFixture.toast;
import static cn.dradeno.like3phone.inventory.JobFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.database.DbFixture;
import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.SpUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.widget.dialog.GoodsDialog;
import cn.dradeno.like3phone.inventory.widget.editable.DelEditText;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Counting on the seed's division d1: scan, code search, quantity entry, rows, confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a handheld's screen: room for the list above the keyboard
public class CountingJobTest {

    /**
     * Codes of the seed's goods g1 (COKE) and g3 (WATER).
     */
    static final String COKE = "6901234512345", WATER = "6901111100022";

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    /** Bound, synced, logged in; the counting screen of d1 opened as StaffOpActivity opens it, after saving the prefs it saves. */
    static InventoryResultActivity counting(int mode) {
        // The master must run before the handheld binds and syncs, and the sync must finish before
        // login can find staff 1001.
        JobFixture.startMaster(1);
        JobFixture.setUpDevice();
        JobFixture.bindAndSync();
        StaffOpActivity staff = JobFixture.login("1001", "123456");
        // These prefs are written before the screen starts, because the screen reads them when it
        // is created.
        SpUtils.getInstance("login_info").putInt("INVENTORY_MODE", mode);
        // false makes this a fresh count rather than a resumed one.
        SpUtils.getInstance("login_info").putBoolean("IS_LAST_INVENTORY", false);
        SpUtils.getInstance("login_info").putString("division_id", "d1");
        staff.startActivity(new Intent(staff, InventoryResultActivity.class));
        return next(staff, InventoryResultActivity.class);
    }

    /** The code and Enter as key events into the screen, as the hardware scanner types them. */
    static void keyIn(Activity a, String code) {
        // The virtual key map turns each character into key down/up events. The trailing "\n"
        // becomes Enter, which ends the code.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents((code + "\n").toCharArray())) {
            a.dispatchKeyEvent(e);
        }
    }

    static SkuEditActivity scan(InventoryResultActivity a, String code) {
        keyIn(a, code);
        return next(a, SkuEditActivity.class);
    }

    /** Types qty on the number pad, confirms with its confirm key, and waits for the screen to close. */
    static void count(SkuEditActivity edit, String qty) {
        View pad = edit.findViewById(R.id.keyboard);
        type(pad, qty);
        // The confirm key is matched by identity, not by its code.
        tap(pad, k -> k == KeyDefinitions.keyConfirm);
        // Saving closes the edit screen; callers read the list only after that.
        waitFor(edit::isFinishing);
    }

    static void type(View keyboard, String keys) {
        for (char c : keys.toCharArray()) {
            // Keys are matched by their code equal to the character. A character with no key fails
            // the assertNotNull in tap.
            tap(keyboard, k -> k.getCode() == c);
        }
    }

    static void tap(View keyboard, Predicate<Key> key) {
        View v = JobFixture.key(keyboard, key);
        // A missing key would otherwise surface as a NullPointerException.
        assertNotNull(v);
        v.performClick();
        // The predicate is already true, so this only gives waitFor one pass before the next tap.
        waitFor(() -> true);
    }

    /** Clicks the row of the goods in a list of goods. */
    static void pick(ListView list, String goodsId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (goodsId.equals(((GoodsInfo) list.getItemAtPosition(i)).getGoodsId())) {
                // The position also serves as the row id.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    /** First column of the first row of the handheld's main.db. */
    static String local(String sql) {
        try (Cursor c = InventoryDbHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            // group_concat over no rows still yields one row holding NULL, so an empty table gives
            // null here.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** inventory_record as goods_id=real_stock, by goods_id; null when empty. */
    static String records() {
        // The subquery orders rows by goods_id, so the string can be compared as a whole.
        return local("SELECT group_concat(goods_id || '=' || real_stock) FROM (SELECT * FROM inventory_record ORDER BY goods_id)");
    }

    /** The goods list of the screen as goods_id=count, in list order. */
    static String listed(Activity a) {
        ListView lv = a.findViewById(R.id.lv_goods);
        List<String> rows = new ArrayList<>();
        // Footer rows come last and are not GoodsInfo, so they are left out.
        for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            GoodsInfo g = (GoodsInfo) lv.getItemAtPosition(i);
            // formatDecimal drops a zero fraction: stock 30.0 lists as "30", while 2.5 stays
            // "2.5".
            rows.add(g.getGoodsId() + "=" + AppUtils.formatDecimal(g.getStock()));
        }
        return String.join(",", rows);
    }

    /** The shown row of the goods. */
    static View row(Activity a, String goodsId) {
        ListView lv = a.findViewById(R.id.lv_goods);
        View[] row = new View[1];
        waitFor(() -> {
            // Each try advances the main looper 20 ms, so rows can be laid out before they are
            // looked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame: the list lays out its rows
            for (int i = 0; i < lv.getChildCount(); i++) {
                // Child i shows position getFirstVisiblePosition() + i. Only rows laid out on
                // screen can be found, hence the wait.
                Object g = lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
                // Footers are not GoodsInfo and never match. A later non-matching child keeps an
                // earlier hit.
                row[0] = g instanceof GoodsInfo && goodsId.equals(((GoodsInfo) g).getGoodsId()) ? lv.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        return row[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scanCountsAGoodsASecondScanAddsToItAndConfirmOpensTheConfirmScreen() {
        InventoryResultActivity a = counting(0);
        SkuEditActivity edit = scan(a, COKE);
        assertEquals("可口可乐/330ml", text(edit, R.id.tv_name_spec));
        assertTrue(text(edit, R.id.tv_cur_stock), text(edit, R.id.tv_cur_stock).contains("24"));
        count(edit, "30");
        assertEquals("g1=30", listed(a));
        waitFor(() -> "g1=30.0".equals(records()));

        // A listed goods opens with its saved count in det1 and an addition field in det2. Typing
        // into det2 adds: 30 + 5 = 35.
        edit = scan(a, COKE); // listed already: the saved count plus an addition
        assertEquals(View.VISIBLE, edit.findViewById(R.id.view2).getVisibility());
        DelEditText added = edit.findViewById(R.id.det2);
        assertEquals("30", ((DelEditText) edit.findViewById(R.id.det1)).getContentView().getText());
        added.getContentView().findViewById(R.id.common_text).performClick();
        count(edit, "5");
        assertEquals("g1=35", listed(a));
        waitFor(() -> "g1=35.0".equals(records()));

        a.findViewById(R.id.tv_confirm).performClick();
        InventoryConfirmActivity confirm = next(a, InventoryConfirmActivity.class);
        waitFor(() -> "g1=35".equals(listed(confirm)));
    }

    @Test
    public void aCountedGoodsPickedFromSeveralHitsOpensWithItsSavedCount() {
        InventoryResultActivity a = counting(0);
        // This code belongs to g2.
        count(scan(a, "6909876512345"), "6"); // g2
        waitFor(() -> "g2=6.0".equals(records()));
        // Two code rows share one code across sp1 and sp2. The scan then matches two goods and
        // shows GoodsDialog instead of opening one.
        InventoryDbHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO code (id, code, spec_id, deleted) VALUES "
                + "('x1', '6975555500009', 'sp1', 0), ('x2', '6975555500009', 'sp2', 0)"); // one code of g1 and g2
        keyIn(a, "6975555500009");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GoodsDialog && ShadowDialog.getLatestDialog().isShowing());
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.lv), "g2");
        SkuEditActivity edit = next(a, SkuEditActivity.class);
        // The saved 6 shows in det1, and the 5 typed into det2 adds to it: 6 + 5 = 11.
        assertEquals("6", ((DelEditText) edit.findViewById(R.id.det1)).getContentView().getText());
        ((DelEditText) edit.findViewById(R.id.det2)).getContentView().findViewById(R.id.common_text).performClick();
        count(edit, "5");
        assertEquals("g2=11", listed(a));
        waitFor(() -> "g2=11.0".equals(records()));
    }

    @Test
    public void codeSearchFindsSeveralGoodsByPinyinAndByBarcodeEnding() {
        InventoryResultActivity a = counting(0);
        a.findViewById(R.id.fb_code_search).performClick();
        CodeSearchActivity search = next(a, CodeSearchActivity.class);
        View keyboard = search.findViewById(R.id.keyboard);
        ListView hits = search.findViewById(R.id.lv_search_goods);

        // On the letters page, "KL" matches both colas by their short code.
        type(keyboard, "KL"); // letters page
        tap(keyboard, k -> k == KeyDefinitions.keyInsertAction); // left key: 简码搜索
        waitFor(() -> hits.getCount() == 2);
        assertEquals("可口可乐/330ml,百事可乐/330ml", names(hits));

        type(keyboard, "12345"); // digits page
        tap(keyboard, k -> k == KeyDefinitions.keyConfirm); // right key: 条码搜索, an ending match from 5 characters
        waitFor(() -> hits.getCount() == 3);
        assertEquals("可口可乐/330ml,百事可乐/330ml,薯片/原味", names(hits));
        assertEquals(View.VISIBLE, hits.getVisibility());

        pick(hits, "g4");
        SkuEditActivity edit = next(search, SkuEditActivity.class);
        assertEquals("薯片/原味", text(edit, R.id.tv_name_spec));
        // Quantities may carry a fraction.
        count(edit, "2.5");
        assertEquals("g4=2.5", listed(a));
    }

    private static String names(ListView hits) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < hits.getCount(); i++) {
            names.add(((GoodsInfo) hits.getItemAtPosition(i)).getSubtitle());
        }
        // The test does not assert hit order, so names are sorted before comparing.
        Collections.sort(names);
        return String.join(",", names);
    }

    @Test
    public void aFailedOrCancelledStockCheckStaysOnTheCount() throws Exception {
        InventoryResultActivity a = counting(0);
        count(scan(a, COKE), "30");
        waitFor(() -> "g1=30.0".equals(records()));
        String shop = System.getProperty("master.database", "shop");
        // the master's sku_stock changed, with a column this handheld lacks: its sync fails
        DbFixture.exec(shop, "ALTER TABLE sku_stock ADD COLUMN note INTEGER",
                "UPDATE sku_stock SET updated = updated + 1000 WHERE id = 'ss1'");
        a.findViewById(R.id.tv_confirm).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        waitFor(() -> a.getString(R.string.splash_prepare_step_data_update_failed).equals(toast()));
        // A failed check closes its dialog and leaves the count open.
        assertFalse(check.isShowing());
        // With the column gone, later checks can succeed.
        DbFixture.exec(shop, "ALTER TABLE sku_stock DROP COLUMN note");

        a.findViewById(R.id.tv_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick(); // cancelled while it runs
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadUtil.class, "executor");
        // getActiveCount is 0 both before the task starts and after it ends, so the wait only
        // follows a pause.
        Thread.sleep(200); // the check's thread has started
        waitFor(() -> pool.getActiveCount() == 0);
        // A cancelled check starts no screen and keeps the count open.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.tv_confirm).performClick(); // checked again, to the end
        next(a, InventoryConfirmActivity.class);
    }

    @Test
    public void emptyListUnknownCodeAndEmptyQuantityAreRefusedAndRowsCanBeEditedOrDeleted() {
        InventoryResultActivity a = counting(0);
        a.findViewById(R.id.tv_confirm).performClick();
        // An empty list is refused before any stock check.
        assertEquals("未添加盘点商品", toast());
        keyIn(a, "6900000000000");
        waitFor(() -> a.getString(R.string.no_search_goods).equals(toast()));

        SkuEditActivity edit = scan(a, WATER);
        // An empty quantity is refused with a toast, and the edit screen stays open.
        edit.findViewById(R.id.bt_confirm).performClick(); // nothing typed
        assertEquals(a.getString(R.string.msg_inventory_stock_count_cant_be_zero), toast());
        assertFalse(edit.isFinishing());
        count(edit, "12");
        waitFor(() -> "g3=12.0".equals(records()));

        ListView lv = a.findViewById(R.id.lv_goods);
        View row = row(a, "g3");
        // g3 is the only row, so it sits at position 0.
        lv.performItemClick(row, 0, 0);
        edit = next(a, SkuEditActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.view2).getVisibility());
        edit.findViewById(R.id.fl_back).performClick();
        // With one row, the last position is the footer.
        lv.performItemClick(null, lv.getCount() - 1, 0); // the footer row opens nothing
        assertNull(shadowOf(a).getNextStartedActivity());

        ArrayList<View> delete = new ArrayList<>();
        // The delete button is found by its text, so a renamed label breaks this lookup.
        row.findViewsWithText(delete, "删除", View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        assertEquals("", listed(a));
        // Deleting the row also empties inventory_record, so records() turns null.
        waitFor(() -> records() == null);
    }
}
