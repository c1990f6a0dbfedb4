/*
 * Runs a background check of this app's module version and, on the main thread, either opens an
 * upgrade screen or shows a toast. onCreate starts an UpgradeChecker thread that reads the master
 * module JSON from MemberOper, finds the entry with module id "LK3_APP_IVTY" and fills the shared
 * upgradeInfo with the URL prefix, SHA-1 and version. The thread reports each result to the
 * handler as a Message whose what code picks the action. onDestroy and onUnbind only set the
 * checker's stop flag, which the loop reads at its next test.
 */
package cn.dradeno.like3phone.inventory.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.activity.UpgradeHintActivity;
import cn.dradeno.like3phone.inventory.bean.sysModule.SysModules;
import cn.dradeno.like3phone.inventory.bean.sysModule.SysModulesApp;
import cn.dradeno.like3phone.inventory.bean.sysModule.SysModulesData;
import cn.dradeno.like3phone.inventory.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.utils.JsonUtils;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;

public class CheckUpgradeService extends Service {
    private int shopId;
    /**
     * These what codes link the checker thread's messages to the branches in handleMessage, so a
     * new code needs a matching branch there.
     */
    private static int forceUpgradeWhat = 3;
    private static int cancelUpgradeWhat = 4;
    private static int noLicenseWhat = 6;
    private UpgradeChecker checker;

    /**
     * Wait between checks in milliseconds: 3,600,000 ms is one hour.
     */
    private static int checkInterval = 3600000;

    /**
     * One instance is filled by the checker thread and sent as message.obj, and the handler then
     * reads it on the main thread.
     */
    private UpgradeInfo upgradeInfo = new UpgradeInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        checker = new UpgradeChecker();
        Log.d("0805", "onCreate: CheckUpgradeService");
        // The check runs off the main thread because it parses JSON and sleeps for up to an hour
        // at a time.
        new Thread(checker).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0. START_REDELIVER_INTENT asks the system to restart a killed
        // service and hand it this same intent again.
        shopId = intent.getIntExtra("EXTRA_SHOP", 0);
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {
        checker.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("0805", "onBind: ");
        shopId = intent.getIntExtra("EXTRA_SHOP", 0);
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("0805", "");
        checker.stop();
        return super.onUnbind(intent);
    }

    private class UpgradeChecker implements Runnable {
        private boolean stopped = false;

        @Override
        public void run() {
            LogWriter writer = new LogWriter("LikePhoneInventory.CheckUpgradeService");
            writer.append("upgradeRunnable start");
            writer.flush();
            // The loop repeats only while the reported version matches. Every other outcome either
            // sets stopped or breaks out.
            while (!stopped) {
                synchronized (this) {
                    Message message = handler.obtainMessage();
                    // It starts empty, so if no app entry matches, the noLicense branch below is
                    // taken.
                    String version = "";
                    String data = MemberOper.getMasterModules();
                    if (!data.isEmpty()) {
                        SysModulesData sysModulesData = JsonUtils.fromJson(data, SysModules.class).getData();
                        upgradeInfo.setUrlPrefix(sysModulesData.getUrlPrefix());
                        // If several entries match, the last one sets the version and SHA-1.
                        for (SysModulesApp app : sysModulesData.getApps()) {
                            if (app.getModuleId().equals("LK3_APP_IVTY")) {
                                version = app.getVersion();
                                upgradeInfo.setSha1(app.getSha1());
                                upgradeInfo.setVersion(version);

                            }
                        }
                        // The version is empty when no module matched or when the matching module
                        // reported an empty version.
                        if (version.isEmpty()) {
                            message.what = noLicenseWhat;
                            handler.sendMessage(message);
                            stop();
                        } else {
                            // With a reported "1.0.72" the thread sleeps an hour and then fetches
                            // again. Any other value, such as "1.0.73", sends a force-upgrade
                            // message with upgradeInfo and ends the loop.
                            if ("1.0.72".equals(version)) {
                                // The sleep runs inside the synchronized block, so the checker's
                                // lock is held for the whole wait.
                                sleep(checkInterval);
                            } else {
                                message.what = forceUpgradeWhat;
                                message.obj = upgradeInfo;
                                handler.sendMessage(message);
                                stop();
                            }
                        }
                    } else {
                        sleep(checkInterval);
                        // without master modules the check ends after one wait
                        break;
                    }
                }
            }
        }

        /**
         * An interrupt just ends the wait early, and the loop then tests the flag again.
         */
        private void sleep(long interval) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                // just continue
            }
        }

        /**
         * This only sets the flag, so a sleeping thread finishes its current wait before it sees
         * it.
         */
        public void stop() {
            this.stopped = true;
        }
    }

    /**
     * The handler is built on the thread that constructs the service, the main thread, so
     * handleMessage and startActivity run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == forceUpgradeWhat) {
                UpgradeInfo info = (UpgradeInfo) msg.obj;
                Intent intent = new Intent(CheckUpgradeService.this, UpgradeHintActivity.class);
                intent.putExtra("hint", getResources().getString(R.string.version_force_upgrade, info.getVersion()));
                // Type 1 marks a forced upgrade, while the cancel branch sends 0.
                intent.putExtra("type", 1);
                intent.putExtra("upgradeinfo", info);
                // A Service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
                // start an activity from it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (msg.what == cancelUpgradeWhat) {
                UpgradeInfo info = (UpgradeInfo) msg.obj;
                Intent intent = new Intent(CheckUpgradeService.this, UpgradeHintActivity.class);
                intent.putExtra("hint", getResources().getString(R.string.version_cancel_upgrade, info.getVersion()));
                intent.putExtra("type", 0);
                intent.putExtra("upgradeinfo", info);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (msg.what == noLicenseWhat) {
                ToastUtils.showToast(getResources().getString(R.string.no_license), getApplicationContext());
            }
        }
    };
}
