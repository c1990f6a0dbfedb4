/*
 * Handles a scanned code that names a master device. The text must contain a comma, parse as
 * DeviceInfo JSON, and give an ip on the same subnet as this device's Wi-Fi ip. checkAppVersion
 * then asks the master for its module list on a new thread, finds the LK3_APP_IVTY entry and
 * compares its version with a hard-coded release string. The outcome reaches resultHandler on the
 * main thread. On a match, the raw scan text and the master ip go back to the caller through
 * setResult.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.DeviceInfo;
import cn.dradeno.like3phone.inventory.bean.sysModule.SysModules;
import cn.dradeno.like3phone.inventory.bean.sysModule.SysModulesApp;
import cn.dradeno.like3phone.inventory.bean.sysModule.SysModulesData;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.JsonUtils;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.zxing.Result;

import java.util.List;

/**
 * 描述: 扫码页面 对主机信息进行验证和配置
 */
public class ScanCodeActivity extends ScanBaseActivity implements View.OnClickListener {
    /**
     * Only MSG_VERSION_ILLEGAL and MSG_SCAN_OK have their own branch in resultHandler. Any other
     * code, including a message left at what 0, falls to the generic error toast.
     */
    private static int MSG_VERSION_ILLEGAL = 1;    //版本id不存在
    private static int MSG_SCAN_OK = 2;    //扫码成功
    private static int MSG_VERSION_MISMATCH = 3;    //版本不匹配
    private static int MSG_OTHER_ERROR = 4;        //其他错误
    private ProgressDialog progressDialog;
    private String scanContent = "";
    /**
     * Set in handleDecode and later read by resultHandler for the ip, so it is always assigned
     * before checkAppVersion starts.
     */
    private DeviceInfo scanResult;
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed first for every outcome. Only the illegal-version and
            // success cases close the screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (msg.what == MSG_VERSION_ILLEGAL) {    //版本id在服务器上没有找到
                ToastUtils.showToast(R.string.version_illegal, getApplicationContext());
                finish();
            } else if (msg.what == MSG_SCAN_OK) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // "result" holds the raw scanned JSON text, not the parsed object.
                bundle.putString("result", (String) msg.obj);
                bundle.putString("ip", scanResult.getIp());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtils.showToast(getResources().getString(R.string.other_error), getApplicationContext());
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.binding_user_linear;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.scan_back).setOnClickListener(this);
    }

    /**
     * 参数处理和验证
     *
     * @param result 扫描后的结果对象
     * @param bitmap 扫描生成的bitmap对象
     */
    @Override
    public void handleDecode(Result result, Bitmap bitmap) {
        super.handleDecode(result, bitmap);
        scanContent = result.getText();
        // An empty scan closes the screen. A malformed one only shows a toast and leaves the
        // scanner open for another try.
        if ("".equals(scanContent)) {
            ToastUtils.showToast(R.string.scan_err, getApplication());
            finish();
        } else {
            // The comma check rejects text before Gson ever parses it.
            if (!scanContent.contains(",")) {  //不符合格式
                ToastUtils.showToast(R.string.scan_err, getApplication());
                return;
            }
            Gson gson = new Gson();
            try {
                scanResult = gson.fromJson(scanContent, DeviceInfo.class);
            } catch (JsonParseException e) {  //不是主机的JSON
                ToastUtils.showToast(R.string.scan_err, getApplication());
                return;
            }
            // MemberOper is pointed at the scanned device id and ip before the version check
            // queries the master.
            MemberOper.init(this, scanResult.getDeviceId(), scanResult.getIp());
            // 判断当前设备Ip地址和服务器地址网络段是否相同,不相同则提示相关信息
            if (AppUtils.isSameSubnet(AppUtils.getWifiIpAddress(), scanResult.getIp())) {
                // 相同 可以继续
                checkAppVersion(scanContent);
            } else {
                // 不相同 不可继续登陆 更改IP地址或者更换对应的服务器
                ToastUtils.showToast(R.string.no_same_ip, getApplication());
            }
        }
    }

    /**
     * 校验库存点的产品版本
     */
    private void checkAppVersion(final String scanData) {
        progressDialog = new ProgressDialog(ScanCodeActivity.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getString(R.string.checking_app));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // An empty reply sends the message with what 0, which resultHandler shows as the
                // generic error.
                String moduleJson = MemberOper.getMasterModules(); //获取主控模块信息
                if (moduleJson.isEmpty()) {
                    resultHandler.sendMessage(msg);
                } else {
                    SysModules modules = JsonUtils.fromJson(moduleJson, SysModules.class);
                    SysModulesData data = modules.getData();
                    String moduleVersion = "";
                    List<SysModulesApp> appList = data.getApps();
                    // If several entries carry this module id, the last one's version wins. If
                    // none do, the version stays empty.
                    for (SysModulesApp app : appList) {
                        if (app.getModuleId().equals("LK3_APP_IVTY")) {
                            moduleVersion = app.getVersion();
                        }
                    }

                    // Example: a master reporting exactly the hard-coded release passes. Any other
                    // non-empty version sends MSG_VERSION_MISMATCH with that version in obj, which
                    // resultHandler shows as the generic error without closing the screen.
                    if (moduleVersion.isEmpty()) {
                        msg.what = MSG_VERSION_ILLEGAL;
                    } else if ("1.0.72".equals(moduleVersion)) {
                        msg.what = MSG_SCAN_OK;
                        msg.obj = scanData;
                    } else {
                        msg.what = MSG_VERSION_MISMATCH;
                        msg.obj = moduleVersion;
                    }
                    resultHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The back control finishes without setResult, so the caller receives no RESULT_OK.
        if (v.getId() == R.id.scan_back) {
            finish();
        }
    }
}
