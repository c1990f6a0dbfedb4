/*
 * Downloads the upgrade APK described by the upgradeinfo extra, checks its SHA-1 and hands it to
 * the installer. Without write access to external storage, it opens the app's settings page
 * instead of downloading. The download runs on the executor and reports through two main-thread
 * handlers: progressHandler updates the bar and the percentage text, and completeHandler installs
 * the file or shows an error. The file is stored as like3phone/version/sha1 under external
 * storage, and completeHandler rebuilds that same path for AppInstaller.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradeno.net.DownloadProgressListener;
import cn.dradeno.net.download.DownloadRequest;
import cn.dradeno.net.download.DownloadResultHelper;
import cn.dradeno.net.http.Downloader;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.application.AppManager;
import cn.dradeno.like3phone.inventory.bean.SyncState;
import cn.dradeno.like3phone.inventory.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.inventory.utils.AppInstaller;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载更新apk包界面
 * 
 */
public class DownloadActivity extends BaseActivity implements OnClickListener {
	private ProgressBar progressBar;
	private TextView updateText;
	private UpgradeInfo upgradeInfo;
	private File downloadDir;
	/**
	 * msg.obj carries a Boolean that is true only when the download succeeded and the hash
	 * matched.
	 */
	private Handler completeHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean isSuccess = (boolean) msg.obj;
			if (isSuccess) {
				AppInstaller.setApkPath(downloadDir + "/" + upgradeInfo.getVersion() + "/" + upgradeInfo.getSha1());
				// When installApk returns false, the version-error toast shows and this screen
				// closes. When it returns true, AppManager finishes all activities.
				if (!AppInstaller.installApk(DownloadActivity.this)) {
					ToastUtils.showToast(getResources().getString(R.string.version_code_err), DownloadActivity.this);
					finish();
				} else {
					AppManager.getInstance().finishAllActivities();
				}
			} else {
				// A failed or mismatched download leaves this screen open with the failure toast.
				ToastUtils.showToast(getResources().getString(R.string.down_fail), DownloadActivity.this);
			}
		};
	};

	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			SyncState state = (SyncState) msg.obj;
			long total = state.startTime;
			long current = state.endTime;
			// Integer percentage with a guard against dividing by zero. For example, current 250
			// and total 1000 give 25, and a total of 0 shows 0.
			int precent = total == 0 ? 0 : (int) (current * 100.0 / total);
			updateText.setText(getResources().getString(R.string.downloading, String.valueOf(precent), "%"));
			// The bar uses int casts of the long values for its max and progress.
			progressBar.setMax((int) total);
			progressBar.setProgress((int) current);
		}
	};
	private ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		// Outside touches don't close the screen, and with the empty onBackPressed the user can't
		// dismiss it during the download.
		setFinishOnTouchOutside(false);
		if (hasStoragePermission()) {
			// The folder sits at the external storage root; mkdirs also creates any missing
			// parents.
			downloadDir = new File(Environment.getExternalStorageDirectory(), "like3phone");
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}

			updateText = (TextView) findViewById(R.id.update_text);
			progressBar = (ProgressBar) findViewById(R.id.pb_update_progress);

			findViewById(R.id.linear_progress).setVisibility(View.VISIBLE);

			upgradeInfo = (UpgradeInfo) getIntent().getSerializableExtra("upgradeinfo");

			startDownload();
		} else {
			openAppSettings();
		}
	}

	/**
	 * 打开应用管理界面  开启存储存储权限
	 */
	private void openAppSettings() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// API 9 and up open the app-details settings for this package. The older branch names the
		// InstalledAppDetails class directly and passes the package as an extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
		}
		startActivity(intent);
	}

	private void startDownload() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				File versionDir = new File(downloadDir, upgradeInfo.getVersion());
				if (!versionDir.exists()) {
					versionDir.mkdir();
				}
				// The file is named after the expected hash, inside a folder named after the
				// version.
				File target = new File(versionDir, upgradeInfo.getSha1());
				String url = "";
				for (String host : upgradeInfo.getUrlPrefix()) {
					url = String.format("%s%s", host, upgradeInfo.getSha1());
				}
				DownloadRequest req = new DownloadRequest.Builder().url(url).file(target)
						.listener(new DownloadProgressListener() {
							@Override
							public void onProgress(long total, long current, boolean done) {
								Message progress = new Message();
								SyncState ss = new SyncState();
								ss.startTime = current;
								ss.endTime = total;
								ss.finished = done;
								progress.obj = ss;
								// Progress is posted only once the listener reports a positive
								// total.
								if (total > 0) {
									progressHandler.sendMessage(progress);
								}
							}
						}).build();

				Downloader downloader = new Downloader();
				// The download blocks this executor thread until it finishes; DownloadResultHelper
				// then reduces the result to a boolean.
				boolean isSuccess = DownloadResultHelper.isSuccess(downloader.execute(req));
				// A downloaded file whose hash differs from getSha1 is deleted and reported as a
				// failure, so it is never installed.
				if (isSuccess && !matchesSha1(target, upgradeInfo.getSha1())) {
					target.delete();
					isSuccess = false;
				}
				Message rsp = new Message();
				rsp.obj = isSuccess;
				completeHandler.sendMessage(rsp);
			}
		});
	}

	/**
	 * 校验下载文件的SHA-1
	 */
	private static boolean matchesSha1(File file, String expected) {
		// With no expected hash, the check fails before the file is opened.
		if (expected == null) {
			return false;
		}
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			in = new FileInputStream(file);
			// Reading in 8192-byte chunks keeps memory use fixed whatever the APK size.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking gives 0 to 255, formatted as two lowercase hex digits; for example, byte
				// -1 becomes ff, and the 20-byte digest becomes 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			// The expected value is trimmed and compared without regard to case.
			return sb.toString().equalsIgnoreCase(expected.trim());
		} catch (Exception e) {
			// Any error while opening, reading or hashing, such as a missing file, counts as a
			// mismatch.
			return false;
		} finally {
			// The stream is closed in every case; a failure on close is ignored because the result
			// is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 *	是否有存储的权限
	 */
	private boolean hasStoragePermission() {
		PackageManager pm = getPackageManager();
		// Asks PackageManager whether this package holds WRITE_EXTERNAL_STORAGE.
		return PackageManager.PERMISSION_GRANTED == pm
				.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName());
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Empty body, so Back does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
