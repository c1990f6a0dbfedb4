/*
 * Starts the system package installer for a staged APK and builds an intent that opens this
 * package's page in a market app. setApkPath must run before installApk, which reads the shared
 * static path. installApk checks the APK's versionCode through ApkUtils, starts the installer,
 * then calls AppManager's exitApp. getMarketIntent stands apart and returns null when nothing on
 * the device can open the market link.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

import cn.dradeno.like3phone.inventory.application.AppManager;

public class AppInstaller {

    private static String apkPath;

    public static void setApkPath(String apkPath) {
        AppInstaller.apkPath = apkPath;
    }

    public static boolean installApk(Context c) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Becomes the return value, true only when the version check passed and the installer
        // activity was started.
        boolean onUpdate = false;
        File apk = new File(apkPath);
        // only installs when the APK's versionCode is above 72
        if (ApkUtils.getApkVersionCode(c.getPackageManager(), apk.toString()) > 72) {
            onUpdate = true;
            try {
                String[] command = {"chomd", "777", apk.toString()};
                new ProcessBuilder(command).start();
            } catch (Exception e) {
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(c, "cn.dradeno.like3phone.inventory.fileProvider", apk);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + apk.toString()),
                        "application/vnd.android.package-archive");
                // setFlags replaces the flags, so this branch carries only NEW_TASK and the N+
                // branch carries only the read grant.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            c.startActivity(intent);
            AppManager.getInstance().exitApp(c);
        }
        return onUpdate;
    }

    /**
     * 组装一个intent用于跳转市场app
     */
    public static Intent getMarketIntent(Context c) {
        PackageManager pm = c.getPackageManager();
        String packageName = "cn.dradeno.like3phone.inventory";
        String uri = String.format("market://woyou.market/appDetail?packageName=%s", packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category added above.
        // An empty list gives null, so callers must check the result before startActivity.
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean existWoyouMarket;
        existWoyouMarket = appList.size() > 0;
        Intent result = null;
        if (existWoyouMarket) {
            result = intent;
        }
        return result;

    }
}
