/*
 * Shows an upgrade prompt whose text comes from the launching intent, and lets the user upgrade or
 * dismiss it. With setFinishOnTouchOutside(false) and an empty onBackPressed, the two buttons are
 * the only way to act on it.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.utils.AppInstaller;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;

public class UpgradeHintActivity extends Activity implements View.OnClickListener
{
	private TextView upgradeButton;

	private TextView cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upgrade_hint_activity);
		setFinishOnTouchOutside(false);

		String hint = getIntent().getStringExtra("hint");
		int type = getIntent().getIntExtra("type", 0);
		((TextView) findViewById(R.id.alert_hint)).setText(hint);
		upgradeButton = (TextView) findViewById(R.id.upgrade);
		upgradeButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.cancel_upgrade);
		cancelButton.setOnClickListener(this);

		// Type 1 hides cancel, so upgrading is the only choice; any other value, including the
		// default 0 when the extra is absent, keeps both buttons.
		if (type == 1) {
			cancelButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.upgrade) {
			startUpgrade();
		} else {
			finish();
		}
	}

	/**
	 * 开始升级
	 * 品牌匹配时启动应用市场，否则打开下载页面并关闭当前页面
	 */
	public void startUpgrade()
	{
		if (TextUtils.equals(SystemProperties.get("ro.product.brand"),
				getResources().getString(R.string.sunmi))) {
			Intent intent = AppInstaller.getMarketIntent(getApplicationContext());
			// Without a market intent, only a toast is shown and the prompt stays open; this
			// branch never finishes the activity.
			if (intent != null) {
				startActivity(intent);
			} else {
				ToastUtils.showToast(getResources().getString(R.string.market_error),
						getApplicationContext());
			}
		} else {
			Intent intent = new Intent(this, DownloadActivity.class);
			// The serialized upgrade info is passed on under the same key it arrived with.
			intent.putExtra("upgradeinfo", getIntent().getSerializableExtra("upgradeinfo"));
			this.startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
	}
}
