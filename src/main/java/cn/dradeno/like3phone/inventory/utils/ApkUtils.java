/*
 * Reads the versionCode of an APK file on disk through PackageManager without installing it,
 * returning 0 when the archive cannot be parsed.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkUtils {
    public static int getApkVersionCode(PackageManager manager, String path) {
        int versionCode = 0;
        PackageInfo pInfo = manager.getPackageArchiveInfo(path, 0);
        if (pInfo != null) {
            versionCode = pInfo.versionCode;
        }
        return versionCode;
    }
}
