package cn.dradeno.like3phone.inventory.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.dradeno.database.DbFixture;
import cn.dradeno.database.SqliteDatabase;
import cn.dradeno.database.api.DbHelper;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.bean.ParamInfo;
import cn.dradeno.like3phone.inventory.bean.SpecInfo;
import cn.dradeno.like3phone.inventory.member.DBProperties;
import cn.dradeno.like3phone.inventory.member.DBPropertiesTemplate;
import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.messaging.sync.DBOperation.OperationType;
import cn.dradeno.messaging.util.MessageCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryDbTest {
    /** The columns the app's reads use, on SQLite and MariaDB alike (v_product is a table here). */
    static final String[] TABLES = {
            "CREATE TABLE staff (id TEXT, shop_id INTEGER, division_id TEXT, name TEXT, staff_num TEXT, stat INTEGER, deleted INTEGER)",
            "INSERT INTO staff VALUES ('s1',1,'d1','张三','1001',0,0), ('s2',1,'d1','李四','1002',1,0), ('s3',1,'d1','王五','1003',0,1)",
            "CREATE TABLE division (id TEXT, shop_id INTEGER, name TEXT, alias TEXT, division_type INTEGER, sequences INTEGER, deleted INTEGER)",
            "INSERT INTO division VALUES ('d1',1,'前台','QT',2,2,0), ('d2',1,'仓库','CK',3,1,0), ('d3',1,'办公室','BG',1,0,0), ('d4',1,'旧库','JK',2,0,1), ('d5',2,'别店','BD',2,0,0)",
            "CREATE TABLE v_product (goods_id TEXT, goods_name TEXT, goods_shop INTEGER, goods_pinyin_code TEXT, goods_type INTEGER, spec_id TEXT, spec_name TEXT, sku_id TEXT, sku_shop INTEGER, sku_price DOUBLE, sku_cost DOUBLE)",
            "INSERT INTO v_product VALUES ('g1','可乐',1,'KL',10,'p1','330ml','k1',1,3.5,2), ('g2','咖啡豆',1,'KLD',20,'p2','1kg','k2',1,9,5), ('g3','水',1,'S',11,'p3','550ml','k3',1,2,1)",
            "CREATE TABLE code (id TEXT, code TEXT, spec_id TEXT, deleted INTEGER)",
            "INSERT INTO code VALUES ('c1','6901234512345','p1',0), ('c2','8801','p3',0), ('c3','6900000012345','p3',1), ('c4','7770012345','p2',0)",
            "CREATE TABLE sku_stock (id TEXT, sku_id TEXT, division_id TEXT, stock DOUBLE, deleted INTEGER)",
            "INSERT INTO sku_stock VALUES ('ss1','k1','d1',24,0), ('ss2','k1','d2',7,0), ('ss3','k3','d1',5.5,0), ('ss4','k3','d2',9,1)"};

    private final Context context = RuntimeEnvironment.getApplication();

    /** Saves the properties a db.mode reply carries, loads them back and opens that mode. */
    private DbHelper open(int mode, String database) {
        // The reply is packed and decoded with the template, the way a db.mode reply arrives. Only
        // mode, host, database and user are checked after the round trip.
        DBProperties props = MessageCodec.decode(new MessagePack(), MessageCodec.pack(Arrays.asList(
                1, mode, "127.0.0.1", 3306, database, "root", "", 16)), new DBPropertiesTemplate());
        DBManager.saveProperties(context, props);
        DBProperties loaded = DBManager.loadProperties(context);
        assertEquals(mode + " 127.0.0.1 " + database + " root", loaded.getMode() + " " + loaded.getHost() + " "
                + loaded.getDatabase() + " " + loaded.getUser());
        DBManager.init(context);
        assertEquals(mode, DBManager.getInstance().getMode());
        DbHelper db = DBManager.getInstance().getDatabase();
        // The helper's version equals the mode, which is 1 here and 2 in
        // modeTwoReadsTheMastersMariaDb.
        assertEquals(mode, db.getVersion());
        return db;
    }

    @Test
    public void modeOneReadsTheHandheldsSqlite() {
        ReflectionHelpers.setStaticField(InventoryDbHelper.class, "instance", null); // main.db of an earlier test
        DbHelper db = open(1, "shop");
        // An empty like_schema gives 0. Otherwise the result is the highest id, 7 below, not a
        // count.
        assertEquals(0, InventoryQueries.getSchemaVersion(db));
        db.execSql("INSERT INTO like_schema (id, sql, tbl) VALUES (3, 'x', 'staff'), (7, 'y', 'code')");
        assertEquals(7, InventoryQueries.getSchemaVersion(db));
        for (String sql : TABLES) {
            db.execSql(sql);
        }
        checkReads();
        // a counted goods whose stock changed since: its record keeps the count and takes the new stock
        db.execSql("INSERT INTO inventory_record (id, goods_id, sku_id, sku_stock_id, cur_stock, real_stock)"
                + " VALUES (1, 'g1', 'k1', 'ss1', 20, 7)");
        // The new stock from ss1 is 24, so cur_stock goes from 20 to 24 and shows as the price.
        // The count in real_stock stays 7.
        assertEquals(24, InventoryQueries.loadInventoryRecords().get(0).getPrice(), 0);
        assertEquals("24:7", DbFixture.rows(db, "SELECT cur_stock, real_stock FROM inventory_record"));
    }

    @Test
    public void aFailedOpenIsTriedAgain() {
        ReflectionHelpers.setStaticField(InventoryDbHelper.class, "instance", null);
        open(1, "shop");
        // After close, the next getDatabase opens main.db again. With a folder in its place, that
        // open throws.
        InventoryDbHelper.getInstance().close();
        File file = context.getDatabasePath("main.db");
        assertTrue(file.delete() && file.mkdirs()); // a folder where the database file goes: the open fails
        DBManager.init(context); // a manager that opens the closed helper again
        // The failure is not kept. Once the folder is gone, the next call opens with version 1.
        assertThrows(SQLiteException.class, () -> DBManager.getInstance().getDatabase());
        assertTrue(file.delete());
        assertEquals(1, DBManager.getInstance().getDatabase().getVersion());
    }

    @Test
    public void modeTwoReadsTheMastersMariaDb() throws Exception {
        // A fresh database on the test server, dropped in finally.
        String name = DbFixture.create();
        try {
            DbFixture.exec(name, TABLES);
            DbHelper db = open(2, name);
            checkReads();
            // Once its connection is closed, getDatabase hands out a new helper on the same
            // database.
            DbFixture.closeConnection(db);
            DbHelper again = DBManager.getInstance().getDatabase();
            assertNotSame(db, again);
            assertEquals(name, DbFixture.rows(again, "SELECT DATABASE()"));
            DbFixture.drop("shop"); // no shop schema on this server
            // A missing shop schema reads as version 0 rather than failing.
            assertEquals(0, InventoryQueries.getSchemaVersion(again));
        } finally {
            DbFixture.drop(name);
        }
    }

    private static String goods(List<GoodsInfo> list) {
        List<String> out = new ArrayList<>();
        for (GoodsInfo g : list) {
            // In these reads, alias holds the code, barcode the sku id, unit the spec id, price
            // the division's stock and remark the sku_stock id.
            out.add(g.getGoodsId() + " " + g.getAlias() + " " + g.getBarcode() + " "
                    + g.getUnit() + " " + g.getPrice() + " " + g.getRemark());
        }
        return out.toString();
    }

    private static void checkReads() {
        // Only staff with stat 0, not deleted and in the given shop are found. Name, spec and unit
        // carry the id, name and staff number.
        SpecInfo staff = InventoryQueries.findStaff("1001", 1);
        assertEquals("s1 张三 1001", staff.getName() + " " + staff.getSpec() + " " + staff.getUnit());
        assertNull(InventoryQueries.findStaff("1002", 1)); // inactive
        assertNull(InventoryQueries.findStaff("1003", 1)); // deleted
        assertNull(InventoryQueries.findStaff("1001", 2));

        List<String> divisions = new ArrayList<>();
        for (ParamInfo p : InventoryQueries.listDivisions(1)) {
            divisions.add(p.getName() + "/" + p.getCode());
        }
        // Deleted d4 and shop 2's d5 are left out, and d2 comes before d1 by sequences (1 before
        // 2). The first entry has an empty name and a null code.
        assertEquals("[/null, d2/CK, d1/QT]", divisions.toString());

        assertEquals("[g1 6901234512345 k1 p1 24.0 ss1]", goods(InventoryQueries.searchGoods(1, "KL", "d1")));
        // '8801' matches code c2 whole, while '801' finds nothing even though c2 ends with it.
        assertEquals("[g3 8801 k3 p3 5.5 ss3]", goods(InventoryQueries.searchGoodsByCode(1, "8801", "d1")));
        assertEquals("[]", goods(InventoryQueries.searchGoodsByCode(1, "801", "d1")));
        // '12345' finds g1 by the end of its code, and deleted c3 is not listed. The stock is
        // d2's, 7 from ss2.
        assertEquals("[g1 6901234512345 k1 p1 7.0 ss2]", goods(InventoryQueries.searchGoodsByCode(1, "12345", "d2")));
        // Without a live stock row in d2 (ss4 is deleted), the goods is still listed, with stock
        // 0.0 and no sku_stock id.
        assertEquals("[g3 8801 k3 p3 0.0 null]", goods(InventoryQueries.searchGoodsByExactCode(1, "8801", "d2")));
    }

    @Test
    public void rawQueryReportsNullClosedAndFailingDatabases() throws Exception {
        RowMatcher none = c -> false;
        DbHelper my = DbFixture.open("");
        // Error codes are 1 for a null database, 2 for a closed one and 3 for a failing statement.
        assertEquals(1, code(DBTool.rawQuery(null, "SELECT 1", null, none)));
        assertEquals(3, code(DBTool.rawQuery(my, "SELECT nope", null, none)));
        assertTrue(DBTool.rawQuery(my, "SELECT 1", null, none).isSuccess());
        DbFixture.closeConnection(my);
        assertEquals(2, code(DBTool.rawQuery(my, "SELECT 1", null, none)));
    }

    private static int code(DBResult result) {
        assertFalse(result.isSuccess());
        return ReflectionHelpers.getField(result, "errorCode");
    }

    @Test
    public void applyBatchWritesAllOrNothing() {
        // An in-memory SQLite database.
        DbHelper db = new SqliteDatabase(SQLiteDatabase.create(null));
        db.execSql("CREATE TABLE sku_stock (id TEXT PRIMARY KEY, stock INTEGER, remark TEXT)");
        assertTrue(DBTool.applyBatch(db, Arrays.asList(
                op(OperationType.INSERT).set("id", "a").set("stock", 1).set("remark", "r").build(),
                op(OperationType.INSERT).set("id", "b").set("stock", 2).build(),
                op(OperationType.UPDATE).set("stock", 5).set("remark", null).where("a").build(),
                op(OperationType.REPLACE).set("id", "b").set("stock", 6).build())));
        // The UPDATE with a null value writes NULL to a's remark. The REPLACE rewrites b as a
        // whole row.
        assertEquals("a:5:null,b:6:null", DbFixture.rows(db, "SELECT * FROM sku_stock ORDER BY id"));

        // An UPDATE that matches no row fails the batch and undoes the INSERT of c before it.
        assertFalse(DBTool.applyBatch(db, Arrays.asList(
                op(OperationType.INSERT).set("id", "c").set("stock", 3).build(),
                op(OperationType.UPDATE).set("stock", 9).where("zz").build())));
        assertEquals("a:5:null,b:6:null", DbFixture.rows(db, "SELECT * FROM sku_stock ORDER BY id"));
        assertFalse(DBTool.applyBatch(db, Arrays.asList(
                op(OperationType.INSERT).set("id", "c").set("stock", 3).build(),
                op(OperationType.INSERT).build()))); // no values to fill
        // As above, no row of the failed batch stays.
        assertEquals("a:5:null,b:6:null", DbFixture.rows(db, "SELECT * FROM sku_stock ORDER BY id"));
    }

    private static DBOperation.Builder op(OperationType type) {
        return new DBOperation.Builder(type).table("sku_stock");
    }
}
