/*
 * Single SQLite helper for main.db at schema version 1, which creates the binding_facility,
 * like_schema and inventory_record tables. initialize must run once with a Context before
 * getInstance is called, because getInstance returns null until then. initialize opens the
 * writable database right away, so onCreate runs at startup rather than on the first query.
 */
package cn.dradeno.like3phone.inventory.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InventoryDbHelper extends SQLiteOpenHelper {
    public static final String TBL_SHOP_DEVICE = "binding_facility";
    public static final String TBL_LIKE_SCHEMA = "like_schema";
    public static final String TBL_INVENTORY_RECORD = "inventory_record";

    /**
     * Holds the helper built by the first initialize call. Later calls keep this instance and
     * ignore their Context.
     */
    private static InventoryDbHelper instance = null;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new InventoryDbHelper(context);
            // Opening the database here runs onCreate on a fresh install, so all three tables
            // exist before any caller uses the helper.
            instance.getWritableDatabase();
        }
    }

    public static InventoryDbHelper getInstance() {
        return instance;
    }

    public InventoryDbHelper(Context context) {
        // Raising the version number here makes SQLiteOpenHelper call onUpgrade on existing
        // installs instead of onCreate.
        super(context, "main.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each builder uses CREATE TABLE IF NOT EXISTS, so running it against an existing database
        // leaves the existing tables and rows alone.
        createBindingTable(sqLiteDatabase);
        createLikeSchemaTable(sqLiteDatabase);
        createInventoryRecordTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @SuppressWarnings("StringBufferReplaceableByString")
    private void createBindingTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TBL_SHOP_DEVICE).append(" ( ");
        sb.append("shop_id INTEGER").append(", ");
        sb.append("shop_name TEXT").append(", ");
        sb.append("c_id TEXT").append(", ");
        sb.append("ip_add TEXT");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    private void createLikeSchemaTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TBL_LIKE_SCHEMA).append(" ( ");
        sb.append("id").append(" INTEGER").append(", ");
        // ddl sql
        sb.append("sql").append(" TEXT").append(", ");
        // table name
        sb.append("tbl").append(" TEXT").append(", ");
        // add time
        sb.append("created").append(" REAL").append(", ");
        // id is the primary key, so inserting a second row with the same id fails.
        sb.append("PRIMARY KEY ( id ) ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    private void createInventoryRecordTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TBL_INVENTORY_RECORD).append(" ( ");
        // Each column fragment ends in a comma, so the closing PRIMARY KEY ( id ) clause can
        // follow the last column directly.
        sb.append("id").append(" INTEGER ").append(", ");
        // 商品编码
        sb.append("goods_id").append(" TEXT").append(", ");
        // 商品名称
        sb.append("goods_name").append(" TEXT").append(", ");
        // 条码id
        sb.append("code_id").append(" TEXT").append(", ");
        // 条码
        sb.append("code").append(" TEXT").append(", ");
        // 规格ID
        sb.append("spec_id").append(" TEXT").append(", ");
        // 规格名称
        sb.append("spec_name").append(" TEXT").append(", ");
        // skuId
        sb.append("sku_id").append(" TEXT").append(", ");
        // 当前库存
        sb.append("cur_stock").append(" REAL").append(", ");
        // 本次盘点库存
        sb.append("real_stock").append(" REAL").append(",");
        //skuStockId
        sb.append("sku_stock_id").append(" TEXT").append(",");
        // 添加时间
        sb.append("created").append(" REAL").append(", ");
        // primary key
        sb.append("PRIMARY KEY ( id )");
        // finish
        sb.append(" );");

        db.execSQL(sb.toString());
    }
}
