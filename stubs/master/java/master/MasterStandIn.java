// Part of the stand-in for the shop's master program (stubs/master), which the handheld talks to and
// which cannot be had: ZeroMQ request/reply and publish, HTTP (MasterHttp) and a MariaDB store.
package master;

import cn.dradeno.like3phone.inventory.bean.DownloadRecord;
import cn.dradeno.like3phone.inventory.bean.DownloadRecordTemplate;
import cn.dradeno.like3phone.inventory.bean.UploadRecord;
import cn.dradeno.like3phone.inventory.bean.UploadRecordTemplate;
import cn.dradeno.like3phone.inventory.member.DBProperties;
import cn.dradeno.like3phone.inventory.member.DBPropertiesTemplate;
import cn.dradeno.like3phone.inventory.member.SyncTableData;
import cn.dradeno.messaging.message.PushMessage;
import cn.dradeno.messaging.message.PushMessageTemplate;
import cn.dradeno.messaging.protocol.MemberLoginResult;
import cn.dradeno.messaging.protocol.MemberLoginResultTemplate;
import cn.dradeno.messaging.protocol.Request2;
import cn.dradeno.messaging.protocol.Request2Template;
import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.messaging.sync.DBOperationTemplate;
import cn.dradeno.messaging.sync.DataRow;
import cn.dradeno.messaging.sync.DataRowTemplate;
import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.messaging.sync.SyncTimeTemplate;
import cn.dradeno.messaging.util.MessageCodec;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The shop master's stand-in. Settings are system properties (main also takes key=value arguments).
 */
public class MasterStandIn {

    final String ip = System.getProperty("master.ip", "127.0.0.1");
    final int repPort = Integer.getInteger("master.repPort", 5570);
    final int pubPort = Integer.getInteger("master.pubPort", 5556);
    final int httpPort = Integer.getInteger("master.httpPort", 8570);
    final int dbMode = Integer.getInteger("master.dbMode", 1);
    final String dbHost = System.getProperty("master.dbHost", ip);
    final String dbUser = System.getProperty("master.dbUser", "root");
    final String dbPassword = System.getProperty("master.dbPassword", "");
    final String database = System.getProperty("master.database", "shop");
    final String uploadDir = System.getProperty("master.uploadDir", "target/master/uploads");
    final String apkDir = System.getProperty("master.apkDir", "target/master/apk");
    final String seed = System.getProperty("master.seed", "stubs/master/seed");
    final Gson gson = new Gson();

    private ZMQ.Context zmq;
    private ZMQ.Socket rep, pub;
    private HttpServer http;
    private Thread loop;
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String key = arg.substring(0, arg.indexOf('='));
            System.setProperty(key.startsWith("master.") ? key : "master." + key, arg.substring(key.length() + 1));
        }
        MasterStandIn master = start();
        System.out.println("master stand-in: zmq " + master.ip + ":" + master.repPort + "/" + master.pubPort
                + ", " + master.base() + ", database " + master.database + ", db mode " + master.dbMode);
        master.loop.join();
    }

    public static MasterStandIn start() {
        // SyncTableData is packed by class: msgpack's generated templates fail on Java 17, so it builds them by
        // reflection, as it does on Android (affects MessagePack instances made after this line).
        System.getProperties().putIfAbsent("msgpack.dynamic-codegen.enabled", "false");
        MasterStandIn master = new MasterStandIn();
        try {
            master.load();
            master.zmq = ZMQ.context(1);
            master.rep = master.bind(SocketType.REP, master.repPort);
            master.pub = master.bind(SocketType.PUB, master.pubPort);
            master.http = MasterHttp.start(master);
            master.loop = new Thread(master::serve, "master-rep");
            master.loop.start();
        } catch (Exception e) {
            master.stop();
            throw new IllegalStateException("master stand-in did not start", e);
        }
        return master;
    }

    public void stop() {
        running = false;
        if (http != null) {
            http.stop(0);
        }
        try {
            if (loop != null) {
                loop.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (loop == null) {
            closeSockets();
        }
        if (zmq != null) {
            zmq.term();
        }
    }

    String base() {
        return "http://" + ip + ":" + httpPort;
    }

    private ZMQ.Socket bind(SocketType type, int port) {
        ZMQ.Socket socket = zmq.socket(type);
        socket.setLinger(0);
        socket.setReceiveTimeOut(200);
        try {
            socket.bind("tcp://" + ip + ":" + port);
        } catch (RuntimeException e) {
            socket.close(); // an open socket would keep stop()'s term() waiting
            throw e;
        }
        return socket;
    }

    private void closeSockets() {
        if (rep != null) {
            rep.close();
        }
        if (pub != null) {
            pub.close();
        }
    }

    // ---------------------------------------------------------------- store

    Connection connect(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + dbHost + ":3306/" + db
                + "?useSSL=false&useUnicode=true&characterEncoding=utf8", dbUser, dbPassword);
    }

    /** DROP and CREATE the database, then schema.sql, the like_myschema rows, data.sql. */
    private void load() throws Exception {
        Class.forName("com.mysql.jdbc.Driver"); // Connector/J 5.1 registers its driver when loaded
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS `" + database + "`");
            st.execute("CREATE DATABASE `" + database + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
        }
        try (Connection c = connect(database); Statement st = c.createStatement()) {
            runFile(st, "schema.sql");
            for (Map<String, String> row : rows(c, "SELECT `sql` FROM like_myschema ORDER BY id")) {
                st.execute(row.get("sql"));
            }
            runFile(st, "data.sql");
        }
    }

    /** Statements end with ';' at the end of a line; lines starting with "--" are comments. */
    private void runFile(Statement st, String name) throws Exception {
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(seed, name), StandardCharsets.UTF_8)) {
            if (line.startsWith("--")) {
                continue;
            }
            sql.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                st.execute(sql.toString());
                sql.setLength(0);
            }
        }
    }

    List<Map<String, String>> rows(String sql, Object... params) throws SQLException {
        try (Connection c = connect(database)) {
            return rows(c, sql, params);
        }
    }

    static List<Map<String, String>> rows(Connection c, String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The columns of a table of the store; empty for an unknown table (names from requests are checked here). */
    static Set<String> columns(Connection c, String table) throws SQLException {
        Set<String> columns = new HashSet<>();
        for (Map<String, String> row : rows(c, "SELECT COLUMN_NAME AS name FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", table)) {
            columns.add(row.get("name"));
        }
        return columns;
    }

    private int maxUpdated(Connection c, String table) throws SQLException {
        return Integer.parseInt(rows(c, "SELECT COALESCE(MAX(updated), 0) AS m FROM `" + table + "`").get(0).get("m"));
    }

    // ---------------------------------------------------------------- ZeroMQ

    private void serve() {
        try {
            while (running) {
                byte[] frame = rep.recv(0);
                if (frame != null) {
                    byte[] reply;
                    try {
                        reply = handle(frame);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = reply(1, null);
                    }
                    rep.send(reply, 0);
                }
            }
        } finally {
            closeSockets();
        }
    }

    private byte[] handle(byte[] frame) throws Exception {
        Request2 request = MessageCodec.unpack(frame, new Request2Template());
        if (request == null || request.getCommand() == null) {
            return reply(1, null);
        }
        List<String> args = request.getArguments();
        byte[] payload = request.getPayload();
        switch (request.getCommand()) {
            case "sys.ping":
                return reply(0, "pong".getBytes(StandardCharsets.UTF_8));
            case "db.mode":
                DBProperties properties = new DBProperties();
                set(properties, "version", 1);
                set(properties, "mode", dbMode);
                set(properties, "host", ip);
                set(properties, "port", 3306);
                set(properties, "database", database);
                set(properties, "user", dbUser);
                set(properties, "password", dbPassword);
                set(properties, "schemaVersion", Integer.parseInt(
                        rows("SELECT COALESCE(MAX(id), 0) AS m FROM like_myschema").get(0).get("m")));
                return reply(0, MessageCodec.pack(properties, new DBPropertiesTemplate()));
            case "schema.sync":
                List<DataRow> schema = new ArrayList<>();
                for (Map<String, String> row : rows("SELECT id, `sql`, tbl, created FROM like_myschema WHERE id > ? ORDER BY id",
                        Integer.parseInt(args.get(0)))) {
                    DataRow one = new DataRow();
                    row.forEach(one::put);
                    schema.add(one);
                }
                return reply(0, MessageCodec.pack(schema, Templates.tList(new DataRowTemplate())));
            case "sync.times":
                return reply(0, MessageCodec.pack(syncTimes(), Templates.tList(new SyncTimeTemplate())));
            case "sync.tables2":
                return syncTable(args.get(0), MessageCodec.unpack(payload, new SyncTimeTemplate()));
            case "staff.login":
                return login(MessageCodec.decode(new MessagePack(), payload, new UploadRecordTemplate()));
            case "db.exec":
                return exec(MessageCodec.unpack(payload, Templates.tList(new DBOperationTemplate())),
                        request.getSerial());
            case "sys.modules":
                return reply(0, sysModules().getBytes(StandardCharsets.UTF_8));
            default:
                return reply(1, null);
        }
    }

    private byte[] reply(int code, byte[] data) {
        MemberLoginResult result = new MemberLoginResult();
        result.setCode(code);
        result.setData(data);
        return MessageCodec.pack(result, new MemberLoginResultTemplate());
    }

    /** One SyncTable per client_sync_tables row (by sequence): its latest change time. */
    private List<SyncTable> syncTimes() throws SQLException {
        List<SyncTable> times = new ArrayList<>();
        try (Connection c = connect(database)) {
            for (Map<String, String> row : rows(c, "SELECT table_name FROM client_sync_tables ORDER BY sequence")) {
                SyncTable time = new SyncTable();
                time.setName(row.get("table_name"));
                time.setVersion(columns(c, time.getName()).contains("updated") ? maxUpdated(c, time.getName()) : 0);
                times.add(time);
            }
        }
        return times;
    }

    /** A page ("--limit L --offset O") of the table's rows changed at or after the given time. */
    private byte[] syncTable(String page, SyncTable time) throws SQLException {
        List<String> words = Arrays.asList(page.trim().split("\\s+"));
        int limit = Integer.parseInt(words.get(words.indexOf("--limit") + 1));
        int offset = Integer.parseInt(words.get(words.indexOf("--offset") + 1));
        List<DBOperation> ops = new ArrayList<>();
        int max = 0;
        try (Connection c = connect(database)) {
            if (time == null || !columns(c, time.getName()).contains("updated")) {
                return reply(2, null);
            }
            for (Map<String, String> row : rows(c, "SELECT * FROM `" + time.getName()
                    + "` WHERE updated >= ? ORDER BY updated, id LIMIT ? OFFSET ?", time.getVersion(), limit, offset)) {
                DBOperation.Builder op = new DBOperation.Builder(DBOperation.OperationType.REPLACE).table(time.getName());
                row.forEach(op::set);
                ops.add(op.build());
                max = Math.max(max, Integer.parseInt(row.get("updated")));
            }
        }
        SyncTableData data = new SyncTableData();
        data.setSize(ops.size());
        data.setMax(max);
        data.setData(MessageCodec.pack(ops, Templates.tList(new DBOperationTemplate())));
        return reply(0, MessageCodec.pack(data));
    }

    private byte[] login(UploadRecord record) throws SQLException {
        if (record == null || rows("SELECT id FROM staff WHERE shop_id = ? AND staff_num = ? AND password = ?"
                        + " AND stat = 0 AND deleted = 0",
                field(record, "shopId"), field(record, "name"), field(record, "code")).isEmpty()) {
            return reply(1, null);
        }
        DownloadRecord download = new DownloadRecord();
        set(download, "shopId", field(record, "shopId"));
        set(download, "name", ip);
        set(download, "code", base());
        return reply(0, MessageCodec.pack(download, new DownloadRecordTemplate()));
    }

    /** Applies the operations in one transaction, moves the rows' change times on, then publishes. */
    private byte[] exec(List<DBOperation> ops, String serial) throws SQLException {
        if (ops == null) {
            return reply(3, null);
        }
        long now = System.currentTimeMillis() / 1000;
        Set<String> changed = new LinkedHashSet<>();
        List<SyncTable> times = new ArrayList<>();
        try (Connection c = connect(database)) {
            c.setAutoCommit(false);
            try {
                for (DBOperation op : ops) {
                    Set<String> columns = columns(c, op.getTable());
                    List<String> names = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (String key : op.getRow().keys()) {
                        String column = key.replaceAll("^`(.*)`$", "$1");
                        if (!columns.contains(column)) {
                            throw new SQLException("unknown column " + op.getTable() + "." + column);
                        }
                        names.add("`" + column + "`");
                        values.add(op.getRow().get(key));
                    }
                    if (columns.contains("updated")) {
                        changed.add(op.getTable());
                        if (!names.contains("`updated`")) {
                            names.add("`updated`");
                            values.add(now);
                        }
                    }
                    String sql;
                    if (op.getType() == DBOperation.OperationType.UPDATE) {
                        List<String> sets = new ArrayList<>();
                        names.forEach(name -> sets.add(name + " = ?"));
                        if (op.hasSetExpression()) {
                            sets.add(op.getSetExpression());
                        }
                        sql = "UPDATE `" + op.getTable() + "` SET " + String.join(", ", sets)
                                + (op.getWhereClause() != null ? " WHERE " + op.getWhereClause() : "");
                        if (op.getWhereArgs() != null) {
                            values.addAll(Arrays.asList(op.getWhereArgs()));
                        }
                    } else {
                        sql = (op.getType() == DBOperation.OperationType.INSERT ? "INSERT" : "REPLACE") + " INTO `"
                                + op.getTable() + "` (" + String.join(", ", names) + ") VALUES ("
                                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
                    }
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        for (int i = 0; i < values.size(); i++) {
                            ps.setObject(i + 1, values.get(i));
                        }
                        // the driver counts matched rows, so an UPDATE that finds its row counts 1
                        if (ps.executeUpdate() == 0 && op.getType() == DBOperation.OperationType.UPDATE) {
                            throw new SQLException("no row matched: " + sql + " " + values);
                        }
                    }
                }
                for (String table : changed) {
                    SyncTable time = new SyncTable();
                    time.setName(table);
                    time.setVersion(maxUpdated(c, table));
                    times.add(time);
                }
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                System.err.println("master stand-in: db.exec rolled back: " + e.getMessage());
                return reply(3, null);
            }
        }
        PushMessage push = new PushMessage();
        push.setId(UUID.randomUUID().toString());
        push.setSender(serial);
        push.setCommand("table-updated");
        push.setBody(MessageCodec.pack(times, Templates.tList(new SyncTimeTemplate())));
        pub.send(MessageCodec.pack(push, new PushMessageTemplate()), 0);
        return reply(0, null);
    }

    /** The module licence list; the app's own module LK3_APP_IVTY is never in it. */
    private String sysModules() throws SQLException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app", rows("SELECT module_id, name, pkg, sha1, type, version FROM sys_module WHERE module_id <> ?",
                "LK3_APP_IVTY"));
        data.put("url_prefix", List.of(base() + "/apk/"));
        data.put("supported", 1);
        return gson.toJson(Map.of("stat", 0, "data", data));
    }

    // ---------------------------------------------------------------- package fields of the beans that have no setter or getter

    @SuppressWarnings("unchecked")
    static <T> T field(Object bean, String name) {
        try {
            Field field = bean.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object bean, String name, Object value) {
        try {
            Field field = bean.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
