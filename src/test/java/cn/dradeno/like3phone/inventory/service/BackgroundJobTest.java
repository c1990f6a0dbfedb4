package cn.dradeno.like3phone.inventory.service;

import static cn.dradeno.like3phone.inventory.JobFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Process;

import cn.dradeno.like3phone.inventory.JobFixture;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.activity.StaffOpActivity;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.member.ZMQContextHolder;
import cn.dradeno.like3phone.inventory.upload.LogUploader;
import cn.dradeno.like3phone.inventory.upload.TaskDispatcher;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.messaging.message.PushMessageTemplate;
import cn.dradeno.messaging.protocol.Request2;
import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.messaging.sync.DBOperationTemplate;
import cn.dradeno.messaging.util.MessageCodec;
import cn.dradeno.messaging.util.RequestSender;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.template.Templates;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/** Push sync, log upload and the crash log, behind the screens. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    /**
     * The broadcast that announces tables changed by a push from the master.
     */
    private static final String NOTIFY = "cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED";

    @Before
    public void setUp() {
        setUpDevice();
        // kept "for the life of the process": here each test has its own application
        ReflectionHelpers.setStaticField(TaskDispatcher.class, "appContext", null);
    }

    @After
    public void tearDown() {
        JobFixture.tearDown();
    }

    private static DBOperation update(String table, String id, String column, String value) {
        return new DBOperation.Builder(DBOperation.OperationType.UPDATE).table(table).set(column, value).where(id).build();
    }

    /** A db.exec on the master from the handheld with this serial: the row's column gets the value. */
    private static void exec(String serial, String table, String id, String column, String value) {
        Request2 req = new Request2();
        req.setShopId(SHOP_ID);
        req.setSerial(serial);
        req.setCommand("db.exec");
        req.setPayload(MessageCodec.pack(List.of(update(table, id, column, value)), Templates.tList(new DBOperationTemplate())));
        // The request goes to the master's request port 5570. Code 0 means the operations were
        // taken.
        assertEquals(0, RequestSender.send(ZMQContextHolder.getInstance().getZMQContext(),
                "tcp://" + MASTER_IP + ":5570", 10, req).getCode());
    }

    private static String value(String table, String id, String column) {
        try (Cursor c = InventoryDbHelper.getInstance().getWritableDatabase()
                .rawQuery("SELECT " + column + " FROM " + table + " WHERE id = ?", new String[]{id})) {
            // Returns null when no row has that id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static List<Intent> notifies() {
        List<Intent> sent = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().forEach(i -> {
            if (NOTIFY.equals(i.getAction())) {
                sent.add(i);
            }
        });
        return sent;
    }

    @Test
    public void pushSync() throws Exception {
        startMaster(1);
        bindAndSync();
        loginScreen();
        service(MemberService.class).onStartCommand(null, 0, 2); // a restart by the system brings no intent
        ZMQ.Socket pushes = ZMQContextHolder.getInstance().getZMQContext().socket(SocketType.SUB);
        // Bounds the wait, so recv returns null after 10 s instead of blocking the test.
        pushes.setReceiveTimeOut(10000);
        pushes.connect("tcp://" + MASTER_IP + ":5556");
        // An empty prefix subscribes to every message published on port 5556.
        pushes.subscribe(new byte[0]);
        Thread.sleep(2000); // the SUB sockets join the master's publisher
        // this handheld's own change, sent as the app sends it: the master gets its serial; synced, not broadcast
        assertTrue(MemberOper.execDBOpersOnMaster2(DBManager.getInstance().getDatabase(), List.of(update("sku", "k1", "price", "4.5"))));
        // The master's push names the handheld that sent the change.
        assertEquals("LK3HH01", MessageCodec.unpack(pushes.recv(), new PushMessageTemplate()).getSender());
        pushes.close();
        // The own change is applied locally even though it is not announced.
        waitFor(() -> "4.5".equals(value("sku", "k1", "price")));
        // A change made from another serial is both applied and announced.
        exec("LK3HH99", "goods", "g1", "name", "雪碧");
        waitFor(() -> "雪碧".equals(value("goods", "g1", "name")) && !notifies().isEmpty());
        assertEquals(1, notifies().size());
        String tables = new String(notifies().get(0).getByteArrayExtra("data"), StandardCharsets.UTF_8);
        // The announced tables are only those changed by others: goods, not this handheld's own
        // sku.
        assertTrue(tables, tables.contains("goods") && !tables.contains("sku"));
    }

    /** Names of the entries of a zip file (read through its central directory, as unzip does). */
    private static List<String> entries(File f) {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(f)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        } catch (Exception e) {
            // not a zip (yet)
        }
        return names;
    }

    /** The zips in the stand-in's upload folder. */
    private static File[] zips() {
        // The master's upload folder, settable with -Dmaster.uploadDir.
        File[] zips = new File(System.getProperty("master.uploadDir", "target/master/uploads")).listFiles();
        // listFiles gives null when the folder does not exist yet.
        return zips == null ? new File[0] : zips;
    }

    /** Names of the entries of the zips in the stand-in's upload folder. */
    private static List<String> uploaded() {
        List<String> names = new ArrayList<>();
        for (File f : zips()) {
            names.addAll(entries(f));
        }
        return names;
    }

    /**
     * Returns the file under dir, at any depth, with the greatest name ending in suffix. Only
     * names are compared, not folders or times. Returns null when nothing matches or dir is not a
     * folder.
     */
    private static File newest(File dir, String suffix) {
        File found = null;
        for (File f : Files.isDirectory(dir.toPath()) ? dir.listFiles() : new File[0]) {
            File hit = f.isDirectory() ? newest(f, suffix) : f.getName().endsWith(suffix) ? f : null;
            if (hit != null && (found == null || hit.getName().compareTo(found.getName()) > 0)) {
                found = hit;
            }
        }
        return found;
    }

    @Test
    public void logsZippedAndUploaded() throws Exception {
        startMaster(1);
        bindAndSync();
        StaffOpActivity staff = login("1001", "123456");
        // Zips from earlier runs are removed so that the counts below are this run's.
        for (File z : zips()) {
            z.delete();
        }
        // the log folder is the fixed path of the code, kept between runs: the .eml packs the whole app
        // folder, so earlier runs' sent zips and .eml files would go into this one's
        FileUtils.deleteRecursively(new File(LogWriter.logDir, "sent"));
        FileUtils.deleteRecursively(new File(LogWriter.logDir, "sending/LikeLog"));
        LogWriter writer = new LogWriter("BackgroundJobTest.日志"); // its file name is zipped as it is
        Random random = new Random(7);
        for (int i = 0; i < 1500; i++) { // over 1 MB and hardly compressible: its .eml passes a batch's 1 MB too
            byte[] line = new byte[1000];
            random.nextBytes(line);
            writer.appendLine(Base64.getEncoder().encodeToString(line));
        }
        writer.flush();
        // The log's file name ends in _ plus the writer's name. The newest such name under sending
        // is this run's.
        File log = newest(new File(LogWriter.logDir, "sending"), "_BackgroundJobTest.日志");
        // developer menu: upload log packs the app's folder into an .eml
        staff.findViewById(R.id.ll_inventory).performLongClick();
        // Item 0 of the developer menu uploads the log.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "上传LOG成功".equals(toast()));
        File eml = newest(new File(LogWriter.logDir, "sending/LikeLog"), ".eml");
        byte[] mail = Files.readAllBytes(eml.toPath());
        // The body starts after the first blank line, which must be LF only. ISO-8859-1 maps each
        // byte to one char, so the index is a byte offset.
        int body = new String(mail, StandardCharsets.ISO_8859_1).indexOf("\n\n") + 2;
        File zip = File.createTempFile("eml", ".zip");
        zip.deleteOnExit();
        // The body is a gzip stream holding a zip archive.
        Files.copy(new GZIPInputStream(new ByteArrayInputStream(mail, body, mail.length - body)), zip.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        List<String> packed = entries(zip);
        assertTrue(packed.toString(), packed.stream().anyMatch(n -> n.endsWith("/" + log.getName())));
        // finished files older than ten minutes go up at the uploader's next round
        log.setLastModified(System.currentTimeMillis() - 11 * 60000);
        eml.setLastModified(System.currentTimeMillis() - 11 * 60000);
        service(MemberService.class);
        // Lets the uploader's first round, 500 ms after the start, run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // its first round, 500 ms after the start
        // A sent file is removed locally and shows up in a zip on the master.
        waitFor(() -> !log.exists() && !eml.exists() && uploaded().contains(log.getName())
                && uploaded().contains(eml.getName()));
        Handler rounds = ReflectionHelpers.getField(LogUploader.getInstance(), "handler");
        CountDownLatch roundEnded = new CountDownLatch(1);
        // The latch opens only after the round in progress ends, so the checks below see its final
        // zips.
        rounds.post(roundEnded::countDown); // runs after the round that sent them
        assertTrue(roundEnded.await(20, TimeUnit.SECONDS));
        for (File z : zips()) {
            // No round may leave an empty zip.
            assertFalse(z.getName(), entries(z).isEmpty());
        }
        // Each file is sent exactly once.
        assertEquals(1, Collections.frequency(uploaded(), log.getName()));
        assertEquals(1, Collections.frequency(uploaded(), eml.getName()));
    }

    @Test
    public void crashWritesErrorTxt() throws Exception {
        LogWriter writer = new LogWriter("BackgroundJobTest");
        long now = System.currentTimeMillis() / 1000;
        List<File> leftovers = new ArrayList<>();
        // Takes the temporary names for this second and the next two. The crash must still reach
        // error.txt.
        for (long second = now; second < now + 3; second++) { // temporary files a failed write left
            leftovers.add(writer.getTempFile(second));
            leftovers.get(leftovers.size() - 1).createNewFile();
        }
        Thread worker = new Thread(() -> {
            // The exception is not caught on the thread, so it reaches the app's default handler.
            throw new IllegalStateException("crash for the log");
        });
        worker.start();
        worker.join(10000);
        // Removed before the asserts, so a failing assert leaves none behind.
        leftovers.forEach(File::delete);
        assertFalse(worker.isAlive());
        String text = new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "error.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: crash for the log"));
        assertTrue(text, text.contains("at " + BackgroundJobTest.class.getName()));
        // After writing error.txt, the handler kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
