package cn.dradeno.like3phone.inventory.activity;

import static cn.dradeno.like3phone.inventory.JobFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.utils.SpUtils;
import cn.dradeno.net.client.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Staff login against the master stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Before
    public void setUp() {
        setUpDevice();
    }

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    private static void loginOpensStaffHome(int dbMode) {
        // dbMode picks where the master reads staff and schema: 1 main.db, 2 the master's MariaDB.
        startMaster(dbMode);
        bindAndSync();
        StaffOpActivity home = login("1001", "123456");
        assertEquals("张三", ((TextView) home.findViewById(R.id.tv_staff_name)).getText().toString());
        assertEquals("1001", ((TextView) home.findViewById(R.id.tv_staff_num)).getText().toString());
        // Login keeps the staff row's id in login_info.
        assertEquals("st1", SpUtils.getInstance("login_info").getString("staff_id", ""));
        // the schema id reached: like_schema of main.db (mode 1), the master's like_myschema (mode 2)
        assertEquals(16, InventoryQueries.getSchemaVersion(DBManager.getInstance().getDatabase()));
        // The client host is built from MASTER_IP and the master.httpPort property, 8570 when
        // unset.
        assertEquals("http://" + MASTER_IP + ":" + System.getProperty("master.httpPort", "8570"),
                ConnectionManager.getInstance().getHost());
    }

    @Test
    public void loginMode1() {
        loginOpensStaffHome(1);
    }

    /** Mode 2: the staff lookup reads the master's MariaDB (needs master.ip 127.0.0.1). */
    @Test
    public void loginMode2() {
        loginOpensStaffHome(2);
    }

    private static void submit(LoginActivity login, String num, String pwd, int expected) {
        ((EditText) login.findViewById(R.id.staff_number)).setText(num);
        ((EditText) login.findViewById(R.id.staff_pwd)).setText(pwd);
        // the keyboard's search action, as the login button
        ((EditText) login.findViewById(R.id.staff_pwd)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> login.getString(expected).equals(toast()));
        // A refused login starts no screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loginErrorsAndSwitchUser() {
        startMaster(1);
        bindAndSync();
        // 1002 is removed from the handheld only, so its login reports a table not synced rather
        // than a wrong password.
        InventoryDbHelper.getInstance().getWritableDatabase().delete("staff", "staff_num = ?", new String[]{"1002"});
        LoginActivity login = loginScreen();
        // Checks run in this order: empty number, empty password, wrong password, staff missing
        // locally.
        submit(login, "", "123456", R.string.input_login_num);
        submit(login, "1001", "", R.string.input_login_pwd);
        submit(login, "1001", "654321", R.string.num_pwd_error);
        submit(login, "1002", "654321", R.string.table_not_sync);

        login.findViewById(R.id.switch_user).performClick();
        // The default is true, so this passes only when first_bind is present and false.
        assertFalse(next(login, BindActivity.class).getIntent().getBooleanExtra("first_bind", true));
        HandlerThread ping = ReflectionHelpers.getField(login, "checkThread");
        // The login screen's checkThread must end before teardown, or it outlives the test.
        waitFor(() -> !ping.isAlive());
    }
}
