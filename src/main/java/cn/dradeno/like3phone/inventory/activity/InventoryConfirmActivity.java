/*
 * Shows the goods counted in the current inventory session and lets the staff member revise, clear
 * or confirm them, then writes the confirmed counts. Loading starts in loadGoods: saved records
 * are read on a background thread and added to goodsList on the main thread. GoodsLoadTask then
 * reads the write-off differences and, in mode 1, merges the full goods list. Confirming calls the
 * get_inventory_stat API, builds one list of DBOperation rows and passes it to MemberOper in a
 * single call. goodsList, stockChanges and goodsByKey are shared by the main thread, the
 * background runnables and the task.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.net.http.ApiRequest;
import cn.dradeno.net.client.ConnectionManager;
import cn.dradeno.net.http.Downloader;
import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.adapter.GoodsAdapter;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.bean.GoodsRecord;
import cn.dradeno.like3phone.inventory.bean.InventoryItem;
import cn.dradeno.like3phone.inventory.bean.SkuChange;
import cn.dradeno.like3phone.inventory.bean.SkuChangeDetail;
import cn.dradeno.like3phone.inventory.bean.StockResponse;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.RandomUtils;
import cn.dradeno.like3phone.inventory.utils.SpUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.utils.UiTool;
import cn.dradeno.like3phone.inventory.widget.progress.LoadingDialog;
import cn.dradeno.like3phone.inventory.widget.tip.TipDialog;
import cn.dradeno.like3phone.inventory.member.MemberOper;

import com.google.gson.Gson;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Receives back-button, clear and confirm clicks through onClick and goods-row clicks through
 * GoodsAdapter.Listener; edited goods come back through StockUpdateReceiver while the screen is
 * alive.
 */
public class InventoryConfirmActivity extends BaseActivity implements View.OnClickListener, GoodsAdapter.Listener {

    private GoodsAdapter goodsAdapter;
    private GoodsRecord shopInfo;
    /**
     * Read from preferences in initData. A value of 1 merges the full goods list into the screen
     * and picks the all-inventory message; 0 makes the upload a type 2 change, and any other value
     * makes it type 3.
     */
    private int inventoryMode;

    private ListView goodsListView;
    private List<GoodsInfo> goodsList;
    private LoadingDialog loadingDialog;
    private StockUpdateReceiver stockReceiver;

    /**
     * Replaced by GoodsLoadTask and read during upload: each item's code picks a bom_writeoff_diff
     * row to reset, and its name is matched against a goods unit.
     */
    private List<InventoryItem> stockChanges;
    /**
     * Filled only in mode 1. Keys come from getGoodsKey, so goods with the same key collapse to
     * one entry and the last one put wins.
     */
    private Map<String, GoodsInfo> goodsByKey;
    private Comparator<GoodsInfo> goodsComparator;

    /**
     * The lists are built here rather than in onCreate, so the adapter, the background runnables
     * and the task can all refer to the same instances from the start.
     */
    public InventoryConfirmActivity() {
        super();
        goodsList = new ArrayList<GoodsInfo>();
        stockChanges = new ArrayList<InventoryItem>();
        goodsByKey = new HashMap<String, GoodsInfo>();

        // Largest stock difference first, then by name
        goodsComparator = new Comparator<GoodsInfo>() {
            @Override
            public int compare(GoodsInfo lhs, GoodsInfo rhs) {
                return this.compareGoods(lhs, rhs);
            }

            public int compareGoods(GoodsInfo goodsA, GoodsInfo goodsB) {
                // The gap between getStock and getPrice is scaled by 100 before the int cast. For
                // example, stock 10 and price 7 score 300, while stock 5 and price 5 score 0; B
                // minus A is then -300, so the first goods sorts ahead.
                double scoreA = Math.abs(goodsA.getStock() - goodsA.getPrice()) * 100.0;
                double scoreB = Math.abs(goodsB.getStock() - goodsB.getPrice()) * 100.0;
                double diff = scoreB - scoreA;
                // The cast truncates. Gaps that differ by less than 0.01 become 0 and fall through
                // to the name comparison.
                int result = (int) diff;
                if (result == 0) {
                    // Names are compared with a Chinese-locale Collator, so ties are ordered by
                    // that locale's collation rules rather than by raw character codes.
                    result = Collator.getInstance(Locale.CHINESE)
                            .compare(goodsA.getGoodsName(), goodsB.getGoodsName());
                }

                return result;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_inventory_confirm);
        this.bindViews();
        this.initData();
        // The receiver is registered after initData because onReceive calls goodsAdapter, which
        // must already exist.
        this.registerStockReceiver();
    }

    private void bindViews() {
        FrameLayout backLayout = (FrameLayout) this.findViewById(R.id.fl_back);
        TextView clearView = (TextView) this.findViewById(R.id.tv_clear);
        TextView confirmView = (TextView) this.findViewById(R.id.tv_confirm);
        backLayout.setOnClickListener(this);
        clearView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        this.goodsListView = (ListView) this.findViewById(R.id.lv_goods);
    }

    private void initData() {
        this.shopInfo = AppUtils.getLoginInfo();
        inventoryMode = SpUtils.getInstance( "login_info" ).getInt( "INVENTORY_MODE" );

        // The adapter is given goodsList itself, so later changes to that list appear after
        // notifyDataSetChanged.
        this.goodsAdapter = new GoodsAdapter(this, goodsList ,GoodsAdapter.MODE_NORMAL );
        this.goodsListView.setAdapter( goodsAdapter );
        loadGoods();

    }

    private void registerStockReceiver() {
        this.stockReceiver = new StockUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_GOODS_STOCK");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.stockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.stockReceiver, filter);
        }
    }

    @Override
    public void onGoodsClick(int position) {
        GoodsInfo goods = goodsList.get( position );
        // Only unchecked goods open the editor in single mode. Tapping goods that are already
        // checked does nothing.
        if (!goods.enabled) {
            Intent intent = new Intent(this, SkuEditActivity.class);
            intent.putExtra( "UPDATED_GOODS", goods);
            intent.putExtra( "MODE_SKU_EDIT_ACTIVITY", SkuEditActivity.MODE_SINGLE );
            this.startActivity( intent);
        }
    }

    /**
     * Records are loaded in the background and added to the list on the main thread, where
     * GoodsLoadTask then starts.
     * In mode 1 the task replaces the list and hides the dialog. In any other mode the records are
     * shown as they are, all marked checked, and the dialog is hidden here.
     */
    private void loadGoods() {
        // Whichever branch finishes loading hides this dialog: the main-thread runnable outside
        // mode 1, or GoodsLoadTask in mode 1 or on cancel.
        this.showLoading(this.getString(R.string.msg_loading_inventory_data));
        ThreadUtil.runInBackground(new Runnable() {

            @Override
            public void run() {
                final List<GoodsInfo> records = InventoryQueries.loadInventoryRecords();
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        goodsList.addAll(records);
                        // The task starts only after the records are in goodsList, because in mode
                        // 1 it reads goodsList to mark and merge the checked goods.
                        new GoodsLoadTask().execute();
                        // Outside mode 1 the task returns null and changes no rows, so the records
                        // are checked, sorted and shown here.
                        if (inventoryMode != 1) {
                            markAllChecked();
                            Collections.sort(goodsList, goodsComparator);
                            goodsAdapter.notifyDataSetChanged();
                            hideLoading();
                        }
                    }
                });
            }
        });
    }

    private void showLoading(String title) {
        // One dialog is reused across calls; later calls only change its title.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog( this, title);
        } else {
            loadingDialog.setTitle(title);
        }
        loadingDialog.setCanceledOnTouchOutside( false);
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void markAllChecked() {
        for (GoodsInfo goods : goodsList ){
            goods.enabled = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button takes the same path as the system back key, opening the result
            // screen with the FROM_INENTORY_CONFIRM flag and finishing this one.
            case R.id.fl_back:
                goToResult();
                break;
            case R.id.tv_clear:
                confirmClear();
                break;
            case R.id.tv_confirm:
                confirmInventory();
                break;
        }
    }

    private void goToResult() {
        Intent intent = new Intent(this, InventoryResultActivity.class);
        intent.putExtra( "FROM_INENTORY_CONFIRM", true);
        this.startActivity( intent );
        this.finish();
    }

    private void confirmInventory() {
            final TipDialog tipDialog = new TipDialog.Builder(this)
                    .setTitle(this.getString(R.string.tip))
                    .setNegativeListener(new TipDialog.NegativeListener() {
                        @Override
                        public void onNegativeClick(TipDialog dialog) {
                            dialog.dismiss();
                        }
                    }).setPositiveListener(new TipDialog.PositiveListener() {
                        @Override
                        public void onPositiveClick(TipDialog dialog) {
                            uploadInventory();
                            dialog.dismiss();
                        }
                    }).create();
            // Both paths lead to the same upload; only the message differs by mode.
            if (inventoryMode == 1) {
                tipDialog.setMessage(this.getString(R.string.msg_after_all_inventory));
            } else {
                tipDialog.setMessage(this.getString(R.string.msg_after_single_inventory));
            }
            tipDialog.show();

    }

    private void uploadInventory() {
        // The dialog stays up until the upload ends. It is dismissed on each outcome: stat fetch
        // failed, write succeeded, or write failed.
        final TipDialog tipDialog = (new TipDialog.Builder(this)).setMessage( this.getString(R.string.msg_uploading_inventory_data)).show();
        ThreadUtil.runInBackground(new Runnable() {

            public void run() {
                GoodsRecord shopInfo = AppUtils.getLoginInfo();
                int shopId = shopInfo.shopId;
                String staffId = shopInfo.code;
                String staffName = shopInfo.name;
                String staffNum = shopInfo.spec;
                String divisionId = shopInfo.unit;
                // One random id ties the change header, every detail row and any bom_writeoff_norm
                // rows to this upload.
                String changeId = RandomUtils.randomString();
                final SkuChange skuChange = new SkuChange();
                skuChange.setChangeId(changeId);
                skuChange.setShopId(shopId);
                skuChange.setDivisionId(divisionId);
                skuChange.setStaffId(staffId);
                skuChange.setStaffNum(staffNum);
                skuChange.setStaffName(staffName);
                // Creation time is stored as whole seconds since the epoch, cast to int.
                skuChange.setCreateTime((int) (System.currentTimeMillis() / 1000));
                if(inventoryMode == 0){
                    skuChange.setTypes(2);
                } else {
                    skuChange.setTypes(3);
                }

                List<SkuChangeDetail> changeDetails = new ArrayList<SkuChangeDetail>();
                for (GoodsInfo goods : goodsList) {
                    SkuChangeDetail changeDetail = new SkuChangeDetail();
                    changeDetail.setChangeDetailId(RandomUtils.randomString());
                    changeDetail.setShopId(shopId);
                    changeDetail.setSkuChangeId(skuChange.getChangeId());
                    changeDetail.setSkuId(goods.getBarcode());
                    // The detail stores getPrice as the previous stock and getStock as the current
                    // stock. This is the same pair whose gap the comparator ranks by.
                    changeDetail.setPreStock(goods.getPrice());
                    changeDetail.setCurStock(goods.getStock());
                    changeDetail.setPrice(goods.getCostPrice());
                    changeDetail.setCost(goods.getSalePrice());
                    changeDetails.add(changeDetail);
                }
                // A blocking network call made on this background thread. It fills each detail's
                // busi, loss, change and sales stock before anything is written.
                boolean fetch = fetchInventoryStat( changeDetails );

                // If the stats can't be fetched, no database rows are built or written and the
                // local records are kept.
                if(!fetch){
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            tipDialog.dismiss();
                            UiTool.getInstance().showToast(InventoryConfirmActivity.this.getString(R.string.msg_get_api_params_error));
                        }
                    });
                } else {
                    List<DBOperation> ops = new ArrayList<DBOperation>();
                    // Write-off rows are built only when GoodsLoadTask found differences. Each
                    // difference row first has its usage_estimate reset to 0.
                    if (!stockChanges.isEmpty()) {
                        for (InventoryItem item : stockChanges) {
                            DBOperation resetOp = new DBOperation.Builder(DBOperation.OperationType.UPDATE)
                                    .table("bom_writeoff_diff").where(item.getCode()).set("usage_estimate", 0)
                                    .build();
                            ops.add(resetOp);
                        }
                        for (GoodsInfo goods : goodsList) {
                            double estimate = 0;
                            // Every item is scanned, so the last item whose name equals the goods
                            // unit sets the estimate. With no match the estimate stays 0 and no
                            // norm row is added.
                            for (InventoryItem item : stockChanges) {
                                if (item.getName().equals(goods.getUnit())) {
                                    estimate = item.getPrice();
                                }
                            }
                            // Only positive estimates become bom_writeoff_norm rows, each linked
                            // to this change through sku_change_record_id.
                            if (estimate > 0) {
                                String normId = RandomUtils.randomString();
                                DBOperation insertOp = new DBOperation.Builder(DBOperation.OperationType.INSERT)
                                        .table("bom_writeoff_norm")
                                        .set("id", normId)
                                        .set("shop_id", shopId)
                                        .set("spec_id", goods.getUnit())
                                        .set("write_off_record_id", "")
                                        .set("sku_change_record_id", changeId)
                                        .set("goods_type", 10)
                                        .set("`usage`", estimate).build();
                                ops.add(insertOp);
                            }
                        }
                    }
                    // The change header is added before its detail rows, and both come after the
                    // write-off operations in the list.
                    ops.add(skuChange.createNew());
                    for (SkuChangeDetail changeDetail : changeDetails) {
                        ops.add(changeDetail.createNew());
                    }
                    for (GoodsInfo goods : goodsList) {
                        DBOperation stockUpdate = null;
                        // A non-empty remark is taken as the id of an existing sku_stock row,
                        // which is updated in place. Otherwise a new row is inserted with a random
                        // id for this shop and division.
                        if (!TextUtils.isEmpty(goods.getRemark())) {
                            stockUpdate = new DBOperation.Builder(DBOperation.OperationType.UPDATE)
                                    .table("sku_stock").where(goods.getRemark()).set("stock", goods.getStock())
                                    .build();
                            Log.e("inventory_debug", " update sku_stock, id: " + goods.getRemark() + "| stock:" + goods.getStock());
                        } else {
                            String id = RandomUtils.randomString();
                            stockUpdate = new DBOperation.Builder(DBOperation.OperationType.INSERT)
                                    .table("sku_stock")
                                    .set("id", id)
                                    .set("sku_id", goods.getBarcode())
                                    .set("shop_id", shopId)
                                    .set("division_id", divisionId)
                                    .set("stock", goods.getStock())
                                    .build();
                            Log.e("inventory_debug", " insert sku_stock, id: " + id + "| stock:" + goods.getStock());
                        }
                        ops.add(stockUpdate);


                    }
                    // The whole list goes to MemberOper in one call. Its boolean result alone
                    // decides whether the local records are cleared.
                    boolean success = MemberOper.execDBOpersOnMaster2(DBManager.getInstance().getDatabase(), ops);
                    if (success) {
                        // Local records are cleared only after a successful write, so after a
                        // failure the same session can be confirmed again.
                        InventoryQueries.clearInventoryRecords();
                        ThreadUtil.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                if (tipDialog != null && tipDialog.isShowing()) {
                                    tipDialog.dismiss();
                                }
                                ToastUtils.showToast(InventoryConfirmActivity.this.getString(R.string.msg_inventory_success),
                                        InventoryConfirmActivity.this);
                                finishToStaff();
                            }
                        });
                    } else {
                        ThreadUtil.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                if (tipDialog != null && tipDialog.isShowing()) {
                                    tipDialog.dismiss();
                                }
                                ToastUtils.showToast(InventoryConfirmActivity.this.getString(R.string.msg_inventory_failed),
                                        InventoryConfirmActivity.this);
                            }
                        });
                    }
                    // The result is logged both on success and on failure, but only when the stat
                    // fetch succeeded, since this is inside that branch.
                    LogWriter writer = new LogWriter( "LikePhone.InventoryConfirmActivity.confirm");
                    writer.appendLine("inventory result : " + (success ? "success" : "failed"));
                    writer.appendLine("sku_change : " + new Gson().toJson(skuChange));
                    writer.appendLine("sku_change_detail : " + new Gson().toJson( changeDetails ));
                    writer.flush();
                }
            }
        });
    }

    private boolean fetchInventoryStat( List<SkuChangeDetail> changeDetails ){
        StringBuilder skus = new StringBuilder();
        Map<String, SkuChangeDetail> map = new HashMap<String, SkuChangeDetail>();
        // SKU ids are joined with commas and no trailing comma, so three details give "a,b,c".
        // With duplicate ids the map keeps the last detail, and only that one receives stats.
        for(int i=0;i< changeDetails.size();i++){
            skus.append( changeDetails.get( i ).getSkuId());
            if(i != changeDetails.size()-1){
                skus.append(",");
            }
            map.put( changeDetails.get( i ).getSkuId() , changeDetails.get( i ));
        }

        boolean fetch = false;
        int retryCount = 0;
        ApiRequest request = new ApiRequest.Builder()
                .setUrl(ConnectionManager.getInstance().getHost(), "/goods.get_inventory_stat?")
                .addParam("token", ConnectionManager.getInstance().getToken())
                .addParam("cid", ConnectionManager.getInstance().getCid())
                .addParam("sku_id", skus.toString())
                .build();
        // Up to 3 attempts; a non-zero status from the server stops at once
        while (!fetch && retryCount < 3) {
            try {
                Downloader downloader = new Downloader();
                StockResponse statResponse = downloader.execute(request).parse(new Gson(), StockResponse.class);
                // A null parse result counts as a failed attempt and is retried.
                if (statResponse == null) {
                    retryCount++;
                    this.logInventory(String.format( "retry access api: get_inventory_stat times : %s", retryCount), false, "get_inventory_stat");
                } else if (statResponse.getStatus() == 0) {
                    List<StockResponse.StockDetail> data = statResponse.getDetails();
                    for (int i=0;i<data.size();i++){
                        // If the server returns a SKU that was not sent, map.get gives null. The
                        // setter call then throws, and the catch counts it as a retry.
                        SkuChangeDetail changeDetail = map.get(data.get( i ).getSkuId());
                        changeDetail.setBusiStock(data.get( i ).getBusiStock());
                        changeDetail.setLossStock(data.get( i ).getLossStock());
                        changeDetail.setChangeStock(data.get( i ).getChangeStock());
                        changeDetail.setSalesStock(data.get( i ).getSalesStock());
                    }
                    fetch = true;
                } else {
                    this.logInventory(String.format("result : stat = %s , data = %s", statResponse.getStatus(), statResponse.getDetails())
                            , false, "get_inventory_stat");
                    // A non-zero status is logged and ends the loop with no retry, leaving fetch
                    // false.
                    break;
                }
            } catch (Exception e) {
                retryCount++;
                this.logInventory(e.getMessage(), true, "get_inventory_stat");
            }
        }
        // Reached only when all three attempts failed by null or exception; a status break leaves
        // the count below 3.
        if(retryCount >= 3 ){
            this.logInventory( "retry access api: get_inventory_stat more than 3 times", false, "get_inventory_stat" );
        }
        return fetch;
    }

    private void confirmClear() {


                // The positive button clears the saved session and leaves for the staff screen;
                // the negative one only closes the dialog.
                new TipDialog.Builder(this)
                .setTitle("\u63d0\u793a")
                .setMessage("\u662f\u5426\u6e05\u7a7a\u6b64\u6b21\u76d8\u70b9\uff1f")
                .setNegativeListener(new TipDialog.NegativeListener() {
                    @Override
                    public void onNegativeClick(TipDialog dialog) {
                        dialog.dismiss();
                    }
                }).setPositiveListener(new TipDialog.PositiveListener() {
                    @Override
                    public void onPositiveClick(TipDialog dialog) {
                        clearInventory();
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Records are cleared off the main thread, and navigation waits until clearing has finished.
     */
    private void clearInventory() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                InventoryQueries.clearInventoryRecords();
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        finishToStaff();
                    }
                });
            }
        });
    }

    /**
     * Opens the staff screen and finishes this one; both the clear path and the successful-upload
     * path end here.
     */
    private void finishToStaff(){
        Intent intent = new Intent(this, StaffOpActivity.class);
        this.startActivity( intent );
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.goToResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; unregistered here so the receiver does not outlive the activity.
        if (this.stockReceiver != null) {
            this.unregisterReceiver( this.stockReceiver );
        }
    }

    /**
     * Error messages get an ERR suffix on the subject. A non-empty function name then replaces the
     * subject, so each call here logs under get_inventory_stat.
     */
    private void logInventory(String message, boolean isError, String function) {
        String subject = "LikePhoneInventory";
        if (isError) {
            subject = subject + "ERR";
        }
        LogWriter logWriter = new LogWriter(subject);
        if (!TextUtils.isEmpty(function)) {
            logWriter.setSubject(function);
        }
        logWriter.appendLine(message);
        logWriter.flush();
    }

    class StockUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the update action is handled. The broadcast must carry a serializable GoodsInfo
            // under UPDATED_GOODS.
            if (intent.getAction().equals( "ACTION_UPDATE_GOODS_STOCK" )) {
                GoodsInfo intentGoods = (GoodsInfo) intent.getSerializableExtra("UPDATED_GOODS");
                // Edited goods are marked checked before the adapter replaces its entry, so a
                // second tap does not reopen the editor.
                intentGoods.enabled = true;
                goodsAdapter.update(intentGoods);
            }
        }
    }

    /**
     * Runs after the saved records are in goodsList. It loads write-off differences in every mode
     * and, in mode 1 only, builds a merged and sorted list for the adapter.
     */
    private class GoodsLoadTask extends AsyncTask<String, Integer, List<GoodsInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<GoodsInfo> doInBackground(String... params) {
            return loadGoodsInBackground(params);
        }

        @Override
        protected void onCancelled(List<GoodsInfo> result) {
            onLoadCancelled(result);
        }

        @Override
        protected void onPostExecute(List<GoodsInfo> result) {
            onGoodsLoaded(result);
        }

        protected List<GoodsInfo> loadGoodsInBackground(String... args) {
            // Stays null outside mode 1, so onGoodsLoaded only hides the dialog.
            List<GoodsInfo> filteredGoods = null;
            try {
                // Runs in every mode, so the upload always sees the differences for the shop's
                // unit, if the task finished before confirm.
                stockChanges = InventoryQueries.listWriteoffDiffs(shopInfo.unit);
                if (inventoryMode == 1) {
                    List<GoodsInfo> allGoods = InventoryQueries.listGoodsWithPrice(shopInfo.shopId, shopInfo.unit);
                    for (GoodsInfo goods : allGoods) {
                        goodsByKey.put(goods.getGoodsKey(), goods);
                    }
                    List<GoodsInfo> checkedGoods = goodsList;
                    // Checked goods are put after the full list, so each replaces the loaded goods
                    // with the same key and is marked checked.
                    for (GoodsInfo goods : checkedGoods) {
                        goodsByKey.put(goods.getGoodsKey(), goods);
                        if (goodsByKey.containsKey(goods.getGoodsKey())) {
                            goods.enabled = true;
                        }
                    }

                    List<GoodsInfo> unifiedGoods = new ArrayList<GoodsInfo>();
                    Set<String> elements = goodsByKey.keySet();
                    for (Iterator<String> iterator = elements.iterator(); iterator.hasNext(); ) {
                        String element = iterator.next();
                        // Merged goods are kept if their price is non-zero or they are checked;
                        // unchecked goods with price 0 are dropped.
                        if (goodsByKey.get(element).getPrice() != 0
                                || goodsByKey.get(element).enabled) {
                            unifiedGoods.add(goodsByKey.get(element));
                        }
                    }
                    Collections.sort(unifiedGoods, goodsComparator);
                    filteredGoods = unifiedGoods;
                }
            } catch (Exception e) {
                UiTool.getInstance().logException(e, "InventoryConfirmAct", R.string.error_load_data_failed_do_again);
                // Cancelling routes the result to onCancelled instead of onPostExecute, which
                // hides the loading dialog without touching the list.
                this.cancel(true);
                filteredGoods = null;
            }
            return filteredGoods;
        }

        protected void onLoadCancelled(List<GoodsInfo> result) {
            super.onCancelled(result);
            hideLoading();
        }

        protected void onGoodsLoaded(List<GoodsInfo> goodsList) {
            // In mode 1 a non-null result replaces the adapter's content and this activity becomes
            // its click listener; in every case the loading dialog is hidden.
            if (inventoryMode == 1 && goodsList != null) {
                goodsAdapter.clear();
                goodsAdapter.addAll(goodsList);
                goodsAdapter.setListener( InventoryConfirmActivity.this );
            }
            hideLoading();
        }
    }
}
