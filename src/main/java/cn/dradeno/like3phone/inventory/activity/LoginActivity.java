/*
 * Signs a staff member in on a device already bound to a shop's master. onCreate reads the stored
 * binding (shop name, shop id, master ip), starts the member service, binds the upgrade-check
 * service, initialises MemberOper and the database settings, and prepares a background ping loop.
 * performLogin checks the input fields and the Wi-Fi subnet, then sends the shop id, the staff
 * number and an MD5 digest of the password to the master on the executor. The reply is posted to
 * loginHandler. On success, loginHandler looks the staff member up locally, stores their details
 * in the login_info preferences and opens StaffOpActivity. Ping failures from the check thread
 * reach the same handler and close the progress dialog.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradeno.net.client.ConnectionManager;
import cn.dradeno.net.ServerAddress;
import cn.dradeno.messaging.util.MessageCodec;
import cn.dradeno.messaging.protocol.MemberLoginResult;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.application.AppManager;
import cn.dradeno.like3phone.inventory.bean.DownloadRecord;
import cn.dradeno.like3phone.inventory.bean.DownloadRecordTemplate;
import cn.dradeno.like3phone.inventory.bean.SpecInfo;
import cn.dradeno.like3phone.inventory.bean.UploadRecord;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.member.DBProperties;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.service.CheckUpgradeService;
import cn.dradeno.like3phone.inventory.service.MemberService;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.SpUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.utils.TimeUtils;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.utils.UiTool;

import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Message codes read by loginHandler. The login worker and the ping thread both post to that
     * handler, so these values must stay distinct.
     */
    private static int MSG_LOGIN_RESULT = 1;    //登陆验证结果
    private static int MSG_PING_FAILED = 2;    //心跳失败
    private SQLiteDatabase database;
    private Map<String, Object> loginInfo;
    private TextView shopNameView, switchUserView;
    private EditText staffNumberInput, staffPwdInput;
    private ProgressDialog progressDialog;
    private int shopId;
    private String ipAddress = "";
    private LogWriter logger;
    private HandlerThread checkThread;
    private Handler checkHandler;
    private Intent memberServiceIntent;
    private Intent checkUpgradeIntent;
    /**
     * A cached pool creates threads as needed, so every performLogin call that passes validation
     * gets a worker for its blocking login request.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * These callbacks only log. The binding itself, made with BIND_AUTO_CREATE, is what keeps
     * CheckUpgradeService running while this activity holds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("0805", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("0805", "onServiceDisconnected");
        }
    };

    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity, the
     * main thread. Background workers reach the UI only by posting here.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOGIN_RESULT) {
                // msg.obj carries the Boolean set by the login worker. It is true only when the
                // master's result code was 0.
                boolean result = (Boolean) msg.obj;
                if (!result) {   //登陆失败
                    ToastUtils.showToast(getResources().getString(R.string.num_pwd_error), LoginActivity.this);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else {
                    // 登陆成功
                    ThreadUtil.runInBackground(new Runnable() {
                        // The staff lookup reads the local database, so it runs in the background.
                        // It then switches to the main thread for the toasts, the preferences and
                        // the navigation.
                        SpecInfo staff;

                        @Override
                        public void run() {
                            // 查询员工信息
                            try {
                                // Reads the staff number from the field again instead of reusing
                                // the value sent at login. It is matched against the shop id from
                                // the binding.
                                staff = InventoryQueries.findStaff(staffNumberInput.getText().toString().trim(), shopId);
                            } catch (Exception e) {
                                UiTool.getInstance().logException(e, "LoginActivity", R.string.error_load_data_failed_do_again);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                return;
                            }
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null staff means no matching local row. A row whose name
                                    // is null is reported separately, with its own message.
                                    if (staff == null) {
                                        ToastUtils.showToast(getResources().getString(R.string.table_not_sync), LoginActivity.this);
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        return;
                                    }
                                    if (staff.getName() == null) {
                                        ToastUtils.showToast(getResources().getString(R.string.staff_not_sync), LoginActivity.this);
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        return;
                                    }
                                    logger.appendLine(TimeUtils.getCurrentTimeSeconds() + " end login result = ture");
                                    logger.flush();
                                    ToastUtils.showToast(getResources().getString(R.string.login_success), LoginActivity.this);
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Intent intent = new Intent(LoginActivity.this, StaffOpActivity.class);
                                    // Saves the staff row in login_info for later screens. As this
                                    // code maps it, staff_id comes from getName, staff_name from
                                    // getSpec and staff_num from getUnit.
                                    SpUtils spUtils = SpUtils.getInstance("login_info");
                                    spUtils.putString("staff_id", staff.getName());
                                    spUtils.putString("staff_name", staff.getSpec());
                                    spUtils.putString("staff_num", staff.getUnit());
                                    spUtils.putInt("shop_id", shopId);
                                    startActivity(intent);  //开启主页面
                                }
                            });
                        }
                    });
                }
            } else if (msg.what == MSG_PING_FAILED) {
                // 心跳失败 关闭进度
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (loginInfo != null && loginInfo.isEmpty()) {

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The writable database is opened first so the binding query can run at once. The map it
        // returns must hold shopName, shopId and ip, or the toString calls below throw.
        database = InventoryDbHelper.getInstance().getWritableDatabase();
        setContentView(R.layout.activity_login);

        //查询主从机绑定信息
        loginInfo = InventoryQueries.queryShopBinding(database);

        //初始化所有View
        shopNameView = (TextView) findViewById(R.id.shop_name);
        switchUserView = (TextView) findViewById(R.id.switch_user);
        switchUserView.setOnClickListener(this);
        staffNumberInput = (EditText) findViewById(R.id.staff_number);
        staffPwdInput = (EditText) findViewById(R.id.staff_pwd);
        staffPwdInput.setOnEditorActionListener(this);

        //开始心跳线程  判断网络质量
        startPingThread();

        // The logger is created after startPingThread, which does not use it. performLogin
        // replaces it with a new writer on each attempt.
        logger = new LogWriter("LikePhoneInventory.LoginActivity");
        switchUserView.setVisibility(View.VISIBLE);
        shopNameView.setText(loginInfo.get("shopName").toString());
        // shopId is stored as text in the binding map and parsed here. A non-numeric value throws
        // NumberFormatException and onCreate stops.
        shopId = Integer.parseInt(loginInfo.get("shopId").toString());
        ipAddress = loginInfo.get("ip").toString();

        // 开启心跳服务
        startMemberService(ipAddress);
        //启动自检更新服务
        bindUpgradeService();
        //创建MemberOper实例
        MemberOper.init(this, shopId, ipAddress);
        //初始化数据库
        initDatabase();

        logger.appendLine("start memberService and init memberOper");
        logger.appendLine("ipAddress = " + ipAddress + ", shopId = " + shopId);
        logger.flush();

        findViewById(R.id.login_tv).setOnClickListener(this);
        // setFlags replaces all of the paint's existing flags, so anti-aliasing is passed again
        // together with the underline.
        switchUserView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 初始化数据库
     */
    private void initDatabase() {
        // Stored DB settings are used when present. Otherwise they are requested from the master
        // through MemberOper, and their host is replaced with the bound ip. This relies on
        // MemberOper.init and ipAddress, both set in onCreate before this call.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (DBManager.loadProperties(getApplicationContext()) == null) {
                    DBProperties properties = MemberOper.checkDBMode();
                    if (properties == null) {
                        // When the master returns no settings, DBManager stays uninitialised. The
                        // exception is thrown on the background thread, not in onCreate.
                        throw new RuntimeException("cannot init database without props...");
                    }

                    //指定DBProps中的host与主机相同
                    properties.setHost(ipAddress);

                    // The settings are saved first, so later launches take the else branch and
                    // skip asking the master.
                    DBManager.saveProperties(getApplicationContext(), properties); //保存属性设置
                    DBManager.init(getApplicationContext()); //初始化数据库控制器
                } else {
                    DBManager.init(getApplicationContext()); //如果已存在属性设置，则直接根据其初始化数据库控制器
                }
            }
        });
    }

    /**
     * 登陆 或者 切换用户
     *
     * @param v 要点击的view
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_tv) {   //登陆
            performLogin();
        } else if (v.getId() == R.id.switch_user) { //切换用户 需要先销毁心跳线程
            // A non-null checkHandler means startPingThread ran, so checkThread exists. Quitting
            // it ends the ping loop before opening BindActivity.
            if (checkHandler != null) {
                checkThread.quit();
            }
            Intent intent = new Intent(this, BindActivity.class);
            intent.putExtra("first_bind", false);
            startActivity(intent);
        }
    }

    /**
     * 开启主从心跳服务
     *
     * @param ipAddress 主从ip
     */
    private void startMemberService(String ipAddress) {
        // Started rather than bound, so MemberService keeps running until onDestroy or
        // onBackPressed stops it. The extras carry the master ip, the shop id and a hard-coded
        // release string.
        memberServiceIntent = new Intent(this, MemberService.class);
        memberServiceIntent.putExtra("EXTRA_NETWORK_IPADD", ipAddress);
        memberServiceIntent.putExtra("EXTRA_SHOP", shopId);
        memberServiceIntent.putExtra("EXTRA_RELEASE_VERSION", "1.0.72");
        startService(memberServiceIntent);
    }

    /**
     * 绑定自检更新服务
     */
    private void bindUpgradeService() {
        checkUpgradeIntent = new Intent(this, CheckUpgradeService.class);
        checkUpgradeIntent.putExtra("EXTRA_SHOP", shopId);
        // BIND_AUTO_CREATE creates the service on bind. The matching unbindService calls are in
        // onDestroy and onBackPressed.
        bindService(checkUpgradeIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d("0805", "startCheckUpgrade: bindService");
    }

    /**
     * 登陆操作
     */
    private void performLogin() {
        logger = new LogWriter("LikePhoneInventory.LoginActivity");
        // The dialog is built once and reused across attempts, and its message is reset each time.
        if (progressDialog == null) {   //弹出进度对话框 提示"登陆中.."
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(getResources().getString(R.string.logining));
        logger.appendLine(TimeUtils.getCurrentTimeSeconds() + " start Login");
        final String userName = staffNumberInput.getText().toString().trim();
        final String password = staffPwdInput.getText().toString().trim();
        // The empty-field checks run before the dialog is shown, so a blank field only produces a
        // toast.
        if (userName.isEmpty()) {
            ToastUtils.showToast(getResources().getString(R.string.input_login_num), getApplicationContext());
        } else if (password.isEmpty()) {
            ToastUtils.showToast(getResources().getString(R.string.input_login_pwd), getApplicationContext());
        } else {
            progressDialog.show();
            // 判断当前设备Ip地址和服务器地址网络段是否相同,不相同则提示相关信息
            if (AppUtils.isSameSubnet(AppUtils.getWifiIpAddress(), ipAddress)) {
                // 相同 可以继续
                final String password_md = Hashing.md5().hashString(password, Charset.forName("UTF-8")).toString();
                // The request carries the shop id, the staff number as name and the MD5 hex digest
                // of the password as code. The plain password is used here only to compute that
                // digest.
                final UploadRecord record = new UploadRecord();
                record.setShopId(shopId);
                record.setName(userName);
                record.setCode(password_md);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        // This is a blocking call to the master, hence the executor. The reply's
                        // data bytes are MessagePack-decoded into a DownloadRecord.
                        MemberLoginResult result = MemberOper.performLogin(record);
                        DownloadRecord download = MessageCodec.decode(new MessagePack(), result.getData(),
                                new DownloadRecordTemplate());
                        if (download != null) {
                            // download.getName() is used as the master ip. getCode(), when
                            // present, packs the server address as three colon-separated parts.
                            ConnectionManager.getInstance().setMasterIp(download.getName());
                            String code = download.getCode();
                            if (code != null) {
                                String[] parts = code.split(":");
                                String ip = parts[0];
                                String port = parts[1].replace("//", "");
                                String protocol = parts[2];
                                ServerAddress serverAddress = new ServerAddress(ip, port, protocol);
                                ConnectionManager.getInstance().setServerAddress(serverAddress);
                            }
                        }
                        // The client id is set whether or not the login succeeded. It is the
                        // device serial with a "mob:" prefix.
                        ConnectionManager.getInstance().setClientId("mob:" + Build.SERIAL);
                        // Only result code 0 counts as success. The outcome goes back to the main
                        // thread through loginHandler.
                        boolean loginResult = result.getCode() == 0;
                        msg.what = MSG_LOGIN_RESULT;
                        msg.obj = loginResult;
                        loginHandler.sendMessage(msg);
                    }
                });
            } else {
                // 不相同 不可继续登陆 更改IP地址或者更换对应的服务器
                ToastUtils.showToast(R.string.no_same_ip, getApplication());
                // The dialog was already shown above, so it must be dismissed here when the
                // subnets differ.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * 开启心跳线程
     */
    private void startPingThread() {
        // A single HandlerThread serves every ping round. Each message it receives starts one
        // round, whatever its what value.
        checkThread = new HandlerThread("CheckThread");
        checkThread.start();
        checkHandler = new Handler(checkThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                boolean pingResult = false;
                int i = 0;
                // Each round makes up to three attempts. On the first success it sleeps 1 s and
                // stops. Each failure waits 333 ms, so three failures take about 1 s.
                while (i < 3) {
                    if (MemberOper.pingMaster()) {
                        pingResult = true;
                        sleep(1000);
                        break;
                    } else {
                        sleep(333);
                    }
                    i++;
                }
                // A successful round reposts with a 3 s delay, so with the 1 s sleep checks repeat
                // about every 4 s. After a failed round nothing is reposted, and the loop stays
                // idle until onResume posts again.
                if (!pingResult) {
                    loginHandler.sendEmptyMessage(MSG_PING_FAILED);
                } else {
                    //继续ping
                    checkHandler.sendEmptyMessageDelayed(1000, 3000);
                }
            }
        };
    }

    /**
     * InterruptedException is swallowed, so an interrupted wait just returns early and the ping
     * round carries on.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a ping round 3 s after the screen becomes visible, including the first time after
        // onCreate. The what value 1000 is not read by the ping handler.
        if (checkHandler != null) {
            checkHandler.sendEmptyMessageDelayed(1000, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (memberServiceIntent != null) {
            stopService(memberServiceIntent);
        }
        if (checkUpgradeIntent != null) {
            unbindService(serviceConnection);
            Log.d("0805", "onDestroy: unbindService");
        }
        // The ping thread is quit here and also when switching user.
        if (checkHandler != null) {
            checkThread.quit();
        }
    }

    /**
     * 因为上面两个service都开了,所以销毁
     */
    @Override
    public void onBackPressed() {
        if (memberServiceIntent != null) {
            stopService(memberServiceIntent);
        }
        if (checkUpgradeIntent != null) {
            unbindService(serviceConnection);
            // 已解绑 onDestroy中不再重复解绑
            checkUpgradeIntent = null;
        }
        // Exits the whole app through AppManager before the default back handling runs.
        AppManager.getInstance().exitApp(this);
        super.onBackPressed();
    }

    /**
     * 键盘输入完成
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's search action in the password field logs in. Returning false leaves the
        // event unconsumed, so default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performLogin();
        }
        return false;
    }
}
