/*
 * Edits the counted stock of one goods item using an on-screen number pad instead of the system
 * keyboard. The item and the mode come from the launching intent: single mode has one field, while
 * dual mode has two fields whose values are added. Confirming, from the button or the pad,
 * validates the entries and sets the result as the goods stock. It then broadcasts the updated
 * goods under ACTION_UPDATE_GOODS_STOCK, saves an inventory record in the background and closes.
 * Touching a field moves the pad's target to it, and in dual mode the button label follows whether
 * the second field is empty.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.bean.IndexRange;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.widget.editable.CommonEditText;
import cn.dradeno.like3phone.inventory.widget.editable.DelEditText;
import cn.dradeno.like3phone.inventory.widget.editable.OnCommonTouchListener;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyPressHandler;
import cn.dradeno.like3phone.inventory.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.inventory.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.inventory.widget.keyboard.NumberInputHandler;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;

import java.util.ArrayList;
import java.util.List;

public class SkuEditActivity extends BaseActivity implements View.OnClickListener,
        DelEditText.TextEmptyCallback, OnCommonTouchListener, KeyPressHandler.OnIndexSelectedListener {

    /**
     * Values of the MODE_SKU_EDIT_ACTIVITY extra. Any other value shows the dual layout, but
     * confirmInput then checks neither field and applies whatever inputCount already holds.
     */
    public static int MODE_SINGLE = 0;
    public static int MODE_DUAL = 1;
    /**
     * The field the number pad currently writes into. onTouch keeps it as the only field in edit
     * mode.
     */
    CommonEditText currentEditText;
    private TextView nameSpecView, stockView;
    private Button confirmButton;
    private GoodsInfo goods;
    private int mode = MODE_SINGLE;
    private RelativeLayout layoutSingle;
    private LinearLayout layoutDual;
    private DelEditText singleInput, dualInput1, dualInput2;
    private NumberInputHandler keyboardController;
    private MyKeyboard keyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sku_edit);
        initViews();
        loadGoods();
        updateInputView();
    }

    private void initViews() {
        // Keeps the system keyboard hidden, because all entry goes through the MyKeyboard pad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 去掉默认输入键盘
        // find views
        FrameLayout fl_back = (FrameLayout) findViewById(R.id.fl_back);
        nameSpecView = (TextView) findViewById(R.id.tv_name_spec);
        stockView = (TextView) findViewById(R.id.tv_cur_stock);
        layoutSingle = (RelativeLayout) findViewById(R.id.view1);
        singleInput = (DelEditText) findViewById(R.id.det);
        layoutDual = (LinearLayout) findViewById(R.id.view2);
        dualInput1 = (DelEditText) findViewById(R.id.det1);
        dualInput2 = (DelEditText) findViewById(R.id.det2);
        //设置触摸监听器
        singleInput.setOnItemTouchListener(this);
        dualInput1.setOnItemTouchListener(this);
        dualInput2.setOnItemTouchListener(this);
        //设置EditText样式
        setupEditTexts(singleInput, dualInput1, dualInput2);
        // Only the second dual field reports empty and non-empty, which drives the button label in
        // onEmpty and onNotEmpty.
        dualInput2.setOnTextEmptyCallBack(this);
        confirmButton = (Button) findViewById(R.id.bt_confirm);
        keyboard = (MyKeyboard) findViewById(R.id.keyboard);

        // set onClickListener
        fl_back.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // special keys
        List<Key> list = new ArrayList<>(3);
        // The three special keys are added in this order, and onIndexSelected treats index 2 as
        // confirm.
        list.add(KeyDefinitions.keyClear);
        list.add(KeyDefinitions.keyCancel);
        list.add(KeyDefinitions.keyConfirm);
        KeyboardLayouts.showNumpad(keyboard, list);
        // NumberInputHandler drives the pad and reports selected key indexes back through
        // onIndexSelected.
        keyboardController = new NumberInputHandler(keyboard);
        keyboardController.setPageListener(this);
    }

    private void loadGoods() {
        //加载goods对象
        Bundle bundle = getIntent().getExtras();
        // The extras must exist and hold UPDATED_GOODS, or the calls below throw. The mode
        // defaults to single.
        mode = bundle.getInt("MODE_SKU_EDIT_ACTIVITY", MODE_SINGLE);
        goods = (GoodsInfo) bundle.get("UPDATED_GOODS");
        String nameSpec = goods.getGoodsName() + (TextUtils.isEmpty(goods.getSpec()) ? "" : "/" + goods.getSpec());
        nameSpecView.setText(nameSpec);
        // The current-stock label is filled from goods.getPrice(), formatted with formatDecimal.
        stockView.setText(AppUtils.formatString(R.string.show_current_stock,
                AppUtils.formatDecimal(goods.getPrice())));
    }

    private void updateInputView() {
        String stockText;
        // A zero stock leaves the field blank so the user types from scratch. Any other value, for
        // example 12.5, is shown as formatDecimal renders it.
        if (goods.getStock() == 0.0) {
            stockText = "";
        } else {
            stockText = AppUtils.formatDecimal(goods.getStock());
        }

        if (mode == MODE_SINGLE) {
            //展示单个输入框
            layoutSingle.setVisibility(View.VISIBLE);
            layoutDual.setVisibility(View.GONE);
            //填充原始库存值

            singleInput.getContentView().setText(stockText);
            singleInput.getContentView().setEditMode(true);
            // The pad targets the visible field from the start, so typing works without touching
            // it first.
            keyboardController.setTextTarget(singleInput.getContentView());
            currentEditText = singleInput.getContentView();
        } else {  //展示双个输入框
            layoutSingle.setVisibility(View.GONE);
            layoutDual.setVisibility(View.VISIBLE);
            //填充原始库存值
            dualInput1.getContentView().setText(stockText);
            dualInput1.getContentView().setEditMode(true);
            keyboardController.setTextTarget(dualInput1.getContentView());
            currentEditText = dualInput1.getContentView();

            // In dual mode the button starts with the update-stock label, which matches the empty
            // second field. onNotEmpty switches it to confirm.
            confirmButton.setText(getResources().getString(R.string.bt_update_inventory_stock));
        }
    }

    /**
     * 设置EditText样式
     *
     * @param editTexts 要设置的EditText
     */
    public void setupEditTexts(DelEditText... editTexts) {
        for (DelEditText editText : editTexts) {
            editText.getContentView().setTextColor(getResources().getColor(R.color.gray_64));
            editText.getContentView().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            editText.getContentView().setTextSize(16);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_back:
                SkuEditActivity.this.finish();
                break;
            case R.id.bt_confirm:
                confirmInput();
                break;
        }
    }

    private void confirmInput() {
        if (mode == MODE_SINGLE) {
            // A blank first field is rejected outright, whereas a blank second field later parses
            // to 0.
            if (singleInput.getContentView().getText().equals("")) {
                ToastUtils.showToast(R.string.msg_inventory_stock_count_cant_be_zero, this);
                return;
            }
            // parseCount returns -1 when parsing fails, so a typed -1 is also treated as invalid.
            inputCount = parseCount(singleInput.getContentView().getText());
            if (inputCount == -1) {
                ToastUtils.showToast(R.string.msg_inventory_stock_count_cant_allow, this);
                return;
            }
        } else if (mode == MODE_DUAL) {
            if (dualInput1.getContentView().getText().equals("")) {
                ToastUtils.showToast(R.string.msg_inventory_stock_count_cant_be_zero, this);
                return;
            }
            // Example: "3" and an empty second field parse to 3 and 0, so inputCount becomes 3.
            // "3" and "x" give -1 and are rejected.
            double count1 = parseCount(dualInput1.getContentView().getText());
            double count2 = parseCount(dualInput2.getContentView().getText());
            if (count1 == -1 || count2 == -1) {
                ToastUtils.showToast(R.string.msg_inventory_stock_count_cant_allow, this);
                return;
            }
            inputCount = count1 + count2;
        }
        applyStock();
    }

    private void applyStock() {

        Intent intent = new Intent();

        intent.setAction("ACTION_UPDATE_GOODS_STOCK");
        if (inputCount != -1) {
            // The broadcast carries the same goods object, now holding the new stock, under
            // UPDATED_GOODS, the key it arrived with. The save runs in the background, so finish
            // does not wait for it.
            goods.setStock(inputCount);
            intent.putExtra("UPDATED_GOODS", goods);
            sendBroadcast(intent);
            saveInventoryRecord(goods);    //保存盘点记录

            finish();
        } else {
            ToastUtils.showToast("输入的数量不合法", this);
        }
    }

    /**
     * Written by confirmInput just before applyStock reads it.
     */
    private double inputCount;

    public void saveInventoryRecord(final GoodsInfo goods) {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Per the inline note, endIndex 1 marks a failed save. A failure is only logged,
                // and the user is not told.
                IndexRange state = InventoryQueries.saveInventoryRecord(goods);
                System.out.println("state : " + state.endIndex + " ; type : " + state.startIndex);
                if (state.endIndex == 1) {  //库存记录保存失败
                    LogWriter logger = new LogWriter("LikePhoneInventory.InventoryResultActivity.insertOrUpdateInventory");
                    logger.append("insert or update inventory_record : failed");
                    logger.append("state : " + state.endIndex + " ; type : " + state.startIndex);
                    logger.flush();
                }
            }
        });
    }

    private double parseCount(String s) {
        double count;
        // Empty text counts as 0, not as an error. Text that Double.parseDouble rejects leaves -1.
        if ("".equals(s)) {
            count = 0;
        } else {
            count = -1;
            try {
                count = Double.parseDouble(s); //解析失败时返回-1
            } catch (Exception e) {
                // ignore
            }
        }
        return count;
    }


    @Override
    public void onIndexSelected(MyKeyboard keyboard, int index) {
        // Pad index 2 confirms like the button. Other indexes need no action here.
        if (index == 2) {
            confirmInput();
        }
    }

    @Override
    public void onTouch(CommonEditText commonEditText) {
        // Turns off edit mode on the previous field before retargeting the pad, so only one field
        // is shown as active.
        if (currentEditText != null && currentEditText != commonEditText) {
            currentEditText.setEditMode(false);
        }
        commonEditText.setEditMode(true);
        keyboardController.setTextTarget(commonEditText);
        currentEditText = commonEditText;
    }

    @Override
    public void onEmpty() {
        // Only dualInput2 sends this callback. In dual mode, an empty second field shows the
        // update-stock label.
        if (mode == MODE_DUAL) {
            confirmButton.setText(getResources().getString(R.string.bt_update_inventory_stock));
        }
    }

    @Override
    public void onNotEmpty() {
        if (mode == MODE_DUAL) {
            confirmButton.setText(getResources().getString(R.string.bt_confirm));
        }
    }
}
