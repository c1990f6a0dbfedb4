/*
 * Shows the list of goods counted so far and lets the user search by scanned code, edit a row,
 * delete a row, or confirm the count. On start it reads shop and warehouse ids from the login
 * record and may load the last saved inventory in a background task, with a progress dialog.
 * Confirming first checks the master service and, unless the database mode is 2, copies changed
 * stock tables from the master before opening the confirm screen. A code search shows no match,
 * opens one match directly, or lets the user pick from several. Stock-update broadcasts received
 * while the screen is alive are passed to the adapter.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.adapter.GoodsAdapter;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.bean.GoodsRecord;
import cn.dradeno.like3phone.inventory.bean.IndexRange;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.utils.UiTool;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.member.MemberUtil;
import cn.dradeno.like3phone.inventory.widget.MyListView;
import cn.dradeno.like3phone.inventory.widget.dialog.GoodsDialog;
import cn.dradeno.like3phone.inventory.widget.item.ItemDetail;
import cn.dradeno.like3phone.inventory.widget.editable.BarCodeCallbackAdapter;
import cn.dradeno.like3phone.inventory.widget.editable.FastBarCodeEdit;
import cn.dradeno.like3phone.inventory.widget.keyboard.EditTextHandler;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.inventory.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;
import cn.dradeno.like3phone.inventory.widget.tip.TipDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @说明：盘点结果界面
 */
public class InventoryResultActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GoodsAdapter.Listener {

    /**
     * Built over goodsList in inventory-result mode; its listener callbacks come back to
     * onGoodsCountChanged.
     */
    private GoodsAdapter adapter;

    private MyListView listView;

    /**
     * Handed to the adapter at creation and read by position in onItemClick, so its indexes must
     * line up with the adapter's rows.
     */
    private ArrayList<GoodsInfo> goodsList = new ArrayList<GoodsInfo>();

    /**
     * Receives keys from the on-screen keyboard; on enter its code starts a ScanSearchTask.
     */
    private FastBarCodeEdit codeEdit;

    // 店铺id
    private int shopId;
    // 仓库ID
    private String divisionId;

    /**
     * Registered in onCreate and unregistered in onDestroy, so updates only reach the adapter
     * while the activity exists.
     */
    private StockUpdateReceiver stockReceiver;

    /**
     * Replaced by a new writer on each failed delete, from a background thread.
     */
    private LogWriter logger;

    /**
     * Null until a LastInventoryTask starts; that task shows it, rewrites its message on progress
     * and dismisses it when loading ends.
     */
    private TipDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_result);
        // Views come first because loadSettings may start LastInventoryTask, whose result is added
        // to the adapter, and the receiver calls adapter.update.
        initViews();
        loadSettings();
        registerStockReceiver();
    }

    /**
     * With compare false nothing is loaded and the list stays empty.
     */
    private void loadInventory(boolean compare) {
        if (compare) {
            new InventoryResultActivity.LastInventoryTask().execute();
        }
    }

    private void initViews() {
        // Keeps the system soft keyboard hidden, since input comes from the custom MyKeyboard
        // below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FrameLayout flBack = findViewById(R.id.fl_back);
        codeEdit = findViewById(R.id.fb_code_search);
        TextView confirmBtn = findViewById(R.id.tv_confirm);
        // 列表
        listView = findViewById(R.id.lv_goods);
        // The adapter and this activity share the same goodsList instance.
        adapter = new GoodsAdapter(this, goodsList, GoodsAdapter.MODE_INVENTORY_RESULT);
        // 设置列表页底
        View footer = View.inflate(this, R.layout.view_goods_list_foot, null);
        // The footer adds one extra row past the goods, which is why onItemClick checks the
        // position.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        // 键盘
        MyKeyboard keyboard = findViewById(R.id.keyboard);
        // Three action keys are placed beside the full key layout.
        List<Key> symbols = new ArrayList<Key>(3);
        symbols.add(KeyDefinitions.keyInsertAction);
        symbols.add(KeyDefinitions.keyCancel);
        symbols.add(KeyDefinitions.keyConfirm);
        KeyboardLayouts.showFull(keyboard, symbols);
        codeEdit.focusInput();
        codeEdit.setCursorShown(false);
        // Routes keyboard key presses into codeEdit through its keyboard change support.
        EditTextHandler handler = new EditTextHandler(keyboard);
        handler.setTextTarget(codeEdit.getKeyboardChangeSupport());

        flBack.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        codeEdit.setOnClickListener(this);
        codeEdit.setCallback(codeEditCallback);
        adapter.setListener(this);
        listView.setOnItemClickListener(this);
    }

    private void loadSettings() {
        // shopId and divisionId are later passed to every code search.
        GoodsRecord record = AppUtils.getLoginInfo();
        shopId = record.shopId;
        divisionId = record.unit;
        boolean compare = record.enabled;

        // Coming from the confirm screen always reloads the last inventory; otherwise it loads
        // only when the login record's enabled flag is set.
        if (getIntent().getBooleanExtra("FROM_INENTORY_CONFIRM", false)) {
            new LastInventoryTask().execute();
        } else {
            loadInventory(compare);
        }
    }

    private void registerStockReceiver() {
        stockReceiver = new StockUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_GOODS_STOCK");
        // From Android 13 a receiver registered at runtime must say whether it is exported; here
        // it is not, so only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stockReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running before registerStockReceiver assigned the field.
        if (stockReceiver != null) {
            unregisterReceiver(stockReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_back:
                finish();
                break;
            case R.id.tv_confirm:
                confirmInventory();
                break;
            case R.id.fb_code_search:
                openCodeSearch();
                break;
        }
    }

    private boolean active = true;

    /**
     * An empty list only shows a toast; nothing is synced.
     */
    private void confirmInventory() {
        if (adapter.getCount() > 0) {
            syncAndCheckStock();
        } else {
            ToastUtils.showToast("未添加盘点商品", this);
        }
    }

    /**
     * Runs the whole check on a worker thread with a cancellable dialog, and ends on one of three
     * paths: master unreachable, table sync failed, or confirm screen opened.
     */
    private void syncAndCheckStock() {
        // Reset on each attempt so a cancel from an earlier dialog does not block this one.
        active = true;
        final TipDialog tipDialog = new TipDialog.Builder(this)
                .setMessage(getResources().getString(R.string.msg_checking_current_inventory))
                .setNegativeListener(new TipDialog.NegativeListener() {
                    @Override
                    public void onNegativeClick(TipDialog dialog) {
                        // Cancelling only closes the dialog and clears the flag; the background
                        // sync keeps running.
                        active = false;
                        dialog.dismiss();
                    }
                }).show();

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean available = MemberOper.checkMasterServiceAvailable();
                if (available) {
                    // In mode 2 the table sync is skipped and the code goes straight to opening
                    // the confirm screen.
                    if (DBManager.getInstance().getMode() != 2) {
                        List<SyncTable> masterTables = MemberOper.querySyncTimes();
                        // A null list from the master ends the attempt with a toast and a log
                        // entry, before the final log below is written.
                        if (masterTables == null) {
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(R.string.msg_can_not_sync_master, getApplicationContext());
                                    if (tipDialog != null) {
                                        tipDialog.dismiss();
                                    }
                                }
                            });
                            LogWriter logWriter = new LogWriter("LikePhone.InventoryResultActivity.checkSkuStockUpdate");
                            logWriter.appendLine("无法同步主机数据，请检查与主机的网络连接");
                            logWriter.flush();
                            return;
                        }
                        List<String> tables = Arrays.asList(getResources().getStringArray(R.array.sync_sku_stock));
                        // This keeps only the tables named in the sync_sku_stock array that
                        // compareUpdates reports as changed against the local sync times. An
                        // empty result counts as already in sync.
                        List<SyncTable> syncTables = MemberUtil.compareUpdates(InventoryQueries.querySyncTables(DBManager.getInstance().getDatabase()), masterTables, tables);
                        // index is declared outside the loop so that after it ends, index equal to
                        // count means every table synced.
                        int index = 0;
                        int count = syncTables.size();
                        for (; index < count; index++) {
                            // The table name plus the current time in milliseconds gives each sync
                            // a fresh cache folder, for example a table named t at time 1000 uses
                            // t-1000.
                            File folder = new File(getCacheDir(),
                                    syncTables.get(index).getName() + "-" + System.currentTimeMillis());
                            // A folder that cannot be created stops the loop early, which the
                            // check after the loop treats as a failed update.
                            if (!folder.exists() && !folder.mkdirs()) {
                                break;
                            }
                            // The temporary folder is deleted whether the table sync succeeds or
                            // fails.
                            if (!MemberOper.syncMasterSingleTable(folder,
                                    DBManager.getInstance().getDatabase(),
                                    syncTables.get(index))) {
                                FileUtils.deleteRecursively(folder);
                                break;
                            } else {
                                FileUtils.deleteRecursively(folder);
                            }
                        }
                        // For example with three changed tables and a failure on the second, index
                        // stays 1, not 3, so the failed-update toast is shown and the method
                        // returns.
                        if (index != count) {
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(R.string.splash_prepare_step_data_update_failed, getApplicationContext());
                                    tipDialog.dismiss();
                                }
                            });
                            LogWriter logWriter = new LogWriter("LikePhoneInventory.InventoryResultActivity");
                            logWriter.appendLine("update sku_stock failed");
                            logWriter.flush();
                            return;
                        } else {
                            LogWriter logWriter = new LogWriter("LikePhoneInventory.InventoryResultActivity");
                            logWriter.appendLine("update sku_stock success");
                            logWriter.flush();
                        }
                    }

                    // Reached after a successful sync or in mode 2; the dialog is closed before
                    // the screen changes.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tipDialog != null) {
                                tipDialog.dismiss();
                            }
                        }
                    });
                    // Starting the activity and finishing from this worker thread is allowed;
                    // finish only schedules the close on the main thread. A cancelled check stays here.
                    if (active) {
                        Intent intent = new Intent(InventoryResultActivity.this, InventoryConfirmActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The master service check failed, so no sync is attempted and only a toast is
                    // shown.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast("无法连接到主机服务，请检查网络", InventoryResultActivity.this);
                        }
                    });
                }

                // Runs after both the unreachable path and the success path, so the dialog is
                // always closed on them.
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tipDialog != null) {
                            tipDialog.dismiss();
                        }
                    }
                });

                // Records only whether the master service was reachable.
                LogWriter logWriter = new LogWriter("LikePhoneInventory.InventoryResultActivity");
                logWriter.appendLine("checkSkuStockUpdate");
                logWriter.appendLine("MemberOper.checkMasterServiceAvailable() : " + available);
                logWriter.flush();
            }
        });
    }

    private void openCodeSearch() {
        Intent intent = new Intent(this, CodeSearchActivity.class);
        startActivity(intent);
    }

    @Override
    public void onGoodsCountChanged(GoodsInfo goods, int position) {
        // The row at position is removed from the adapter. The matching database
        // record is then deleted off the UI thread.
        adapter.remove(position);
        // The database delete uses the goods id, not the list position just removed.
        deleteInventory(goods);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row reports the position just past goodsList, which has no goods.
        if (position < adapter.getCount()) {
            GoodsInfo goods = goodsList.get(position);
            openSkuEdit(goods);
        }
    }

    /**
     * Deletes the inventory record for this goods id on a background thread; the UI is not told
     * about the result.
     */
    public void deleteInventory(final GoodsInfo goods) {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // endIndex is read as the state and startIndex as the type, as the printed labels
                // show, and a state of 1 counts as a failed delete.
                IndexRange result = InventoryQueries.deleteInventoryRecord(goods.getGoodsId());
                System.out.println("state : " + result.endIndex + " ; type : " + result.startIndex);
                if (result.endIndex == 1) { // 删除失败则记录一下日志
                    logger = new LogWriter("LikePhoneInventory.InventoryResultActivity.deleteInventory");
                    logger.append("delete from inventory_record : failed");
                    logger.append("state : " + result.endIndex + " ; type : " + result.startIndex);
                    logger.flush();
                }
            }
        });
    }

    /**
     * Called on the main thread from ScanSearchTask with the exact-code matches.
     */
    private void showSearchResults(final List<GoodsInfo> goods) {
        if (goods.size() == 0) {
            ToastUtils.showToast(R.string.no_search_goods, this);
        } else if (goods.size() == 1) {
            // A single match is first reloaded with its real stock, then opened for editing.
            new InventoryResultActivity.LoadGoodsTask().execute(goods.get(0));
        } else {
            // The first match is preselected so the picker opens with a choice made.
            goods.get(0).setSelected(true);
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final GoodsDialog dialog = new GoodsDialog(InventoryResultActivity.this, goods, 0);
                    dialog.setListener(new GoodsDialog.OnGoodsSelectionListener() {
                        @Override
                        public void onGoodsSelectionChanged(List<? extends ItemDetail> goods) {
                            // Only the first selected item is used; the break stops the loop even
                            // if that item is not a GoodsInfo.
                            for (ItemDetail item : goods) {
                                if (item.isSelected()) {
                                    if (item instanceof GoodsInfo) {
                                        new InventoryResultActivity.LoadGoodsTask().execute((GoodsInfo) item);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * MODE_DUAL is used when the adapter already holds this goods and MODE_SINGLE otherwise; the
     * goods travels to SkuEditActivity as a serializable extra.
     */
    private void openSkuEdit(GoodsInfo goods) {
        int mode;
        if (adapter.contains(goods)) {
            // 列表中已经有此商品
            mode = SkuEditActivity.MODE_DUAL;
        } else {
            // 盘点商品匹配
            mode = SkuEditActivity.MODE_SINGLE;
        }
        Intent intent = new Intent(InventoryResultActivity.this, SkuEditActivity.class);
        intent.putExtra("UPDATED_GOODS", goods);
        intent.putExtra("MODE_SKU_EDIT_ACTIVITY", mode);
        startActivity(intent);
    }

    /**
     * Connects the barcode field to search: only onEnter does work, the other callbacks just log.
     */
    private BarCodeCallbackAdapter codeEditCallback = new BarCodeCallbackAdapter() {
        @Override
        public void onEnter() {
            super.onEnter();
            // The code is read before clearCode runs, so the search gets the entered text and the
            // field is ready for the next scan.
            String code = codeEdit.getCode();
            new InventoryResultActivity.ScanSearchTask().execute(code);
            codeEdit.clearCode();
        }

        @Override
        public void onEditModeSwitched() {
            super.onEditModeSwitched();
            Log.d("BarCode", "onEditModeSwitched");
        }

        @Override
        public void onCursorChanged(boolean manual) {
            super.onCursorChanged(manual);
            Log.d("BarCode", "onManualInput");
        }

        @Override
        public void onEmpty() {
            super.onEmpty();
            Log.d("BarCode", "onHideButton");
        }
    };

    /**
     * Searches goods matching the code exactly, limited to this shop and warehouse, off the main
     * thread.
     */
    private class ScanSearchTask extends AsyncTask<String, String, List<GoodsInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Search", "got scan code search goods");
        }

        @Override
        protected List<GoodsInfo> doInBackground(String... params) {
            List<GoodsInfo> results = null;
            try {
                results = InventoryQueries.searchGoodsByExactCode(shopId, params[0], divisionId);
            } catch (Exception e) {
                UiTool.getInstance().logException(e,
                        "InventoryResultActivity",
                        R.string.error_search_data_failed_do_again);
                // After cancel(true), AsyncTask calls onCancelled rather than onPostExecute, so
                // showSearchResults never gets the null result from a failed query.
                cancel(true);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<GoodsInfo> goods) {
            // Runs on the main thread with the search results.
            showSearchResults(goods);
        }
    }

    /**
     * Forwards a changed goods from the stock-update broadcast to the adapter.
     */
    class StockUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_UPDATE_GOODS_STOCK")) {
                // The goods is read from the UPDATED_GOODS extra, the same key this activity uses
                // when starting SkuEditActivity.
                GoodsInfo goods = (GoodsInfo) intent.getSerializableExtra("UPDATED_GOODS");
                adapter.update(goods);
            }
        }
    }

    /**
     * Reloads the chosen goods with its real stock in the background, then opens it in
     * SkuEditActivity on the main thread.
     */
    public class LoadGoodsTask extends AsyncTask<GoodsInfo, String, GoodsInfo> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected GoodsInfo doInBackground(GoodsInfo... params) {
            return loadGoods(params);
        }

        @Override
        protected void onPostExecute(GoodsInfo goods) {
            onGoodsLoaded(goods);
        }
        /**
         * Only the first argument is used; the task is always started with one goods.
         */
        protected GoodsInfo loadGoods(GoodsInfo... params) {
            // 读取真实库存
            return InventoryQueries.loadRealStock(params[0]);
        }

        /**
         * Runs on the main thread, as onPostExecute does.
         */
        protected void onGoodsLoaded(GoodsInfo goods) {
            openSkuEdit(goods);
        }
    }

    /**
     * 显示上次盘点记录
     */
    private class LastInventoryTask extends AsyncTask<String, Integer, List<GoodsInfo>> {

        /**
         * Runs on the main thread before loading, so the dialog is stored in loadingDialog before
         * any progress arrives.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new TipDialog.Builder(InventoryResultActivity.this).setTitle(getResources().getString(R.string.tip))
                    .setMessage(getResources().getString(R.string.msg_loading_last_inventory_1))
                    .setNegativeListener(new TipDialog.NegativeListener() {
                        @Override
                        public void onNegativeClick(TipDialog dialog) {
                            // Cancelling leaves the screen, but the task itself is not cancelled.
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        protected List<GoodsInfo> doInBackground(String... params) {
            return loadAll(params);
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            onProgress(params[0]);
        }

        @Override
        protected void onPostExecute(List<GoodsInfo> goodsInfos) {
            showLoaded(goodsInfos);
        }

        /**
         * The records are read first; the loop then only drives the progress text, publishing 0,
         * 15, 30, 45, 60, 75 and 90 with 100 ms sleeps, seven steps or about 0.7 seconds in all.
         */
        protected List<GoodsInfo> loadAll(String... params) {
            List<GoodsInfo> inventory = InventoryQueries.loadInventoryRecords();
            for (int i = 0; i < 100; i += 15) {
                SystemClock.sleep(100);
                publishProgress(i);
            }
            return inventory;
        }

        /**
         * Runs on the main thread for each published value, formatting it into the loading
         * message.
         */
        protected void onProgress(Integer num) {
            super.onProgressUpdate(num);
            loadingDialog.setMessage(AppUtils.formatString(R.string.msg_loading_last_inventory, num));
        }

        /**
         * Runs on the main thread with the loaded records, then closes the loading dialog.
         */
        protected void showLoaded(List<GoodsInfo> goodsInfos) {
            if (goodsList == null) {
                goodsList = new ArrayList<GoodsInfo>();
            }
            // A new adapter made here is built over goodsInfos and not attached to the list view.
            if (adapter == null) {
                adapter = new GoodsAdapter(InventoryResultActivity.this, goodsInfos, GoodsAdapter.MODE_INVENTORY_RESULT);
            }
            // goodsList is the list the adapter was built with. Clearing it before addAll drops
            // the old rows, so entries are never duplicated on reload.
            goodsList.clear();
            adapter.addAll(goodsInfos);

            // The dialog may already be gone if the user cancelled it.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
