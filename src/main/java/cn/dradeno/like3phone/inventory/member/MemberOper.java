/*
 * Client side of the master device's backend over ZeroMQ, used to keep member and master databases
 * in step. Each public method builds a Request2 with a command from MemberRequests, optional text
 * arguments and a msgpack payload, and passes it to sendRequest. sendRequest stamps the shop id
 * and device serial and sends over the one shared ZMQ context. All calls share the static address,
 * ip, context and shop id set by init or initMaster, so one of them must run first. Replies come
 * back as a MemberLoginResult whose code 0 means success and whose data bytes are decoded with
 * msgpack templates. The larger flows apply the master's schema statements locally and download
 * whole tables in pages, then import them in one transaction.
 */
package cn.dradeno.like3phone.inventory.member;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import cn.dradeno.messaging.util.MessageCodec;
import cn.dradeno.messaging.util.RequestSender;
import cn.dradeno.messaging.protocol.MemberLoginResult;
import cn.dradeno.messaging.protocol.Request2;
import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.messaging.sync.DBOperationTemplate;
import cn.dradeno.messaging.sync.DataRow;
import cn.dradeno.messaging.sync.DataRowTemplate;
import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.messaging.sync.SyncTimeTemplate;
import cn.dradeno.database.api.DatabaseStatement;
import cn.dradeno.database.api.DbHelper;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.BoardInfo;
import cn.dradeno.like3phone.inventory.bean.ImportRequest;
import cn.dradeno.like3phone.inventory.bean.ImportRequestTemplate;
import cn.dradeno.like3phone.inventory.bean.ProductSnapshotTemplate;
import cn.dradeno.like3phone.inventory.bean.UploadRecord;
import cn.dradeno.like3phone.inventory.bean.UploadRecordTemplate;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.DBTool;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.service.MemberService;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.like3phone.inventory.utils.NetworkUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zeromq.ZMQ;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

/**
 * 与后台通信，实现主从机数据同步
 */
public class MemberOper {

    /**
     * Used to decode every text reply (ping answer, profile, modules) as UTF-8.
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    // 主机后台程序的监听端口
    private static final int DEFAULT_PORT = 5570;

    private static String masterAddress;
    /**
     * Master ip from init; pingMaster checks that it is in the device's Wi-Fi subnet before
     * sending.
     */
    private static String ip;
    /**
     * Set only by init; initMaster leaves it and ip at their earlier values.
     */
    private static Context mContext;
    /**
     * Stamped onto every outgoing request by sendRequest.
     */
    private static int shopId;

    /**
     * Changed only through setIsMaster; defaults to false.
     */
    private static boolean isMaster;

    /**
     * 设置所要连接的主机的ip地址
     */

    public static void init(Context context, int sid, String ip) {
        mContext = context;
        shopId = sid;
        MemberOper.ip = ip;

        StringBuffer sb = new StringBuffer();
        sb.append("tcp://").append(ip).append(":").append(DEFAULT_PORT);
        masterAddress = String.format(Locale.CHINA, sb.toString());
    }

    /**
     * The master device reaches its own backend over loopback; only shop id and address change
     * here.
     */
    public static void initMaster(int sid) {
        shopId = sid;
        masterAddress = "tcp://127.0.0.1:" + DEFAULT_PORT;
    }

    public static boolean isMaster() {
        return isMaster;
    }

    public static void setIsMaster(boolean isMaster) {
        MemberOper.isMaster = isMaster;
    }

    /**
     * 测试与主机连接是否正常
     */
    public static boolean pingMaster() {
        // Sends a single ping only when ip is in the same Wi-Fi subnet; otherwise it returns false
        // without sending.
        boolean ret = false;
        if (NetworkUtils.isInSameWifiSubnet(mContext, ip)) {
            ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
            String command = MemberRequests.REQUEST_COMMAND_SYS_PING;
            Request2 request = new Request2();
            request.setCommand(command);
            MemberLoginResult result = sendRequest(context, masterAddress, 5, request);
            // Success needs both code 0 and reply bytes that decode to exactly "pong"; any other
            // reply counts as unreachable.
            if (result.getCode() == 0) {
                if (result.getData() != null && "pong".equals(new String(result.getData(), DEFAULT_CHARSET))) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * 客户端最多查询5次，检测服务端是否存活
     */
    public static boolean checkMasterServiceAvailable() {
        // Each round sends a fresh ping. A zero code without "pong" tries again, up to five
        // rounds, while any non-zero code ends the check at once with false.
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_SYS_PING;
        for (int i = 0; i < 5; i++) {
            Request2 request = new Request2();
            request.setCommand(command);
            MemberLoginResult result = sendRequest(context, masterAddress, 5, request);
            if (result.getCode() == 0) {
                if (result.getData() != null && "pong".equals(new String(result.getData(), DEFAULT_CHARSET))) {
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean initMasterService() {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_SYS_INITIAL;
        Request2 request = new Request2();
        request.setCommand(command);
        // Only the zero-code check is returned; reply data is ignored.
        return sendRequest(context, masterAddress, -1, request).getCode() == 0;
    }

    public static DBProperties checkDBMode() {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_DB_MODE;
        Request2 request = new Request2();
        request.setCommand(command);
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        // A zero code means the data holds the DBProperties array written by DBPropertiesTemplate;
        // any other code yields null.
        if (result.getCode() == 0) {
            return MessageCodec.decode(new MessagePack(), result.getData(), new DBPropertiesTemplate());
        } else {
            return null;
        }
    }


    /**
     * Asks the master for schema statements relative to current and applies those whose tbl is
     * listed in R.array.sync_tables. A null decode returns false, and an empty list returns true
     * with the database untouched.
     */
    public static boolean syncMasterSchema(DbHelper db, int current, Context context) {
        boolean ret = false;
        List<String> tables = Arrays.asList(context.getResources().getStringArray(R.array.sync_tables));

        ZMQ.Context zmqContext = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_SCHEMA_SYNC;
        Request2 request = new Request2();
        request.setCommand(command);
        // The local schema version travels as the only argument, in decimal text.
        request.addArgument(String.valueOf(current));
        MemberLoginResult result = sendRequest(zmqContext, masterAddress, 30, request);

        byte[] data = result.getData();

        List<DataRow> rows = MessageCodec.decode(new MessagePack(), data, Templates.tList(new DataRowTemplate()));

        if (rows == null) {
            return false;
        }

        if (rows.isEmpty()) {
            return true;
        }


        // setTransactionSuccessful is reached only when every statement in both passes ran, so a
        // SQLException leaves ret false and ends the transaction without the success mark.
        db.beginTransaction();
        try {
            // The first pass runs the master's statements in list order, so later statements can
            // rely on the effects of earlier ones.
            for (DataRow row : rows) {
                if (tables.contains(row.get("tbl"))) {
                    Log.i("crainzhang", "one -- " + row.get("sql"));
                    db.execSql(row.get("sql"));
                }
            }

            // The second pass records the same filtered rows in like_schema, copying id, sql, tbl
            // and created as text. Rows for other tables are neither run nor recorded.
            for (DataRow row : rows) {
                if (tables.contains(row.get("tbl"))) {
                    Log.i("crainzhang", "two -- " + row.get("sql"));
                    db.execSqlWithArgs("INSERT INTO like_schema ( id, sql, tbl, created ) VALUES ( ?, ?, ?, ? );",
                            new String[]{row.get("id"), row.get("sql"), row.get("tbl"), row.get("created")}
                    );
                }
            }
            db.setTransactionSuccessful();
            ret = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }


    public static boolean execSQLOnMaster(List<String> statements) {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_DB_EXEC_SQL;
        Request2 request = new Request2();
        request.setCommand(command);
        // The SQL strings are packed with MessageCodec's default packing; only the reply code is
        // checked.
        request.setPayload(MessageCodec.pack(statements));
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        return result.getCode() == 0;
    }

    /**
     * 主机操作
     * 不再使用
     */
    @Deprecated
    public static boolean execDBOperOnMaster(DBOperation operation) {
        // Wraps one operation in a one-element list for the batch form.
        List<DBOperation> executes = new ArrayList<DBOperation>(1);
        executes.add(operation);
        return execDBOpersOnMaster(executes);
    }


    @Deprecated
    public static boolean execDBOpersOnMaster(List<DBOperation> executes) {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_DB_EXEC;
        Request2 request = new Request2();
        request.setCommand(command);
        request.setPayload(MessageCodec.pack(executes, Templates.tList(new DBOperationTemplate())));
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        return result.getCode() == 0;
    }

    /**
     * Always throws; only the DbHelper overloads below still send operations.
     */
    public static boolean execDBOperOnMaster2(SQLiteDatabase adb, DBOperation operation) {
        throw new UnsupportedOperationException("Method 'execDBOperOnMaster2' is no longer supported after mysql mode");
    }

    public static boolean execDBOpersOnMaster2(SQLiteDatabase adb, List<DBOperation> executes) {
        throw new UnsupportedOperationException("Method 'execDBOpersOnMaster2' is no longer supported after mysql mode");
    }

    /**
     * Single-operation form of the DbHelper batch, with upload allowed.
     */
    public static boolean execDBOperOnMaster2(DbHelper db, DBOperation operation) {
        List<DBOperation> list = new ArrayList<DBOperation>(1);
        list.add(operation);
        return execDBOpersOnMaster2(db, list);
    }


    /**
     * Defaults excludeFromUpload to false.
     */
    public static boolean execDBOpersOnMaster2(DbHelper db, List<DBOperation> executes) {
        return execDBOpersOnMaster2(db, executes, false);
    }

    /**
     * 从机将自己的操作发送给主机（db.exec）
     *
     * @param executes  操作列表
     * @param excludeFromUpload 为 true 时不要上传到后台
     */
    public static boolean execDBOpersOnMaster2(DbHelper db, List<DBOperation> executes, boolean excludeFromUpload) {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_DB_EXEC;
        Request2 request = new Request2();
        request.setCommand(command);
        // The flag travels as the argument "--do-not-upload"; when it is false no argument is
        // added.
        if (excludeFromUpload) {
            request.addArgument("--do-not-upload");
        }
        request.setPayload(MessageCodec.pack(executes, Templates.tList(new DBOperationTemplate())));
        //发送请求，并接收后台的返回值
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        // Local replay runs only after the master answers with code 0 and DBManager reports mode
        // 1, so a failed send never changes the local database.
        boolean ok = result.getCode() == 0;
        // 模式为 1 时，同时在本地数据库执行这些操作
        if (ok && DBManager.getInstance().getMode() == 1) {
            DBTool.applyBatch(db, executes);
        }

        return ok;
    }


    /**
     * Returns the reply data as UTF-8 text, or an empty string when no data came back.
     */
    public static String getMasterProfile() {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_SYS_PROFILE;
        Request2 request = new Request2();
        request.setCommand(command);
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        return result.getData() != null ? new String(result.getData(), DEFAULT_CHARSET) : "";
    }

    /**
     * Same pattern as getMasterProfile, with the sys.modules command.
     */
    public static String getMasterModules() {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_SYS_MODULES;
        Request2 request = new Request2();
        request.setCommand(command);
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        return result.getData() != null ? new String(result.getData(), DEFAULT_CHARSET) : "";
    }

    public static List<SyncTable> querySyncTimes() {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_SYNC_TIMES;
        Request2 request = new Request2();
        request.setCommand(command);
        // Uses the short timeout 3. It returns null when the code is non-zero or no data arrived,
        // or else the master's list of table names and versions.
        MemberLoginResult result = sendRequest(context, masterAddress, 3, request);
        List<SyncTable> times = null;
        if (result.getCode() == 0 && result.getData() != null) {
            times = MessageCodec.unpack(result.getData(), Templates.tList(new SyncTimeTemplate()));
        }

        return times;
    }

    /**
     * Downloads one table from the master in pages of 200 rows and writes each page to a file
     * under tmp. It then imports every page inside one transaction and stores the master's max
     * marker in table_sync_master_time. It returns true only if every page arrived, was written
     * and was imported.
     */
    public static boolean syncMasterSingleTable(File tmp, DbHelper db, SyncTable time) {
        boolean ok = false;
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        MessagePack pack = new MessagePack();
        SyncTimeTemplate syncTimeTemplate = new SyncTimeTemplate();


        ///////////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////// 下载 ////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////////////////
        int size;
        // offset advances by the rows actually received; part names the next spool file.
        int offset = 0;
        // Taken from the last page received and stored only when non-zero.
        int max = 0;
        int part = 0;
        List<File> temps = new ArrayList<>();
        while (true) {
            String command = MemberRequests.REQUEST_COMMAND_SYNC_TABLES2;
            Request2 request = new Request2();
            request.setCommand(command);
            // Paging travels as one argument string, so offset 400 gives "--limit 200 --offset
            // 400"; the SyncTable payload names the table and version.
            request.addArgument("--limit " + 200 + " --offset " + offset);
            request.setPayload(MessageCodec.pack(pack, time, syncTimeTemplate));
            MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
            SyncTableData data = MessageCodec.unpack(result.getData(), SyncTableData.class);
            // An undecodable or empty reply stops the download with ok still false, so nothing is
            // imported.
            if (data == null) {
                break;
            }

            size = data.getSize();
            max = data.getMax();


            // Files are named 0, 1, 2 and so on in download order, which is also the import order.
            File temp = new File(tmp, part + "");
            if (!FileUtils.writeBytes(temp, data.getData())) {
                break;
            }
            temps.add(temp);

            // A short page marks the end. For example, 450 rows arrive as 200, 200 and 50, giving
            // files 0 to 2 fetched at offsets 0, 200 and 400.
            if (size < 200) {
                ok = true;
                break;
            }

            part++;
            offset += size;
        }

        if (!ok) {
            return false;
        }


        ///////////////////////////////////////////////////////////////////////////////////////////
        //////////////////////////////////// 导入 /////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////////////////
        DBOperationTemplate template = new DBOperationTemplate();
        boolean begin = false;
        try {
            // The reader keeps its state across all files: a statement compiled whenever rowIndex
            // is 0, the column order, and a success flag. Once that flag is false, every later row
            // returns early and endRead reports failure.
            MessageCodec.RowReader<DBOperation> reader = new MessageCodec.RowReader<DBOperation>() {

                ContentValues contentValues = new ContentValues(8);

                DatabaseStatement stmt = null;

                Set<String> columns = null;


                boolean success = true;

                @Override
                public void readOne(int rowIndex, int count, DBOperation one) {

                    if (rowIndex == count) {
                        if (stmt != null) {
                            stmt.execute();
                        }
                    }

                    if (one == null) {
                        success = false;
                    }

                    if (!success) {
                        return;
                    }


                    // The column list comes from the keys of the row at index 0, each in
                    // backquotes. Keys id and name give INSERT OR REPLACE INTO t(`id`,`name`)
                    // VALUES (?,?), so a row whose key already exists replaces the local copy.
                    if (rowIndex == 0) {
                        columns = one.getRow().keys();
                        //插入语句
                        StringBuilder builder = new StringBuilder();
                        builder.append("INSERT OR REPLACE INTO ").append(time.getName()).append('(');
                        int index = 0;
                        for (String column : columns) {
                            builder.append(index > 0 ? "," : "");
                            builder.append("`").append(column).append("`");
                            index++;
                        }
                        builder.append(')').append(" VALUES (");

                        int length = columns.size();
                        for (int j = 0; j < length; j++) {
                            builder.append(j > 0 ? ",?" : "?");
                        }
                        builder.append(')');
                        stmt = db.compileStatement(builder.toString());
                    }

                    if (stmt == null) {
                        success = false;
                        return;
                    }

                    // Values are bound as text in the same column order as the statement; a null
                    // value binds NULL.
                    stmt.clearBindings();
                    int bindIndex = 1;
                    String value;
                    for (String column : columns) {
                        value = one.getRow().get(column);
                        if (value != null) {
                            stmt.bindString(bindIndex++, value);
                        } else {
                            stmt.bindNull(bindIndex++);
                        }

                    }
                    // executeInsert returning -1 marks failure, which stops all later rows.
                    if (stmt.executeInsert() == -1) {
                        success = false;
                    }
                }

                @Override
                public boolean endRead() {


                    return success;
                }
            };

            // The transaction opens only after a complete download, and begin makes sure finally
            // ends only a transaction that was actually started.
            db.beginTransaction();
            begin = true;
            for (File temp : temps) {
                // A file that fails to read, or whose rows failed, stops the import with ok false.
                ok = MessageCodec.readRows(pack, temp, template, reader);
                if (!ok) {
                    break;
                }
                if (!reader.endRead()) {
                    ok = false;
                    break;
                }
            }

            //清空临时文件
            for (File temp : temps) {
                // Spool files are cleared after the import loop, whether or not it succeeded.
                FileUtils.clearDirectory(temp);
            }

            if (ok) {
                // A max of 0 leaves the stored marker as it was. The marker is written in the same
                // transaction as the rows, so it is committed only together with them.
                if (max != 0) {
                    ContentValues vs = new ContentValues();
                    vs.put("table_name", time.getName());
                    vs.put("synced", max);
                    db.replace("table_sync_master_time", null, vs);
                }
                db.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            // Logs the table name and version with the exception, and the method returns false.
            ok = false;
            LogWriter writer = new LogWriter("LikePhoneInventory.MemberOper.SyncMasterSingleTable.caughtException");
            writer.appendLine("Error on SyncMasterSingleTable: " + time.getName() + ", " + time.getVersion());
            writer.appendThrowable(e);
            writer.flush();
        } finally {
            if (begin) {
                db.endTransaction();
            }
        }


        return ok;
    }

    /**
     * Returns the first number of a one-number request, or null when none came back.
     */
    public static String applyForOrderNumber() {
        List<String> value = applyForOrderNumbers(1);
        return value != null && !value.isEmpty() ? value.get(0) : null;
    }

    public static List<String> applyForOrderNumbers(int size) {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_ORDER_NUMBERS;
        Request2 request = new Request2();
        request.setCommand(command);
        // The count travels as decimal text; a reply without data gives null rather than an empty
        // list.
        request.addArgument(Integer.toString(size));
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        return result.getData() != null ?
                MessageCodec.unpack(result.getData(), Templates.tList(Templates.TString)) : null;
    }

    public static MemberLoginResult performLogin(UploadRecord record) {
        // A null record returns null without contacting the master; otherwise the raw result is
        // returned for the caller to inspect.
        if (record == null) {
            return null;
        }

        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_STAFF_LOGIN;
        Request2 request = new Request2();
        request.setCommand(command);
        request.setPayload(MessageCodec.pack(record, new UploadRecordTemplate()));

        return sendRequest(context, masterAddress, 10, request);
    }

    public static MemberLoginResult boardInfo() {
        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        String command = MemberRequests.REQUEST_COMMAND_BOARD_INFO;
        Request2 request = new Request2();
        request.setCommand(command);
        // The payload is a fresh BoardInfo packed with ProductSnapshotTemplate, and the caller
        // gets the raw result.
        request.setPayload(MessageCodec.pack(new BoardInfo(), new ProductSnapshotTemplate()));

        return sendRequest(context, masterAddress, 30, request);
    }

    /**
     * 从机向后台发送系统通知
     */
    public static boolean sendSysNotify(ImportRequest importRequest) {
        // Wraps one request in a list for the batch form.
        List<ImportRequest> importRequests = new ArrayList<>();
        importRequests.add(importRequest);
        return sendSysNotifies(importRequests);
    }

    public static boolean sendSysNotifies(List<ImportRequest> requests) {
        boolean ok = true;
        // A null or empty list counts as success and sends nothing.
        if (requests == null || requests.isEmpty()) {
            return ok;
        }

        ZMQ.Context context = ZMQContextHolder.getInstance().getZMQContext();
        Request2 request = new Request2();
        request.setCommand(MemberRequests.REQUEST_COMMAND_SYS_NOTIFY);
        request.setPayload(MessageCodec.pack(requests, Templates.tList(new ImportRequestTemplate())));
        MemberLoginResult result = sendRequest(context, masterAddress, 30, request);
        if (result.getCode() != 0) {
            ok = false;
        }

        if (ok) { //发送成功后把命令交给 MemberService
            // Only a zero reply code hands the command name to MemberService.remember.
            MemberService.remember(request.getCommand());
        }
        return ok;
    }

    private static MemberLoginResult sendRequest(ZMQ.Context context, String address, int timeout, Request2 request) {
        // Every request passes through here, so the shop id and Build.SERIAL are always stamped.
        // While masterAddress is null, a new MemberLoginResult is returned with no network call.
        request.setShopId(shopId);
        request.setSerial(Build.SERIAL);
        return address == null ? new MemberLoginResult() : RequestSender.send(context, address, timeout, request);
    }

}
