// Part of the stand-in for the shop's master program (stubs/master): its HTTP side, i.e. the
// sign-in token, per-SKU stock figures, log upload and APK download.
package master;

import cn.dradeno.net.FileHasher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MasterHttp {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final MasterStandIn master;
    /** token -> expiry (epoch s), from /auth.sign_in */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** upload ident -> token, from /log.upload */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();

    private MasterHttp(MasterStandIn master) {
        this.master = master;
    }

    static HttpServer start(MasterStandIn master) throws IOException {
        MasterHttp handler = new MasterHttp(master);
        HttpServer server = HttpServer.create(new InetSocketAddress(master.ip, master.httpPort), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("stat", 0);
        switch (path) {
            case "/auth.sign_in": {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, now + 7200);
                answer.put("data", Map.of("token", token, "expire", now + 7200));
                break;
            }
            case "/goods.get_inventory_stat": {
                Long expire = tokens.get(String.valueOf(query.get("token")));
                if (expire == null || expire < now) {
                    answer.put("stat", 401);
                    answer.put("data", null);
                    break;
                }
                List<Map<String, Object>> stats = new ArrayList<>();
                for (String skuId : query.getOrDefault("sku_id", "").split(",")) {
                    for (Map<String, String> row : master.rows("SELECT sku.id AS sku_id,"
                            + " (SELECT COALESCE(SUM(stock), 0) FROM sku_stock WHERE sku_id = sku.id AND deleted = 0) AS busi_stock,"
                            + " (SELECT COALESCE(SUM(pre_stock - cur_stock), 0) FROM sku_change_detail"
                            + " WHERE sku_id = sku.id AND cur_stock < pre_stock) AS loss_stock,"
                            + " (SELECT COALESCE(SUM(cur_stock - pre_stock), 0) FROM sku_change_detail WHERE sku_id = sku.id) AS change_stock"
                            + " FROM sku WHERE sku.id = ?", skuId)) {
                        Map<String, Object> stat = new LinkedHashMap<>();
                        stat.put("sku_id", row.get("sku_id"));
                        for (String key : Arrays.asList("busi_stock", "loss_stock", "change_stock")) {
                            stat.put(key, Double.parseDouble(row.get(key)));
                        }
                        stat.put("sales_stock", 0);
                        stats.add(stat);
                    }
                }
                answer.put("data", stats);
                break;
            }
            case "/log.upload": {
                String ident = query.get("ident");
                String token = UUID.randomUUID().toString().replace("-", "");
                uploads.put(ident, token);
                answer.put("data", Map.of("link", master.base() + "/log.put?ident=" + URLEncoder.encode(ident, "UTF-8")
                        + "&token=" + token, "token", token));
                break;
            }
            case "/log.put": {
                String ident = query.get("ident");
                if (ident == null || !uploads.getOrDefault(ident, "").equals(query.get("token"))) {
                    answer.put("stat", 401);
                    break;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                File dir = new File(master.uploadDir);
                dir.mkdirs();
                Files.write(new File(dir, new File(ident).getName()).toPath(),
                        filePart(body, exchange.getRequestHeaders().getFirst("Content-Type")));
                uploads.remove(ident);
                break;
            }
            default:
                File apk = path.startsWith("/apk/") ? findApk(path.substring("/apk/".length())) : null;
                if (apk != null) {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The file in the APK folder whose SHA-1 is the given one. */
    private File findApk(String sha1) {
        File[] files = new File(master.apkDir).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            if (FileHasher.sha1(file).equalsIgnoreCase(sha1)) {
                return file;
            }
        }
        return null;
    }

    /** The content of the multipart/form-data field "file". */
    private static byte[] filePart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: indexes are byte offsets
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary, start));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
