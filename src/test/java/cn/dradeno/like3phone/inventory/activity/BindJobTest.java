package cn.dradeno.like3phone.inventory.activity;

import static cn.dradeno.like3phone.inventory.JobFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;

import cn.dradeno.database.DbFixture;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Bind the handheld to a shop from the launcher, and its first sync. */
@RunWith(RobolectricTestRunner.class)
public class BindJobTest {

    @Before
    public void setUp() {
        // Every test runs on the shop's Wi-Fi with a fresh main.db.
        setUpDevice();
    }

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    private static int count(String sql) {
        try (Cursor c = InventoryDbHelper.getInstance().getWritableDatabase().rawQuery(sql, null)) {
            // Gives -1 when there is no row, so it cannot be mistaken for a count of 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static ScanCodeActivity scanScreen() {
        BindActivity bind = launch();
        bind.findViewById(R.id.binding_user).performClick();
        // The scanner as the bind button opens it.
        return next(bind, ScanCodeActivity.class);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void bindAndFirstSync() throws Exception {
        startMaster(1);
        BindActivity bind = launch();
        SyncActivity sync = bindAndSync(bind);
        // The binding holds the master's address from the QR code.
        assertEquals(1, count("SELECT COUNT(*) FROM binding_facility WHERE shop_id = 1 AND ip_add = '" + MASTER_IP + "'"));
        // The stored database properties point at the master.
        assertEquals(MASTER_IP, DBManager.loadProperties(bind).getHost());
        assertTrue(count("SELECT COUNT(*) FROM staff") >= 3);
        assertTrue(count("SELECT COUNT(*) FROM goods") >= 3);
        assertTrue(count("SELECT COUNT(*) FROM sku_stock") >= 3);
        assertTrue(count("SELECT COUNT(*) FROM v_product") >= 3);
        // After the sync, BindActivity goes on to login.
        next(bind, LoginActivity.class);
        // Taken before tearDown. Destroying the screens must end this thread within 5 s.
        HandlerThread worker = ReflectionHelpers.getField(sync, "workerThread");
        JobFixture.tearDown(); // destroys the screens
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void scanRefusedByLicence() {
        startMaster(1);
        ScanCodeActivity scan = scanScreen();
        // Fed straight to handleDecode with no camera. The master refuses, the scanner closes with
        // the licence toast and nothing is stored.
        scan.handleDecode(new Result(QR_CODE, null, null, BarcodeFormat.QR_CODE), null);
        waitFor(scan::isFinishing);
        assertEquals(text(R.string.version_illegal), toast());
        assertEquals(0, count("SELECT COUNT(*) FROM binding_facility"));
    }

    @Test
    public void scanErrors() {
        ScanCodeActivity scan = scanScreen();
        scan.handleDecode(new Result("LK3-SHOP-7", null, null, BarcodeFormat.QR_CODE), null); // not the master's JSON
        assertEquals(text(R.string.scan_err), toast());
        assertEquals(0, count("SELECT COUNT(*) FROM binding_facility"));
        // Reset so the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        scan.handleDecode(new Result("LK3,SHOP,7", null, null, BarcodeFormat.QR_CODE), null); // a comma, still no JSON
        assertEquals(text(R.string.scan_err), toast());
        // Valid JSON, but the address is off the device's /24.
        scan.handleDecode(new Result(QR_CODE.replace(MASTER_IP, "10.9.8.7"), null, null, BarcodeFormat.QR_CODE), null);
        assertEquals(text(R.string.no_same_ip), toast());
        // These errors leave the scanner open for another scan.
        assertFalse(scan.isFinishing());
    }

    @Test
    public void masterNotAnswering() {
        SyncActivity sync = bindAndSync(launch());
        assertEquals(text(R.string.splash_prepare_step_connect_master_failed), toast());
        assertEquals(null, DBManager.loadProperties(sync));
    }

    @Test
    public void schemaOrDbModeTheMasterCannotGiveEndsTheSync() throws Exception {
        startMaster(1);
        // Taken from the master.database property, with "shop" as the default.
        String shop = System.getProperty("master.database", "shop");
        // a schema row this handheld cannot run: an earlier row made the table
        DbFixture.exec(shop, "INSERT INTO like_myschema VALUES (99, 'CREATE TABLE staff (id INTEGER)', 'staff', 1700000000)");
        bindAndSync(launch());
        assertEquals(text(R.string.splash_prepare_step_data_update_failed), toast());
        DbFixture.exec(shop, "DROP TABLE like_myschema"); // db.mode has no schema version to give
        ShadowToast.reset();
        // A second sync started directly with only the ip extra.
        SyncActivity sync = build(SyncActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SyncActivity.class).putExtra("ip", MASTER_IP));
        waitFor(sync::isFinishing);
        assertEquals(text(R.string.splash_prepare_step_data_update_failed), toast());
    }

    @Test
    public void rebindClearsOldData() {
        startMaster(1);
        bindAndSync();
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        // Rows from before the rebind. They must not survive it.
        db.execSQL("INSERT INTO inventory_record (sku_id) VALUES ('old')");
        db.execSQL("INSERT INTO staff (id, shop_id, staff_num) VALUES ('old', 1, '9999')");
        LoginActivity login = loginScreen();
        // Switching user leads back to the bind screen with its button shown.
        login.findViewById(R.id.switch_user).performClick();
        BindActivity rebind = next(login, BindActivity.class);
        assertTrue(rebind.findViewById(R.id.binding_user).isShown());
        bindAndSync(rebind);
        // Only the new binding remains, not two.
        assertEquals(1, count("SELECT COUNT(*) FROM binding_facility"));
        assertEquals(0, count("SELECT COUNT(*) FROM inventory_record"));
        assertEquals(0, count("SELECT COUNT(*) FROM staff WHERE id = 'old'"));
        // Staff are fetched again from the master.
        assertTrue(count("SELECT COUNT(*) FROM staff") >= 3);
        next(rebind, LoginActivity.class);
    }
}
