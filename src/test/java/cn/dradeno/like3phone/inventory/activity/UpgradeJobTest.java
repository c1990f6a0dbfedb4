package cn.dradeno.like3phone.inventory.activity;

import static cn.dradeno.like3phone.inventory.JobFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.inventory.service.CheckUpgradeService;
import cn.dradeno.net.FileHasher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The upgrade check behind the licence, the hint, the APK download and install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

    private static final String VERSION = "1.0.73";
    /**
     * The master's APK URL prefix. The port comes from -Dmaster.httpPort and is 8570 otherwise.
     */
    private static final String APK_PREFIX = "http://" + MASTER_IP + ":" + Integer.getInteger("master.httpPort", 8570) + "/apk/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is refilled with random bytes in each setUp, so every test gets an APK with its own
     * SHA-1.
     */
    private byte[] apk = new byte[40000];
    private String sha1;

    @Before
    public void setUp() throws Exception {
        setUpDevice();
        startMaster(1);
        // the APK the master offers, in its folder under its SHA-1
        new Random().nextBytes(apk);
        File dir = new File(System.getProperty("master.apkDir", "target/master/apk"));
        dir.mkdirs();
        // The file is written under a temporary name and renamed afterwards, because its final
        // name, the SHA-1, is only known once it has been hashed.
        File file = File.createTempFile("apk", null, dir);
        Files.write(file.toPath(), apk);
        sha1 = FileHasher.sha1(file);
        file.renameTo(new File(dir, sha1));
    }

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * The download is expected under external storage at like3phone/<version>/<sha1>.
     */
    private static File target(String sha1) {
        return new File(Environment.getExternalStorageDirectory(), "like3phone/" + VERSION + "/" + sha1);
    }

    /** The archive at the download's place is read as an APK of this versionCode. */
    private void archive(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.versionCode = versionCode;
        // This registers what reading the archive at that path returns. The file itself is not
        // parsed.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target(sha1).toString(), info);
    }

    /** The hint as CheckUpgradeService opens it for a forced upgrade. */
    private UpgradeHintActivity hint(String urlPrefix, String sha1) {
        UpgradeInfo info = new UpgradeInfo();
        info.setVersion(VERSION);
        info.setSha1(sha1);
        info.setUrlPrefix(List.of(urlPrefix));
        // Type 1 is the forced upgrade. Its hint has no cancel button and ignores Back, as
        // downloadAndInstall checks.
        return build(UpgradeHintActivity.class, new Intent(app, UpgradeHintActivity.class)
                .putExtra("hint", "请升级").putExtra("type", 1).putExtra("upgradeinfo", info));
    }

    private DownloadActivity download(String urlPrefix, String sha1) {
        UpgradeHintActivity hint = hint(urlPrefix, sha1);
        hint.findViewById(R.id.upgrade).performClick();
        // Clicking upgrade closes the hint before the download screen starts.
        assertTrue(hint.isFinishing());
        return next(hint, DownloadActivity.class);
    }

    private static Intent started(Activity from) {
        // The next activity is started asynchronously. Poll until one is queued, then take it off
        // the queue.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void licenceRefused() {
        bindAndSync();
        loginScreen();
        service(CheckUpgradeService.class);
        // Without a licence, the check only shows the toast and starts no upgrade screen.
        waitFor(() -> text(R.string.no_license).equals(toast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadAndInstall() {
        UpgradeHintActivity hint = hint(APK_PREFIX, sha1);
        assertEquals("请升级", ((TextView) hint.findViewById(R.id.alert_hint)).getText().toString());
        assertEquals(View.GONE, hint.findViewById(R.id.cancel_upgrade).getVisibility());
        // A forced upgrade cannot be dismissed with Back.
        hint.onBackPressed();
        assertFalse(hint.isFinishing());
        // versionCode 73 passes the version check. The 72 in downloadRefused is refused with
        // version_code_err.
        archive(73);
        hint.findViewById(R.id.upgrade).performClick();
        DownloadActivity down = next(hint, DownloadActivity.class);
        Intent install = started(down);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the file through the app's fileProvider authority, with the target
        // path appended to the content URI.
        assertEquals("content://cn.dradeno.like3phone.inventory.fileProvider" + target(sha1), install.getData().toString());
        assertEquals(app.getString(R.string.downloading, "100", "%"),
                ((TextView) down.findViewById(R.id.update_text)).getText().toString());
        // The bar counts bytes, so a full download sets it to the APK's length of 40000.
        assertEquals(apk.length, ((ProgressBar) down.findViewById(R.id.pb_update_progress)).getProgress());
        assertTrue(down.isFinishing());
    }

    @Test
    public void downloadRefused() {
        // a SHA-1 that the served file does not have
        String other = new StringBuilder(sha1).reverse().toString();
        // The '?' keeps the real APK under sha1 as what is served. Its content cannot match the
        // expected hash 'other'.
        DownloadActivity down = download(APK_PREFIX + sha1 + "?", other);
        waitFor(() -> text(R.string.down_fail).equals(toast()));
        // A failed hash check leaves no file at the target.
        assertFalse(target(other).exists());
        assertNull(shadowOf(down).getNextStartedActivity());
        // an APK not newer than the app
        archive(72);
        DownloadActivity again = download(APK_PREFIX, sha1);
        waitFor(again::isFinishing);
        assertEquals(text(R.string.version_code_err), toast());
        assertNull(shadowOf(again).getNextStartedActivity());
        // without the storage permission: the app's settings page
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(download(APK_PREFIX, sha1)).getAction());
        // the market brand without a market app
        ShadowSystemProperties.override("ro.product.brand", text(R.string.sunmi));
        hint(APK_PREFIX, sha1).findViewById(R.id.upgrade).performClick();
        assertEquals(text(R.string.market_error), toast());
    }
}
