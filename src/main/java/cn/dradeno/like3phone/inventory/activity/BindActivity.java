/*
 * Binds the device to a shop from a scanned QR code and stores that binding before moving on to
 * sync and login. onCreate reads the saved binding. When one exists and the intent marks a first
 * bind, it goes straight to login; otherwise the bind button opens the scanner. The scan result is
 * parsed and written to binding_facility on the executor, after all tables are dropped on a
 * rebind. The handler then finishes setup on the main thread and opens SyncActivity, whose
 * cancelled return leads to login.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.application.AppManager;
import cn.dradeno.like3phone.inventory.bean.DeviceInfo;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 绑定店铺
 *
 */
public class BindActivity extends BaseActivity implements OnClickListener {

    /** 绑定信息  */
    private DeviceInfo bindInfo;
    /** 已保存的绑定信息 */
    private Map<String, Object> settings;
    /** 是否为第一次绑定 */
    private boolean firstBind;
    /** 数据库 */
    private SQLiteDatabase database;
    /**
     * Runs the database work off the main thread; each accepted scan submits one task.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private ProgressDialog progressDialog;
    /**
     * Built at field init on the main thread, so handleMessage runs on the UI thread. It reads
     * bindInfo, which onActivityResult sets before the background task posts here.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MemberOper.init(BindActivity.this, bindInfo.getDeviceId(), bindInfo.getIp());
			ToastUtils.showToast(R.string.scan_binding_succ, getApplication());
			Intent toSync = new Intent(BindActivity.this, SyncActivity.class);
			toSync.putExtra("ip" , bindInfo.getIp());
			// Request code 0 is what the RESULT_CANCELED branch in onActivityResult checks before
			// opening login.
			startActivityForResult(toSync, 0);
			if(null != progressDialog && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //是否为第一次绑定
        firstBind = getIntent().getBooleanExtra("first_bind", true);
        database = InventoryDbHelper.getInstance().getWritableDatabase();
        setContentView(R.layout.activity_bind_shop);
        settings = InventoryQueries.queryShopBinding(database);
        // When first_bind is false, the bind button is always wired, even if a binding is already
        // saved.
        if (!settings.isEmpty() && firstBind) {// 已绑定，直接跳到登录
            startLoginActivity();
        } else {
            // 绑定按钮
            findViewById(R.id.binding_user).setOnClickListener(this);
        }
    }

    private void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * In this file only the bind button registers this listener, so any click opens the scanner.
     * Request code 100 routes the result to onActivityResult.
     */
    @Override
    public void onClick(View v) {
        //跳转扫码界面
        startActivityForResult(new Intent(this, ScanCodeActivity.class), 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
        	progressDialog = new ProgressDialog(this);
            String qrCodeInfo = data.getExtras().get("result").toString();
            Gson gson = new Gson();
            // The scanned text is treated as JSON and mapped onto DeviceInfo by Gson; its fields
            // then fill the four binding columns below.
            bindInfo = gson.fromJson(qrCodeInfo, DeviceInfo.class);
            //保存扫描到的信息
            final ContentValues values = new ContentValues();
            values.put("shop_id", bindInfo.getDeviceId());
            values.put("shop_name", bindInfo.getName());
            values.put("ip_add", bindInfo.getIp());
            values.put("c_id", bindInfo.getClientId());
            // The dialog text tells a first bind apart from a rebind, which also clears data.
            if(firstBind){
            	progressDialog.setMessage(getResources().getString(R.string.binding));
            }else{
            	progressDialog.setMessage(getResources().getString(R.string.clear_data_ing));
            }
			progressDialog.show();
            //非首次绑定，先清空数据
            executor.execute(new Runnable() {

    			@Override
    			public void run() {
    				// Clearing and inserting run in order on the same background thread, so the
    				// dialog stays up across both steps until the handler dismisses it.
    				if (!firstBind) {
    		            InventoryQueries.dropAllTables(database);
    		        }
    	            //保存扫描到的信息到数据库中
    	            database.insert("binding_facility", null, values);
    	            // The remaining steps touch views and start activities, so they are handed
    	            // back to the main thread through the handler.
    	            handler.sendEmptyMessage(0);
    			}
    		});
            
        } else if (requestCode == 0 && resultCode == RESULT_CANCELED) {// 同步界面返回，跳到登录界面
            startLoginActivity();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back exits the whole app through AppManager instead of returning to a previous screen.
		AppManager.getInstance().exitApp(getApplicationContext());
	}
	
	
}
