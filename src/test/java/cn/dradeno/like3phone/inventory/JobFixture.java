package cn.dradeno.like3phone.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradeno.like3phone.inventory.activity.BindActivity;
import cn.dradeno.like3phone.inventory.activity.LoginActivity;
import cn.dradeno.like3phone.inventory.activity.ScanCodeActivity;
import cn.dradeno.like3phone.inventory.activity.StaffOpActivity;
import cn.dradeno.like3phone.inventory.activity.SyncActivity;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.upload.LogUploader;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import master.MasterStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The job tests' shared fixture: the handheld on the shop's Wi-Fi, the master stand-in, the bind
 * and first sync and the staff login as the app itself runs them, waiting, and cleanup.
 */
public final class JobFixture {

    /**
     * Taken from the system property master.ip, with loopback as the default.
     */
    public static final String MASTER_IP = System.getProperty("master.ip", "127.0.0.1");
    public static final int SHOP_ID = 1;
    public static final String SHOP_NAME = "测试门店";
    /** The scanned QR code: the DeviceInfo JSON of the master. */
    public static final String QR_CODE = "{\"id\":" + SHOP_ID + ",\"ip\":\"" + MASTER_IP + "\",\"name\":\"" + SHOP_NAME
            + "\",\"cId\":\"c-" + SHOP_ID + "\"}";

    private static MasterStandIn standIn;
    /**
     * Kept in build order. tearDown destroys them in reverse.
     */
    private static final List<ComponentController<?, ?>> controllers = new ArrayList<>();

    private JobFixture() {
    }

    public static MasterStandIn startMaster(int dbMode) {
        System.setProperty("master.dbMode", String.valueOf(dbMode));
        return standIn = MasterStandIn.start();
    }

    /** Wi-Fi connected with an address on the master's /24, the serial, and main.db of this test's application. */
    public static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(MASTER_IP.substring(0, MASTER_IP.lastIndexOf('.')) + ".200"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00ffffff; // 255.255.255.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "LK3HH0" + SHOP_ID); // the field the app reads
        // on silent: no scan beep, whose sound Robolectric's MediaPlayer knows only where a test adds it
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // SoftApplication.onCreate keeps a helper left by an earlier test of this JVM: open this test's main.db
        resetStatics();
        InventoryDbHelper.initialize(app);
    }

    /** The launcher activity, started as Android starts it. */
    public static BindActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be BindActivity, otherwise the test fails here.
        assertEquals(BindActivity.class.getName(), intent.getComponent().getClassName());
        // Drains the queue so nextIntent sees only what this launch starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // a new start: what earlier screens started is gone
        }
        return build(BindActivity.class, intent);
    }

    /** The stored binding, as BindActivity stores a scanned one. */
    public static void storeBinding() {
        // Written straight into binding_facility with the columns BindActivity fills.
        ContentValues values = new ContentValues();
        values.put("shop_id", SHOP_ID);
        values.put("shop_name", SHOP_NAME);
        values.put("ip_add", MASTER_IP);
        values.put("c_id", "c-" + SHOP_ID);
        InventoryDbHelper.getInstance().getWritableDatabase().insert("binding_facility", null, values);
    }

    /** Bind job from the launcher, then the first sync until SyncActivity finishes. */
    public static void bindAndSync() {
        bindAndSync(launch());
    }

    /** Taps the bind button, returns the scan as ScanCodeActivity does, runs SyncActivity; returns it finished. */
    public static SyncActivity bindAndSync(BindActivity bind) {
        // Opens the scanner. The camera scan is not run; its result is delivered below instead.
        bind.findViewById(R.id.binding_user).performClick();
        Intent scan = nextIntent(bind, ScanCodeActivity.class);
        // The scanner's result carries the QR text as "result" and the master's address as "ip".
        shadowOf(bind).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", QR_CODE).putExtra("ip", MASTER_IP));
        Intent syncIntent = nextIntent(bind, SyncActivity.class);
        SyncActivity sync = build(SyncActivity.class, syncIntent);
        // The sync works on the app's threads and finishes its own activity.
        waitFor(sync::isFinishing);
        // Robolectric does not route a finished activity's result back, so it is delivered here by
        // hand.
        shadowOf(bind).receiveResult(syncIntent, Activity.RESULT_CANCELED, null);
        return sync;
    }

    /** LoginActivity as BindActivity opens it for a bound handheld, with the database ready. */
    public static LoginActivity loginScreen() {
        // With a binding stored, the launcher opens the login screen.
        LoginActivity login = next(launch(), LoginActivity.class);
        // DBManager is set up from the app's threads. Login needs it.
        waitFor(() -> DBManager.getInstance() != null);
        return login;
    }

    public static StaffOpActivity login(String staffNum, String password) {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.staff_number)).setText(staffNum);
        ((EditText) login.findViewById(R.id.staff_pwd)).setText(password);
        login.findViewById(R.id.login_tv).performClick();
        return next(login, StaffOpActivity.class);
    }

    /** The view of the keyboard's key that matches, or null. */
    public static View key(View keyboard, Predicate<Key> key) {
        // Depth-first search by the view tag. The first match in child order wins.
        if (keyboard.getTag() instanceof Key && key.test((Key) keyboard.getTag())) {
            return keyboard;
        }
        // A view that is not a ViewGroup has no children, so the loop ends at once.
        for (int i = 0; keyboard instanceof ViewGroup && i < ((ViewGroup) keyboard).getChildCount(); i++) {
            View found = key(((ViewGroup) keyboard).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier cond) {
        // The default timeout is 20 s.
        waitFor(cond, 20000);
    }

    /** Runs the main looper while the app's threads work, until cond holds or the time is up. */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs what the app's threads posted to the main thread. Without this, a condition
            // that waits on that work would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            // The app reports errors by toast, hence the toast in the message.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting; last toast: " + toast());
            }
            try {
                // Lets the app's threads run between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the app starts an activity of class cls (the started-activity queue is the app's; others are passed over). */
    public static Intent nextIntent(Activity from, Class<? extends Activity> cls) {
        // A one-element array, since the lambda can capture only effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Starts of other classes are taken off the queue and dropped. Starts after the first
            // match stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        return build(cls, nextIntent(from, cls));
    }

    public static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Runs the activity through setup and tracks it for tearDown.
        return track(Robolectric.buildActivity(cls, intent)).setup().get();
    }

    /** Creates and starts the service of the app's latest startService/bindService call for cls. */
    public static <T extends Service> T service(Class<T> cls) {
        Intent intent = null;
        // Drains the whole queue and the last matching intent wins. If none matches, the service
        // is built with a null intent.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                intent = i;
            }
        }
        // Started with flags 0 and start id 1.
        return track(Robolectric.buildService(cls, intent)).create().startCommand(0, 1).get();
    }

    private static <C extends ComponentController<?, ?>> C track(C controller) {
        controllers.add(controller);
        return controller;
    }

    /** Text of the latest toast (ToastUtils shows a custom view). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast);
    }

    /** Texts of all toasts shown in this test, oldest first. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().forEach(t -> texts.add(text(t)));
        return texts;
    }

    private static String text(Toast toast) {
        View view = toast.getView();
        // A plain toast has no view and keeps its text in the shadow. ToastUtils' custom view
        // holds it in txt_toast_message.
        return view == null ? ReflectionHelpers.getField(shadowOf(toast), "text")
                : ((TextView) view.findViewById(R.id.txt_toast_message)).getText().toString();
    }

    /** Destroys what the test built and the app started, stops the stand-in. */
    public static void tearDown() {
        // In reverse order, so a screen built later is destroyed before the one that led to it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> c = controllers.get(i);
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the app
            }
        }
        controllers.clear();
        // Runs the work posted during destroy before the statics are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        resetStatics();
        if (standIn != null) {
            standIn.stop();
            standIn = null;
        }
    }

    private static void resetStatics() {
        LogUploader uploader = LogUploader.getInstance();
        if (uploader != null) {
            Handler handler = ReflectionHelpers.getField(uploader, "handler");
            if (handler != null) {
                // Ends the uploader's looper thread so it does not run on into the next test.
                handler.getLooper().quit();
            }
            // Cleared so the next getInstance builds a new uploader.
            ReflectionHelpers.setStaticField(LogUploader.class, "instance", null);
        }
        if (InventoryDbHelper.getInstance() != null) {
            InventoryDbHelper.getInstance().close();
            // Closed and cleared so the next test opens its own main.db.
            ReflectionHelpers.setStaticField(InventoryDbHelper.class, "instance", null);
        }
        // Cleared so waitFor on DBManager.getInstance() waits for the new test's instance.
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
    }
}
