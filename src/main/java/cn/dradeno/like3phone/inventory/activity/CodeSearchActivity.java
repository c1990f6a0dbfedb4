/*
 * Lets the user find goods by short code or by barcode with the in-app keyboard, then opens the
 * chosen item for stock editing. A keyboard index selection calls search, which clears the input
 * and runs one of two AsyncTasks against InventoryQueries, scoped by the shop and unit read from
 * the login record. showResults then does one of three things: it reports no match, jumps straight
 * to the lookup for a single match, or lists several for the user to pick. GoodsLookupTask loads
 * real stock for the picked goods. openSku chooses the edit mode on a background thread before
 * starting SkuEditActivity and closing this screen.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.adapter.GoodsListAdapter;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.bean.GoodsRecord;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.utils.UiTool;
import cn.dradeno.like3phone.inventory.widget.editable.CommonEditText;
import cn.dradeno.like3phone.inventory.widget.keyboard.EditTextHandler;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyPressHandler.OnIndexSelectedListener;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.inventory.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;

import java.util.ArrayList;
import java.util.List;

public class CodeSearchActivity extends BaseActivity
        implements OnClickListener, OnItemClickListener, OnIndexSelectedListener {

    private Button cancelButton;
    private GoodsListAdapter resultAdapter;
    private ListView resultList;
    /**
     * Initial backing list for the adapter; later results are swapped in through the adapter's
     * setData, not written into this list.
     */
    private List<GoodsInfo> results = new ArrayList<GoodsInfo>();
    /**
     * Taken from login.unit and passed as the last argument of both search queries.
     */
    private String divisionId;
    private String staffNum;

    private MyKeyboard keyboard;

    private CommonEditText codeEdit;
    /**
     * Taken from the login record; passed as the first argument of both search queries.
     */
    private int shopId;

    /*************************************************************
     * ************* Activity methods ******************
     *************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_search);

        bindViews();
        loadSettings();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // The system soft keyboard stays hidden because input comes from the MyKeyboard view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        codeEdit = (CommonEditText)findViewById(R.id.cet_code_search);
        cancelButton = (Button)findViewById(R.id.bt_cancel);
        resultList = (ListView)findViewById(R.id.lv_search_goods);
        keyboard = (MyKeyboard)findViewById(R.id.keyboard);
        //点击空白处关闭界面
        LinearLayout searchActivity = (LinearLayout)findViewById(R.id.activity_code_search);
        // The root layout finishes the activity on click, so a tap outside the other controls
        // closes the screen.
        searchActivity.setOnClickListener(this);

        // 输入控件
        cancelButton.setOnClickListener(this);
        codeEdit.setHintText("请输入条形码或者简码搜索");
        codeEdit.setTextColorHint(getResources().getColor(R.color.gray_200));
        codeEdit.setEditMode(true);
        codeEdit.setTextSize(16F);
        codeEdit.setBackgroundColor(Color.WHITE);
        codeEdit.setTextColor(getResources().getColor(R.color.gray_100));

        // 结果列表
        resultAdapter = new GoodsListAdapter(this, results);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);

        // 键盘
        List<Key> keys = new ArrayList<Key>(3);
        // These three keys are passed to showFull for the full keyboard layout.
        keys.add(KeyDefinitions.keyInsertAction);
        keys.add(KeyDefinitions.keyCancel);
        keys.add(KeyDefinitions.keyConfirm);
        KeyboardLayouts.showFull(keyboard, keys);
        keyboard.setLeftKeyText("简码搜索");
        keyboard.setRightKeyText("条码搜索");
        // EditTextHandler feeds key presses into codeEdit, and setPageListener routes index
        // selections to onIndexSelected in this activity.
        EditTextHandler eth = new EditTextHandler(keyboard);
        eth.setTextTarget(codeEdit);
        eth.setPageListener(this);
    }

    /**
     * 查询登录信息并赋值
     */
    private void loadSettings() {
        // Read once in onCreate; every later search uses these copied values.
        GoodsRecord login = AppUtils.getLoginInfo();
        shopId = login.shopId;
        staffNum = login.spec;
        divisionId = login.unit;
    }

    private void openSku(final GoodsInfo goods) {
        // isGoodsRecorded queries the database, so it runs in the background. The activity launch
        // is then posted back to the main thread.
        ThreadUtil.runInBackground(new Runnable() {

            @Override
            public void run() {
                final int mode;
                // Goods that already have a record open in MODE_DUAL, and goods without one open
                // in MODE_SINGLE.
                if (InventoryQueries.isGoodsRecorded(goods.getGoodsId())) {// 此商品已有记录
                    mode = SkuEditActivity.MODE_DUAL;
                } else {
                    mode = SkuEditActivity.MODE_SINGLE;
                }
                ThreadUtil.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                    	Intent intent = new Intent(CodeSearchActivity.this, SkuEditActivity.class);
                    	Bundle bundle = new Bundle();
                    	bundle.putSerializable("UPDATED_GOODS", goods);
                    	// The int mode is autoboxed to Integer so it can go into the Bundle as a
                    	// Serializable.
                    	bundle.putSerializable("MODE_SKU_EDIT_ACTIVITY", mode);
                    	intent.putExtras(bundle);
                    	startActivity(intent);
                    	// Finishing after the launch removes this screen from the back stack.
                    	finish();
                    }
                });
            }
        });
    }


    /*************************************************************
     * ************* UI methods ******************
     *************************************************************/

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.activity_code_search:// 点击空白处关闭
			finish();
			break;
		case R.id.bt_cancel:// 取消按钮
			finish();
			break;

		default:
			break;
		}
    }

    @Override
    public void onIndexSelected(MyKeyboard keyboard, int index) {
        // Index 2 maps to type 2, the barcode search; every other index maps to type 1, the
        // short-code search.
        search(index == 2 ? 2 : 1);
    }

    /**
     * 1：简码搜索，2：条码搜索
     */
    private void search(int type) {
        String keywords = codeEdit.getText().toString();
        // The input is read and then cleared before the task starts, so the field is empty for the
        // next entry whatever the result.
        codeEdit.setText("");
        // Types other than 1 or 2 do nothing; onIndexSelected only ever passes 1 or 2.
        if (type == 1) {
            new PinyinSearchTask().execute(new String[] { keywords });
        } else if (type == 2) {
            new BarcodeSearchTask().execute(new String[] { keywords });
        }
    }

    private void showResults(List<GoodsInfo> newResults) {
        // With no matches, a toast is shown and the list is hidden with INVISIBLE, which keeps its
        // layout space.
        if (newResults.size() == 0) {
            ToastUtils.showToast(R.string.no_search_goods, this);
            resultList.setVisibility(View.INVISIBLE);
        } else if (newResults.size() == 1) {
            new GoodsLookupTask().execute(new GoodsInfo[] { newResults.get(0) });
        } else {
            resultAdapter.setData(newResults);
            resultList.setVisibility(View.VISIBLE);
        }
    }

    /*************************************************************
     * ************* Data methods ******************
     *************************************************************/

    private class PinyinSearchTask extends AsyncTask {

        /**
         * With the raw AsyncTask type, params arrive as Object[]. The cast to String[] holds
         * because search always passes a String[].
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Search", "got search pinyin code goods");
        }

        @Override
        protected List<GoodsInfo> doInBackground(Object[] params) {
            return searchByPinyin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPinyinResults((List<GoodsInfo>) result);
        }

        /**
         * On failure the error is logged with a retry message and the task is cancelled. A
         * cancelled AsyncTask skips onPostExecute, so the null returned here is not passed to
         * showResults.
         */
        protected List<GoodsInfo> searchByPinyin(String... search) {
            try {
                return InventoryQueries.searchGoods(shopId, search[0],
                        divisionId);
            } catch (Exception e) {
                UiTool.getInstance().logException(e, "CodeSearchActivity",
                        R.string.error_search_data_failed_do_again);
                this.cancel(true);
            }

            return null;
        }

        protected void onPinyinResults(List<GoodsInfo> goodsList) {
            // get(0) runs only when the size check finds the list non-empty.
            System.out.println(goodsList.size() + "===" + (goodsList.size()==0?"无商品":goodsList.get(0).getGoodsName()));
            showResults(goodsList);
        }
    }

    /**
     * Same flow as PinyinSearchTask, but the query matches by barcode through searchGoodsByCode.
     */
    private class BarcodeSearchTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Search", "got search code goods");
        }

        @Override
        protected List<GoodsInfo> doInBackground(Object[] params) {
            return searchByBarcode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBarcodeResults((List<GoodsInfo>) result);
        }

        /**
         * Same error handling as searchByPinyin: log, cancel, and return null, which onPostExecute
         * never receives.
         */
        protected List<GoodsInfo> searchByBarcode(String... search) {
            try {
                return InventoryQueries.searchGoodsByCode(
                        shopId, search[0], divisionId);
            } catch (Exception e) {
                UiTool.getInstance().logException(e, "CodeSearchActivity",
                        R.string.error_search_data_failed_do_again);
                this.cancel(true);
            }

            return null;
        }

        protected void onBarcodeResults(List<GoodsInfo> goodsList) {
            showResults(goodsList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes into the adapter's current data, which is the list last passed to
        // setData.
        GoodsInfo goods = resultAdapter.getGoods(position);
        new GoodsLookupTask().execute(new GoodsInfo[] { goods });
    }

    /**
     * Used by both the single-match path and list taps; it loads real stock before handing the
     * goods to openSku.
     */
    public class GoodsLookupTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Search", "got search code goods");
        }

        @Override
        protected GoodsInfo doInBackground(Object[] params) {
            return lookupGoods((GoodsInfo[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openGoods((GoodsInfo) result);
        }

        protected GoodsInfo lookupGoods(GoodsInfo... goods) {
            // Only the first element is read; both callers pass a one-element array.
            return InventoryQueries.loadRealStock(goods[0]);
        }

        protected void openGoods(GoodsInfo goods) {
            openSku(goods);
        }
    }
}
