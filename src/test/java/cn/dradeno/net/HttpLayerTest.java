package cn.dradeno.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import cn.dradeno.common.net.BaseResult;
import cn.dradeno.like3phone.inventory.application.SoftApplication;
import cn.dradeno.like3phone.inventory.bean.StockResponse;
import cn.dradeno.like3phone.inventory.bean.upload.UploadEntry;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.net.request.RequestTag;
import cn.dradeno.net.client.ConnectionManager;
import cn.dradeno.net.download.DownloadRequest;
import cn.dradeno.net.download.DownloadResultHelper;
import cn.dradeno.net.http.ApiRequest;
import cn.dradeno.net.http.ApiResult;
import cn.dradeno.net.http.Downloader;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/** The HTTP layer against a small server on the master IP: sign-in, a bean GET, failures, a download, the request log. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    /**
     * Set master.ip to serve on the master IP; loopback otherwise.
     */
    private static final String IP = System.getProperty("master.ip", "127.0.0.1");
    private static final String STAT = "{\"stat\":0,\"data\":[{\"sku_id\":\"7\",\"busi_stock\":12.5,\"loss_stock\":1,"
            + "\"change_stock\":-1,\"sales_stock\":0}]}";
    /**
     * Must be large enough for a progress report to come before the end, as the download test
     * checks.
     */
    private static final byte[] APK = new byte[50000];

    private final Map<String, String> queries = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same content every run, so the byte comparison is repeatable.
        new Random(5).nextBytes(APK);
        // Port 0 takes any free port, and backlog 0 the system default.
        server = HttpServer.create(new InetSocketAddress(IP, 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Keeps the decoded query of the last call per path. A call without a query stores
            // "null".
            queries.put(path, String.valueOf(ex.getRequestURI().getQuery()));
            // Two hours ahead, in epoch seconds.
            long expire = System.currentTimeMillis() / 1000 + 7200;
            byte[] body = (path.equals("/auth.sign_in") ? "{\"stat\":0,\"data\":{\"token\":\"tk5\",\"expire\":" + expire + "}}"
                    : path.equals("/goods.get_inventory_stat") ? STAT
                    : path.equals("/bad") ? "<html>oops</html>" : "{\"stat\":0}").getBytes(UTF_8);
            body = path.equals("/apk/x") ? APK : body;
            // Only /apk/x is found. Any other /apk/ path is a 404 with the plain JSON body, and
            // /boom is a 500. body != APK compares the array itself, which is the same one only
            // after the line above.
            int code = path.equals("/boom") ? 500 : path.startsWith("/apk/") && body != APK ? 404 : 200;
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://" + IP + ":" + server.getAddress().getPort();
        // as LoginActivity builds it from the login reply's "http://host:port"
        String[] s = base.split(":");
        ConnectionManager.getInstance().setServerAddress(new ServerAddress(s[0], s[1].replace("//", ""), s[2]));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // The logs name this server's base, whose port is new every run, so only this run's logs
        // and their .request and .response files are removed.
        for (File log : logsWith(base)) {
            for (String end : new String[]{"", ".request", ".response"}) {
                new File(log.getPath() + end).delete();
            }
        }
    }

    private static ApiResult get(String host, String path) {
        return new Downloader().execute(new ApiRequest.Builder().setUrl(host, path).addParam("ident", "t5").build());
    }

    /** Request logs of SoftApplication's callback (app log folder) that hold the text. */
    private static List<File> logsWith(String text) throws Exception {
        List<File> found = new ArrayList<>();
        // listFiles gives null while the sending folder does not exist yet, and that counts as no
        // logs.
        File[] dirs = new File(LogWriter.logDir, "sending").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            for (File f : dir.listFiles((d, name) -> name.endsWith("_LikePhoneInventory.apiResult"))) {
                if (new String(Files.readAllBytes(f.toPath()), UTF_8).contains(text)) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    @Test
    public void signsInLazilyThenGetsStockFiguresAsInventoryConfirm() throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance();
        // Without a client id there is no sign-in, so the token is invalid. The host still comes
        // from the server address set in setUp.
        cm.setClientId(null);
        assertFalse(cm.isTokenValid());
        assertEquals(base, cm.getHost());

        cm.setClientId("mob:5");
        // With a client id set, a sign-in has gone out by the time validity is checked, and the
        // server recorded its cid and version.
        assertTrue(cm.isTokenValid());
        assertEquals("cid=mob:5&version=1.0.72", queries.get("/auth.sign_in"));
        // The path keeps its trailing '?'. The recorded query shows the parameters follow it in
        // the order added.
        ApiRequest request = new ApiRequest.Builder()
                .setUrl(cm.getHost(), "/goods.get_inventory_stat?")
                .addParam("token", cm.getToken())
                .addParam("cid", cm.getCid())
                .addParam("sku_id", "7,8")
                .build();
        StockResponse stat = new Downloader().execute(request).parse(new Gson(), StockResponse.class);
        assertEquals("token=tk5&cid=mob:5&sku_id=7,8", queries.get("/goods.get_inventory_stat"));
        assertEquals(0, stat.getStatus());
        StockResponse.StockDetail d = stat.getDetails().get(0);
        assertEquals("7", d.getSkuId());
        assertEquals(12.5, d.getBusiStock(), 0);
        assertEquals(1, d.getLossStock(), 0);
        assertEquals(-1, d.getChangeStock(), 0);
    }

    @Test
    public void failedCallsGiveNullOrUnsuccessfulWithoutThrow() throws Exception {
        // A port that was free and is closed again, so the call below is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
            closed = socket.getLocalPort();
        }
        ApiResult refused = get("http://" + IP + ":" + closed, "/log.upload?");
        // A refused call gives an unsuccessful result that parses to null instead of throwing.
        assertFalse(BaseResult.isSuccess(refused));
        assertNull(refused.parse(new Gson(), UploadEntry.class));

        ApiResult boom = get(base, "/boom");
        assertFalse(BaseResult.isSuccess(boom));
        assertNull(boom.parse(new Gson(), UploadEntry.class)); // its body is JSON, but the status is 500

        ApiResult bad = get(base, "/bad");
        // HTTP 200 counts as success even with an HTML body, which then parses to null.
        assertTrue(BaseResult.isSuccess(bad));
        assertNull(bad.parse(new Gson(), UploadEntry.class));

        ApiResult ok = get(base, "/log.upload?");
        assertEquals(0, ok.parse(new Gson(), UploadEntry.class).getStat());
    }

    @Test
    public void downloadStreamsIntoFileWithProgress() throws Exception {
        File file = File.createTempFile("dl5", ".apk");
        List<long[]> progress = new ArrayList<>();
        DownloadRequest req = new DownloadRequest.Builder().url(base + "/apk/x").file(file)
                .listener((read, length, done) -> progress.add(new long[]{read, length, done ? 1 : 0})).build();
        assertTrue(DownloadResultHelper.isSuccess(new Downloader().execute(req)));
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        // The first report comes before all bytes are in and already carries the full length.
        assertTrue(progress.get(0)[0] < APK.length); // (bytesRead, contentLength, done)
        assertEquals(APK.length, progress.get(0)[1]);
        // The last report has every byte read and done set.
        assertArrayEquals(new long[]{APK.length, APK.length, 1}, progress.get(progress.size() - 1));
        file.delete();

        // A 404 download fails. Since the file was deleted above, the check below proves none is
        // left behind.
        DownloadRequest missing = new DownloadRequest.Builder().url(base + "/apk/none").file(file).build();
        assertFalse(DownloadResultHelper.isSuccess(new Downloader().execute(missing)));
        assertFalse(file.exists());
    }

    @Test
    public void interceptorLogsTheBodyOnlyWhereTheOptionsAskForIt() throws Exception {
        // Named in full because the inventory LogWriter imported above takes the short name.
        cn.dradeno.net.LogWriter log = new cn.dradeno.net.LogWriter();
        log.enableBuffer();
        LogOptions noBody = new LogOptions() {
            public boolean isLoggingEnabled() {
                return true;
            }

            public boolean shouldLogBody() {
                return false;
            }

            public boolean shouldLogHeaders() {
                return false;
            }
        };
        // Logging is on but the body is off. The RequestTag carries the log and the options to the
        // interceptor, which must note the body as omitted.
        new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build()
                .newCall(new Request.Builder().url(base + "/log.upload").tag(new RequestTag(log, noBody)).build())
                .execute().close();
        assertTrue(log.getContents(), log.getContents().contains("Result: body omitted"));
    }

    @Test
    public void hostResolverGivesIpv6AddressesTheirOwnText() throws Exception {
        // The expected text is the JDK's form of ::1 in square brackets, as IPv6 hosts are written
        // in URLs.
        assertEquals("[" + InetAddress.getByName("::1").getHostAddress() + "]",
                String.valueOf(new HostResolver(null).resolve("::1", false)));
    }

    @Test
    public void requestLogWrittenThroughSoftApplicationCallback() throws Exception {
        // Robolectric creates the application named in the manifest, and its callback writes the
        // logs looked up below.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SoftApplication);
        get(base, "/log.upload?");
        // The base holds this run's port, so exactly one log matches the request line.
        List<File> logs = logsWith("GET " + base + "/log.upload?ident=t5\n");
        assertEquals(1, logs.size());
        String text = new String(Files.readAllBytes(logs.get(0).toPath()), UTF_8);
        assertTrue(text, text.contains("Response: 200"));
        // The response body goes to a separate .response file beside the log.
        assertEquals("{\"stat\":0}", new String(Files.readAllBytes(new File(logs.get(0) + ".response").toPath()), UTF_8));
    }
}
