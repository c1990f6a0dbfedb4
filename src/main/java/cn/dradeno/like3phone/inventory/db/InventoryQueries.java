/*
 * Static query helpers for a stocktaking screen: they read goods, stock, staff and warehouse data
 * from the product database returned by DBManager, and keep count records in the inventory_record
 * table of the database opened through InventoryDbHelper. A typical flow runs a search, which
 * builds GoodsInfo beans and then calls loadSkuStock to put each SKU's sku_stock row id into
 * remark and its stock into price. saveInventoryRecord then stores such a bean keyed by goods_id,
 * and loadInventoryRecords reads the records back, refreshing stock through loadStock and
 * updateCurStock and prices through loadSkuPrices. GoodsInfo fields are reused across these
 * methods: barcode holds sku_id, unit holds spec_id, alias holds the code and quantity holds the
 * shop id. Schema checks, binding lookup, table dropping and sync-table listing work on a database
 * passed in by the caller.
 */
package cn.dradeno.like3phone.inventory.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.dradeno.database.api.DbHelper;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.bean.IndexRange;
import cn.dradeno.like3phone.inventory.bean.InventoryItem;
import cn.dradeno.like3phone.inventory.bean.ParamInfo;
import cn.dradeno.like3phone.inventory.bean.SpecInfo;
import cn.dradeno.like3phone.inventory.bean.NameCodePair;
import cn.dradeno.like3phone.inventory.utils.SqlUtils;
import cn.dradeno.messaging.sync.SyncTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InventoryQueries {
    /**
     * Version 1 reads the largest id in like_schema; version 2 first checks that a schema named
     * shop exists and only then reads the largest id in shop.like_myschema; any other version
     * returns 0 without querying.
     */
    public static int getSchemaVersion(DbHelper database) {//判断数据库是否已创建，返回id==0,未创建，否则返回like_myschema已同步的表的id号
        Cursor cursor = null;
        int schemaId = 0;
        // A failed query here is caught, so schemaId keeps whatever was read before the failure,
        // which is 0 unless the read already ran.
        if (database.getVersion() == 1) {
            try {
                cursor = database.rawQuery("SELECT MAX(id) FROM like_schema;", null);
                if (cursor.moveToFirst()) {
                    schemaId = cursor.getInt(0);
                }
            } catch (SQLException e) {
                //查询失败时返回已读取的值
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (database.getVersion() == 2) {
            String schemaSql= "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME=?;";
            // Starts as false, so when the lookup returns no row the MAX(id) query is skipped and 0
            // is returned.
            boolean shopSchemaExists=false;
            // This lookup is outside any try, so an SQLException from it reaches the caller,
            // unlike in the version 1 branch.
            cursor=database.rawQuery(schemaSql,new String[] { "shop" });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    shopSchemaExists="shop".equals(cursor.getString(0));
                }
                cursor.close();
            }

            // There is no catch here, so a failure of the MAX query propagates after the cursor is
            // closed.
            try{
                if(shopSchemaExists) {
                    cursor = database.rawQuery("SELECT MAX(`id`) FROM `shop`.`like_myschema`;", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            schemaId = cursor.getInt(0);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return schemaId;
    }

    /**
     * Only the first row of binding_facility is read; an empty table gives an empty map, so
     * callers must check for the shopId, shopName and ip keys before using them.
     */
    public static Map<String, Object> queryShopBinding(SQLiteDatabase database) {//查询binding_facility表数据，返回map集合
        Map<String, Object> results = new HashMap();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select shop_id, shop_name, ip_add from binding_facility;", null);
            if (cursor.moveToFirst()) {
                results.put("shopId", cursor.getInt(0));
                results.put("shopName", cursor.getString(1));
                results.put("ip", cursor.getString(2));
                // The cursor is closed right after this, so moving to the next row has no effect
                // on the result.
                cursor.moveToNext();
            }
            return results;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static void dropAllTables(SQLiteDatabase database) {//清除like_schema，binding_facility,inventory_record表数据，并删除其余数据表
        List<NameCodePair> typeNames = new ArrayList<NameCodePair>();
        // The table list is queried before the three kept tables are emptied; the rows are read
        // out afterwards and the cursor is closed before any DROP runs.
        Cursor cursor = database.rawQuery("select type, name from sqlite_master where type = 'table';", null);
        // The binding, record and schema tables are emptied but kept, so their structure survives
        // for the next sync while their contents are cleared.
        database.execSQL("DELETE FROM binding_facility;");
        database.execSQL("DELETE FROM inventory_record;");
        database.execSQL("DELETE FROM like_schema;");
        while (cursor.moveToNext()) {
            NameCodePair typeName = new NameCodePair();
            typeName.setCode(cursor.getString(0));
            typeName.setName(cursor.getString(1));
            typeNames.add(typeName);
        }
        cursor.close();
        for (NameCodePair typeName : typeNames) {
            // android_metadata is the table Android keeps for the database locale and must not be
            // dropped.
            if (typeName.getName().equals("android_metadata"))
                continue;
            if (typeName.getName().equals("binding_facility") || typeName.getName().equals("like_schema") || typeName.getName().equals("inventory_record"))
                continue;
            if (typeName.getCode().equals("table")) {
                // Table names come straight from sqlite_master and are concatenated into the
                // statement.
                database.execSQL("DROP TABLE " + typeName.getName() + ";");
            } else if (typeName.getCode().equals("view")) {
                database.execSQL("DROP VIEW " + typeName.getName() + ";");
            }
        }
        // IF EXISTS keeps this from failing when the view is already gone.
        database.execSQL("DROP VIEW IF EXISTS v_product;");
    }

    public static List<SyncTable> querySyncTables(DbHelper database) {//查询client_sync_tables表和table_sync_master_time表关联数据，返回一个SyncTable列表
        List<SyncTable> results;
        // For version 2 an empty list is returned; Collections.emptyList cannot be added to by
        // callers.
        if (database.getVersion() == 2) {
            results = Collections.emptyList();
        } else {
            results = new ArrayList<SyncTable>();
            // The LEFT JOIN keeps every row of client_sync_tables even when table_sync_master_time
            // has no synced entry for it, and the list follows the sequence column.
            String sql = "SELECT client_sync_tables.table_name,table_sync_master_time.synced FROM client_sync_tables LEFT JOIN table_sync_master_time USING(table_name) ORDER BY client_sync_tables.sequence;";
            Cursor cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SyncTable syncTable = new SyncTable();
                syncTable.setName(cursor.getString(0));
                syncTable.setVersion(cursor.getInt(1));
                results.add(syncTable);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Matches the keyword anywhere in the pinyin code: a keyword "ZS" becomes the pattern %ZS%.
     * Results are limited to goods types 10, 11 and 12 and to 20 rows. Stock for the chosen
     * division is then filled in by loadSkuStock.
     */
    public static List<GoodsInfo> searchGoods(final int shopId, String keyword, final String divisionId) {//按拼音码查询商品，返回GoodsInfo类的商品列表
        List<GoodsInfo> goodsList = new ArrayList<>();
        StringBuffer sql = new StringBuffer(1024);
        // The subquery picks one non-deleted code per spec, so each v_product row appears once
        // even when its spec has several codes. A spec with no code gives null here and leaves
        // alias unset.
        sql.append("SELECT (SELECT code FROM code WHERE code.spec_id = v_product.spec_id AND deleted = 0 limit 1) AS code, goods_name, spec_name, sku_id, spec_id, goods_id, goods_shop, sku_price FROM v_product ");
        sql.append("WHERE sku_shop = ? ");
        sql.append("AND UPPER(goods_pinyin_code) LIKE ? AND goods_type IN ( 10, 11, 12 ) LIMIT 20;");
        CursorRowParser<GoodsInfo> parser = new CursorRowParser<GoodsInfo>() {
            @Override
            public GoodsInfo parseRow(Cursor cursor) {
                GoodsInfo goodsInfo = new GoodsInfo();
                String alias = cursor.getString(0);
                if (!TextUtils.isEmpty(alias)) {
                    goodsInfo.setAlias(alias);
                }
                goodsInfo.setGoodsName(cursor.getString(1));
                goodsInfo.setSpec(cursor.getString(2));
                goodsInfo.setBarcode(cursor.getString(3));
                goodsInfo.setUnit(cursor.getString(4));
                goodsInfo.setGoodsId(cursor.getString(5));
                // The parser collects beans in its own items list and returns null, so results are
                // read from getItems after the query rather than from the returned value.
                goodsInfo.setQuantity(shopId);//shopId保存在BEAN的quantity
                items.add(goodsInfo);
                return null;
            }
        };
        // Columns 6 and 7 (goods_shop, sku_price) are selected but not read by the parser.
        DBResult result = DBTool.rawQueryOrThrow(
                DBManager.getInstance().getDatabase(),
                sql.toString(),
                new String[]{String.valueOf(shopId), "%" + keyword + "%"},
                parser);
        if (result.isSuccess() && parser.getItems().size() > 0) {
            goodsList.addAll(parser.getItems());
        }
        loadSkuStock(divisionId, goodsList);
        return goodsList;
    }

    /**
     * Keywords shorter than 5 characters must equal a code; longer ones match codes that end with
     * them. For example "1234" only finds the code 1234, while "12345" becomes %12345 and also
     * finds 9912345. Unlike searchGoods, one row is returned per matching code, so a spec with
     * several codes can appear more than once.
     */
    public static List<GoodsInfo> searchGoodsByCode(int shopId, String keyword, final String divisionId) {//根据码查询商品
        List<GoodsInfo> goodsList = new ArrayList<>();
        String sql;
        // A null keyword throws here, before any query runs.
        if(keyword.length() < 5) {
            sql = "SELECT c.code, v.goods_name, v.spec_name, v.sku_id, v.spec_id, v.goods_id, v.goods_shop, v.sku_price FROM code AS c " +
                    "JOIN v_product AS v " +
                    "ON c.spec_id = v.spec_id " +
                    "WHERE v.sku_shop = ? " +
                    "AND c.deleted = 0 " +
                    "AND c.code = ? " +
                    "AND v.goods_type IN ( 10, 11, 12 ) " +
                    "LIMIT 20;";
        }
        else {
            sql = "SELECT c.code, v.goods_name, v.spec_name, v.sku_id, v.spec_id, v.goods_id, v.goods_shop, v.sku_price FROM code AS c " +
                    "JOIN v_product AS v " +
                    "ON c.spec_id = v.spec_id " +
                    "WHERE v.sku_shop = ? " +
                    "AND c.deleted = 0 " +
                    "AND c.code LIKE ? " +
                    "AND v.goods_type IN ( 10, 11, 12 ) " +
                    "LIMIT 20;";
            // Only a leading wildcard is added, so this is a suffix match, not a substring match.
            keyword = "%" + keyword;
        }
        CursorRowParser<GoodsInfo> parser = new CursorRowParser<GoodsInfo>() {
            @Override
            public GoodsInfo parseRow(Cursor cursor) {
                GoodsInfo goodsInfo = new GoodsInfo();
                String alias = cursor.getString(0);
                if (!TextUtils.isEmpty(alias)) {
                    goodsInfo.setAlias(alias);
                }
                goodsInfo.setGoodsName(cursor.getString(1));
                goodsInfo.setSpec(cursor.getString(2));
                goodsInfo.setBarcode(cursor.getString(3));
                goodsInfo.setUnit(cursor.getString(4));
                goodsInfo.setGoodsId(cursor.getString(5));
                goodsInfo.setQuantity(shopId);//shopId保存在BEAN的quantity
                items.add(goodsInfo);
                return null;
            }
        };
        DBResult result = DBTool.rawQueryOrThrow(
                DBManager.getInstance().getDatabase(),
                sql,
                new String[]{String.valueOf(shopId), keyword},
                parser);
        if (result.isSuccess() && parser.getItems() != null) {
            goodsList.addAll(parser.getItems());
        }
        loadSkuStock(divisionId, goodsList);
        return goodsList;
    }

    /**
     * Same join and bean mapping as searchGoodsByCode, but the code must always match exactly,
     * whatever its length; at most 20 rows.
     */
    public static List<GoodsInfo> searchGoodsByExactCode(int shopId, String code, final String divisionId) {//根据确切的码查询商品
        List<GoodsInfo> goodsList = new ArrayList<>();
        StringBuffer sql = new StringBuffer(1024);
        sql.append("SELECT c.code, v.goods_name, v.spec_name, v.sku_id, v.spec_id, v.goods_id, v.goods_shop FROM code AS c ")
                .append("JOIN v_product AS v ")
                .append("ON c.spec_id = v.spec_id ")
                .append("WHERE v.sku_shop = ? ")
                .append("AND c.deleted = 0 ")
                .append("AND c.code = ? ")
                .append("AND v.goods_type IN ( 10, 11, 12 ) ")
                .append("LIMIT 20;");
        CursorRowParser<GoodsInfo> parser = new CursorRowParser<GoodsInfo>() {
            @Override
            public GoodsInfo parseRow(Cursor cursor) {
                GoodsInfo goodsInfo = new GoodsInfo();
                String alias = cursor.getString(0);
                if (!TextUtils.isEmpty(alias)) {
                    goodsInfo.setAlias(alias);
                }
                goodsInfo.setGoodsName(cursor.getString(1));
                goodsInfo.setSpec(cursor.getString(2));
                goodsInfo.setBarcode(cursor.getString(3));
                goodsInfo.setUnit(cursor.getString(4));
                goodsInfo.setGoodsId(cursor.getString(5));
                goodsInfo.setQuantity(shopId);//shopId保存在BEAN的quantity
                items.add(goodsInfo);
                return null;
            }
        };
        DBResult result = DBTool.rawQueryOrThrow(
                DBManager.getInstance().getDatabase(),
                sql.toString(),
                new String[]{String.valueOf(shopId), code},
                parser);
        if (result.isSuccess() && parser.getItems() != null) {
            goodsList.addAll(parser.getItems());
        }
        loadSkuStock(divisionId, goodsList);
        return goodsList;
    }

    /**
     * The sku ids (barcodes) of all goods are joined by SqlUtils into the IN list, and each
     * sku_stock row found for the division writes its id into remark and its stock into price.
     * Goods with no matching row keep their previous remark and price. If the joined list is
     * empty, for example when the goods list is empty, no query runs.
     */
    public static void loadSkuStock(final String divisionId, final List<GoodsInfo> goods) {//加载Sku库存
        List<String> skuIds = new ArrayList<>();
        for (GoodsInfo good : goods) {
            skuIds.add(good.getBarcode());
        }
        String skuList = SqlUtils.joinToQuotedList(skuIds);
        if (!TextUtils.isEmpty(skuList)) {
            String sql = "SELECT id,sku_id,stock FROM sku_stock WHERE sku_id IN (" + skuList + " ) AND division_id=? AND deleted = 0;";
            CursorRowParser<String> parser = new CursorRowParser<String>() {
                @Override
                public String parseRow(Cursor cursor) {
                    String id = cursor.getString(0);
                    String skuId = cursor.getString(1);
                    double stock = cursor.getDouble(2);
                    for (GoodsInfo good : goods) {
                        if (good.getBarcode().equals(skuId)) {
                            // Every goods entry with this sku_id is updated, as several codes of
                            // one spec give several entries.
                            good.setRemark(id);
                            good.setPrice(stock);
                        }
                    }
                    return null;
                }
            };
            // String.valueOf on a null divisionId binds the text "null" rather than an SQL NULL.
            DBTool.rawQueryOrThrow(DBManager.getInstance().getDatabase(), sql, new String[]{String.valueOf(divisionId)}, parser);
        }
    }

    /**
     * Looks up an active (stat 0), non-deleted staff member by number within a shop. The bean
     * takes the staff id into name, division_id into code, name into spec and staff_num into unit.
     * Returns null when no row matches or the query does not succeed; if several rows match, the
     * last one read is kept.
     */
    public static SpecInfo findStaff(final String staffNum, final int shopId) {//查找员工信息
        String sql = "select id, division_id, name, staff_num from staff where staff_num = ? and shop_id = ? and stat = 0 and deleted = 0;";
        CursorRowParser<SpecInfo> parser = new CursorRowParser<SpecInfo>() {

            @Override
            public SpecInfo parseRow(Cursor cursor) {
                value = new SpecInfo();
                value.setName(cursor.getString(0));
                value.setCode(cursor.getString(1));
                value.setSpec(cursor.getString(2));
                value.setUnit(cursor.getString(3));
                return value;
            }
        };
        DBResult result = DBTool.rawQueryOrThrow(DBManager.getInstance().getDatabase(), sql, new String[]{staffNum, String.valueOf(shopId)}, parser);
        return result.isSuccess() && parser.getValue() != null ? parser.getValue() : null;
    }

    /**
     * Loads every goods row of types 10, 11 and 12 for the shop, with no row limit, then fills
     * stock for the division through loadSkuStock.
     */
    public static List<GoodsInfo> listGoodsWithPrice(final int shopId, final String divisionId) {//加载商品数据，包括价格和库存
        List<GoodsInfo> goodsList = new ArrayList<>();
        StringBuffer sql = new StringBuffer(1024);
        sql.append("SELECT (SELECT code FROM code WHERE code.spec_id = v_product.spec_id AND deleted = 0 limit 1) AS code, goods_name, spec_name, sku_id, spec_id, goods_id, goods_shop, sku_price, sku_cost FROM v_product ");
        sql.append("WHERE sku_shop = ? ");
        sql.append("AND goods_type IN ( 10, 11, 12 );");
        CursorRowParser<GoodsInfo> parser = new CursorRowParser<GoodsInfo>() {
            @Override
            public GoodsInfo parseRow(Cursor cursor) {
                GoodsInfo goodsInfo = new GoodsInfo();
                String alias = cursor.getString(0);
                if (!TextUtils.isEmpty(alias)) {
                    goodsInfo.setAlias(alias);
                }
                goodsInfo.setGoodsName(cursor.getString(1));
                goodsInfo.setSpec(cursor.getString(2));
                goodsInfo.setBarcode(cursor.getString(3));
                goodsInfo.setUnit(cursor.getString(4));
                goodsInfo.setGoodsId(cursor.getString(5));
                goodsInfo.setQuantity(shopId);//shopId保存在BEAN的quantity
                // Column 7 is sku_price and goes into costPrice, and column 8 is sku_cost and goes
                // into salePrice.
                goodsInfo.setCostPrice(cursor.getDouble(7));
                goodsInfo.setSalePrice(cursor.getDouble(8));
                items.add(goodsInfo);
                return null;
            }
        };
        DBResult result = DBTool.rawQueryOrThrow(
                DBManager.getInstance().getDatabase(),
                sql.toString(),
                new String[]{String.valueOf(shopId)},
                parser);
        if (result.isSuccess() && parser.getItems() != null) {
            goodsList.addAll(parser.getItems());
        }
        loadSkuStock(divisionId, goodsList);
        return goodsList;
    }

    /**
     * Lists non-deleted divisions of types 2 and 3 for the shop in sequences order. On success an
     * entry whose value is "默认仓库" is put at index 0 ahead of them; it has no label set. On failure
     * the list is empty, without that entry.
     */
    public static List<ParamInfo> listDivisions(int shopId) {//加载仓库数据
        List<ParamInfo> options = new ArrayList<>();
        StringBuffer sql = new StringBuffer(1024);
        sql.append("SELECT id,name,alias,division_type,sequences FROM division WHERE ")
                .append("division_type in(2, 3) AND shop_id=? AND deleted=0 ORDER BY sequences");
        CursorRowParser<ParamInfo> parser = new CursorRowParser<ParamInfo>() {
            @Override
            public ParamInfo parseRow(Cursor cursor) {
                ParamInfo paramInfo = new ParamInfo();
                // Label holds the division id, value its name, code its alias, count its
                // division_type and total its sequences.
                paramInfo.setLabel(cursor.getString(0));
                paramInfo.setValue(cursor.getString(1));
                paramInfo.setCode(cursor.getString(2));
                paramInfo.setCount(cursor.getInt(3));
                paramInfo.setTotal(cursor.getInt(4));
                items.add(paramInfo);
                return null;
            }
        };
        DBResult result = DBTool.rawQueryOrThrow(DBManager.getInstance().getDatabase(), sql.toString(), new String[]{String.valueOf(shopId)}, parser);
        if (result.isSuccess() && parser.getItems() != null) {
            options.addAll(parser.getItems());
            ParamInfo paramInfo = new ParamInfo();
            paramInfo.setValue("默认仓库");
            options.add(0, paramInfo);
        }
        return options;
    }

    /**
     * Upserts one stocktaking record keyed by goods_id. The returned IndexRange encodes the
     * outcome: startIndex 0 for insert and 1 for update, endIndex 0 for success and 1 for failure.
     * For example, a new goods that inserts with row id 7 gives start 0 and end 0, and an update
     * that touches no row gives start 1 and end 1.
     */
    public static IndexRange saveInventoryRecord(GoodsInfo goodsInfo) {//保存商品盘点信息，已存在则更新
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        String tableName = "inventory_record";
        long result = 0;
        IndexRange indexRange = new IndexRange();
        try {
            // This existence check uses a separate query and is not in the same transaction as the
            // write that follows.
            if (hasGoodsRecord(goodsInfo.getGoodsId())) {
                indexRange.startIndex = 1;
                ContentValues cv = new ContentValues();
                cv.put("goods_id", goodsInfo.getGoodsId());
                cv.put("goods_name", goodsInfo.getGoodsName());
                cv.put("code_id", goodsInfo.getCode());
                cv.put("code", goodsInfo.getAlias());
                cv.put("spec_id", goodsInfo.getUnit());
                cv.put("spec_name", goodsInfo.getSpec());
                cv.put("sku_id", goodsInfo.getBarcode());
                cv.put("sku_stock_id", goodsInfo.getRemark());
                // cur_stock takes price, which loadSkuStock filled with the sku_stock quantity,
                // and real_stock takes the counted stock.
                cv.put("cur_stock", goodsInfo.getPrice());
                cv.put("real_stock", goodsInfo.getStock());
                // update returns the number of rows changed, so success means at least one record
                // with this goods_id was rewritten.
                result = db.update(tableName, cv, "goods_id = ?", new String[]{goodsInfo.getGoodsId()});
            } else {
                indexRange.startIndex = 0;
                ContentValues cv = new ContentValues();
                cv.put("goods_id", goodsInfo.getGoodsId());
                cv.put("goods_name", goodsInfo.getGoodsName());
                cv.put("code_id", goodsInfo.getCode());
                cv.put("code", goodsInfo.getAlias());
                cv.put("spec_id", goodsInfo.getUnit());
                cv.put("spec_name", goodsInfo.getSpec());
                cv.put("sku_id", goodsInfo.getBarcode());
                cv.put("sku_stock_id", goodsInfo.getRemark());
                cv.put("cur_stock", goodsInfo.getPrice());
                cv.put("real_stock", goodsInfo.getStock());
                // insertOrThrow returns the new row id and throws on failure, which the catch
                // below turns into endIndex 1.
                result = db.insertOrThrow(tableName, null, cv);
            }
        } catch (SQLException e) {
            // After an exception, result is still 0, so the check below also yields 1.
            indexRange.endIndex = 1;
        }
        if (result > 0) {
            indexRange.endIndex = 0;
        } else {
            indexRange.endIndex = 1;
        }
        return indexRange;
    }

    /**
     * startIndex 2 marks a delete. endIndex is 0 when at least one record with the goods_id was
     * removed and 1 when none matched or the delete threw.
     */
    public static IndexRange deleteInventoryRecord(String goodsId) {//删除作业记录
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        String tableName = "inventory_record";
        long deleted = 0;
        IndexRange indexRange = new IndexRange();
        try {
            indexRange.startIndex = 2;
            deleted = db.delete(tableName, "goods_id = ?", new String[]{goodsId});
        } catch (Exception e) {
            indexRange.endIndex = 1;
        }
        if (deleted > 0) {
            indexRange.endIndex = 0;
        } else {
            indexRange.endIndex = 1;
        }
        return indexRange;
    }

    /**
     * Runs a full row query and uses the cursor's row count, so any number of matching records,
     * one or several, gives true.
     */
    public static boolean hasGoodsRecord(String goodsId) {//按商品ID判断是否已经添加盘点信息
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        String sql = "SELECT goods_id FROM inventory_record WHERE goods_id = ?";
        Cursor cursor = null;
        cursor = db.rawQuery(sql, new String[]{goodsId});
        boolean hasRecord = true;
        if (cursor == null || cursor.getCount() <= 0) {
            hasRecord = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        return hasRecord;
    }

    /**
     * True when inventory_record holds at least one row; all goods_id values are fetched only to
     * count them.
     */
    public static boolean hasAnyInventoryRecord() {//判断有没有盘点信息
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        String sql = "SELECT goods_id FROM inventory_record";
        Cursor cursor = db.rawQuery(sql, null);
        boolean hasRecord = true;
        if (cursor == null || cursor.getCount() <= 0) {
            hasRecord = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        return hasRecord;
    }

    /**
     * Rebuilds a bean for each record. Each record's cur_stock is checked against sku_stock
     * through loadStock, which may also rewrite the stored value, and then sale and cost prices
     * are added by SKU. The map is keyed by sku_id, so if two records share a sku_id only the last
     * one read gets prices from loadSkuPrices, although both stay in the returned list.
     */
    public static List<GoodsInfo> loadInventoryRecords() {//加载盘点记录
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        final List<GoodsInfo> goodsList = new ArrayList<>();
        final Map<String, GoodsInfo> goodsMap = new HashMap<>();
        String sql = "SELECT goods_id, goods_name, code_id, code, spec_id, spec_name, sku_id, cur_stock, real_stock, sku_stock_id FROM inventory_record";
        GoodsInfo goodsInfo;
        Cursor cursor = null;
        cursor = db.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            String goodsId = cursor.getString(0);
            String goodsName = cursor.getString(1);
            String codeId = cursor.getString(2);
            String code = cursor.getString(3);
            String specId = cursor.getString(4);
            String specName = cursor.getString(5);
            String skuId = cursor.getString(6);
            String skuStockId = cursor.getString(9);
            double curStock = cursor.getDouble(7);
            double realStock = cursor.getDouble(8);
            // This runs one sku_stock query per record while the record cursor is still open.
            curStock = loadStock(curStock, skuStockId);

            goodsInfo = new GoodsInfo();
            goodsInfo.setGoodsId(goodsId);
            goodsInfo.setGoodsName(goodsName);
            goodsInfo.setCode(codeId);
            goodsInfo.setAlias(code);
            goodsInfo.setUnit(specId);
            goodsInfo.setSpec(specName);
            goodsInfo.setBarcode(skuId);
            goodsInfo.setRemark(skuStockId);
            goodsInfo.setPrice(curStock);
            goodsInfo.setStock(realStock);
            goodsList.add(goodsInfo);
            goodsMap.put(skuId, goodsInfo);
        }
        if (cursor != null) {
            cursor.close();
        }
        loadSkuPrices(goodsMap);
        return goodsList;
    }

    /**
     * Builds a quoted IN list by hand, doubling any single quote, so ids a and b'c become
     * 'a','b''c'. An empty map leaves just '' in the list, which matches only an empty id. A null
     * barcode becomes the text null through String.valueOf. The returned success flag is ignored
     * by loadInventoryRecords.
     */
    private static boolean loadSkuPrices(final Map<String, GoodsInfo> goodsMap) {//加载sku价格
        StringBuilder skuIds = new StringBuilder("'");
        Iterator<GoodsInfo> iter = goodsMap.values().iterator();
        while (iter.hasNext()) {
            skuIds.append(String.valueOf(iter.next().getBarcode()).replace("'", "''"));
            if (iter.hasNext()) {
                skuIds.append("','");
            }
        }
        skuIds.append("'");
        String sql = "select id, price ,cost from sku where id in ( " + skuIds + " )";
        CursorRowParser<String> parser = new CursorRowParser<String>() {
            @Override
            public String parseRow(Cursor cursor) {
                String skuId = cursor.getString(0);
                double price = cursor.getDouble(1);
                double cost = cursor.getDouble(2);
                GoodsInfo goodsInfo = goodsMap.get(skuId);
                // The sku price column goes into costPrice and the cost column into salePrice.
                goodsInfo.setCostPrice(price);
                goodsInfo.setSalePrice(cost);
                return null;
            }
        };
        DBResult result = DBTool.rawQuery(DBManager.getInstance().getDatabase(), sql, new String[]{}, parser);
        return result.isSuccess();
    }

    /**
     * Returns the current stock for a record. An empty skuStockId returns stockBefore unchanged.
     * Otherwise the sku_stock row is read; a different stock is written back and returned, for
     * example a stored 5.0 with sku_stock now at 3.0 updates cur_stock to 3.0 and returns 3.0.
     * When the stock is equal, value is not set in this parser.
     */
    private static double loadStock(double stockBefore, String skuStockId) {
        if (!TextUtils.isEmpty(skuStockId)) {
            final double stockBefore_final = stockBefore;
            CursorRowParser<Double> parser = new CursorRowParser<Double>() {
                @Override
                public Double parseRow(Cursor cursor) {
                    double stockAfter = cursor.getDouble(0);
                    if (stockAfter != stockBefore_final) {
                        // On a change, the new value is also written back to the record's cur_stock
                        // before it is returned.
                        updateCurStock(skuStockId, stockAfter);
                        value = stockAfter;
                    }
                    return value;
                }
            };
            // DBTool.rawQuery is used here instead of rawQueryOrThrow, and only a successful
            // result with a non-null value replaces stockBefore.
            DBResult result = DBTool.rawQuery(DBManager.getInstance().getDatabase(), "SELECT stock FROM sku_stock where id = ?", new String[]{skuStockId}, parser);
            if (result.isSuccess() && parser.getValue() != null) {
                stockBefore = parser.getValue();
            }
        }
        return stockBefore;
    }

    /**
     * Sets cur_stock on every inventory record that points at this sku_stock id, so records
     * sharing that id all get the new value.
     */
    private static void updateCurStock(String id, double stockAfter) {//更新具体库存数据
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        String tableName = "inventory_record";
        ContentValues cv = new ContentValues();
        cv.put("cur_stock", stockAfter);
        // The given id is the record's sku_stock row id.
        long updated = db.update(tableName, cv, "sku_stock_id = ?", new String[]{id});
        if (updated > 0) {
        }
    }

    /**
     * Deletes every stocktaking record inside a transaction. Returns true only if at least one row
     * was removed, so an already empty table gives false.
     */
    public static boolean clearInventoryRecords() {
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        String tableName = "inventory_record";
        int deleteRst = db.delete(tableName, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        return deleteRst > 0;
    }

    public static GoodsInfo loadRealStock(GoodsInfo goodsInfo) {
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        String sql = "SELECT real_stock FROM inventory_record where goods_id = ?";
        // Only the first matching record is used; the same bean is changed and returned, and it
        // keeps its previous stock when no record exists.
        Cursor cursor = db.rawQuery(sql, new String[]{goodsInfo.getGoodsId()});
        if (cursor.moveToNext()) {
            double realStock = cursor.getDouble(0);
            goodsInfo.setStock(realStock);
        }
        if (cursor != null) {
            cursor.close();
        }
        return goodsInfo;
    }

    /**
     * Uses count(*) rather than fetching rows, so it returns true whenever one or more records
     * exist for the goods_id.
     */
    public static boolean isGoodsRecorded(String goodsId) {//包含商品的记录
        SQLiteDatabase db = InventoryDbHelper.getInstance().getWritableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select count(*) from inventory_record where goods_id = ?", new String[]{goodsId});
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (count <= 0) ? false : true;
    }

    /**
     * 判定组合商品的SKU是否存在负库存.
     */
    public static boolean hasNegativeBomStock() {
        // Any row returned marks the result true, and the query is limited to one row, so at most
        // one row is read.
        CursorRowParser<Boolean> parser = new CursorRowParser<Boolean>() {
            @Override
            public Boolean parseRow(Cursor cursor) {
                value = true;
                return value;
            }
        };
        // Looks for a non-deleted sku_stock row with negative stock among SKUs of goods type 20
        // whose spec appears in a non-deleted bom_formula.
        StringBuffer selectSql = new StringBuffer().append("select id from sku_stock ")
                .append("where sku_id in (select sku_id from v_product ")
                .append("where spec_id in (select spec_id from bom_formula where deleted = 0) and goods_type = 20) ")
                .append("and stock < 0 and deleted = 0 limit 1;");
        DBTool.rawQueryOrThrow(DBManager.getInstance().getDatabase(), selectSql.toString(), null, parser);
        if (parser.getValue() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the parser's own item list, one per non-deleted bom_writeoff_diff row with a
     * positive usage_estimate for goods type 10 in the division. The item takes the row id into
     * code, spec_id into name, usage_estimate into price and division_id into remark.
     */
    public static List<InventoryItem> listWriteoffDiffs(String divisionId) {
        CursorRowParser<InventoryItem> parser = new CursorRowParser<InventoryItem>() {
            @Override
            public InventoryItem parseRow(Cursor cursor) {
                InventoryItem item = new InventoryItem();
                item.setCode(cursor.getString(0));
                item.setName(cursor.getString(1));
                item.setPrice(cursor.getDouble(2));
                item.setRemark(cursor.getString(3));
                items.add(item);
                return value;
            }
        };
        String sql = "select id, spec_id, usage_estimate, division_id from bom_writeoff_diff where goods_type = 10 and division_id = ? and usage_estimate > 0 and deleted = 0";
        DBTool.rawQueryOrThrow(DBManager.getInstance().getDatabase(), sql, new String[]{divisionId}, parser);
        return parser.getItems();
    }
}
