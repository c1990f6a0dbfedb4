/*
 * Prepares the local database from the master service, shows each step in infoView and closes
 * itself when done. onCreate starts a worker HandlerThread and sends the master check. From there
 * WorkerHandler runs each step off the main thread and posts its result to UiHandler, which picks
 * the next step. The steps are database setup using the host from the "ip" intent extra, a schema
 * sync when the database version is 1, then the table sync. Every outcome ends in finish(), with a
 * toast on failure.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.dradeno.database.api.DbHelper;
import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.member.DBProperties;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.member.MemberUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SyncActivity extends BaseActivity
{
	private HandlerThread workerThread;
	private WorkerHandler workerHandler;
	private UiHandler uiHandler;
	private TextView infoView;
	private TextView hintView;
	private DbHelper database;
	/**
	 * Static, so it is shared across instances and replaced in each onCreate.
	 */
	private static LogWriter logger;
	private String host;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);
		// Touches outside the window do not close it; with the empty onBackPressed, only the sync
		// chain ends this screen.
		this.setFinishOnTouchOutside(false);
		logger=new LogWriter("LikePhoneInventory.SyncActivity");
		logger.appendLine("start sync data");
		infoView = (TextView) findViewById(R.id.tv_info);
		hintView = (TextView) findViewById(R.id.tv_hint);
		workerThread = new HandlerThread("cn.dradeno.like3phone.inventory.activity.SyncActiivty.InitThread");
		workerThread.start();
		uiHandler = new UiHandler(this);
		workerHandler = new WorkerHandler(this, workerThread.getLooper());
		// host is read after the first message is sent, but it is still set in time. initDatabase
		// only runs once UiHandler, on the main thread, handles the master success, and that
		// cannot happen before onCreate returns.
		workerHandler.sendEmptyMessage(WorkerHandler.MSG_CHECK_MASTER);
		host = getIntent().getStringExtra("ip");

	}

	private void syncSchema()
	{
		uiHandler.obtainMessage(UiHandler.MSG_SYNC_SCHEMA_START).sendToTarget();

		// Runs on the worker thread; the version read from the local database is passed to the
		// master schema sync.
		int schemaVersion = InventoryQueries.getSchemaVersion(database);
		// A failed schema sync ends the screen as a failed data sync does.
		if (MemberOper.syncMasterSchema(database, schemaVersion, SyncActivity.this))
		{
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_SCHEMA_SUCCESS).sendToTarget();
		}
		else
		{
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
		}
	}

	private void syncData()
	{
		uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_START).sendToTarget();

		final List<SyncTable> masterTables = MemberOper.querySyncTimes();
		if (masterTables != null)
		{
			final List<String> tables = Arrays.asList(getResources().getStringArray(R.array.sync_tables));
			final List<SyncTable> localTables = InventoryQueries.querySyncTables(database);
			final List<SyncTable> needUpdates = MemberUtil.compareUpdates(localTables, masterTables, tables);
			// After the loop, i == size only when every table synced; an empty list syncs nothing
			// and succeeds. Each table downloads into its own cache directory, which is deleted
			// after the attempt.
			int i = 0;
			int size = needUpdates.size();
			for (i = 0; i < size; i++)
			{
				// Table i reports i before its download and i + 1 after; for example, 2 of 5
				// tables done shows 40 percent.
				uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_PROCESSING, i, size).sendToTarget();
				File tmpDir = new File(getCacheDir(), needUpdates.get(i).getName() + "-" + System.currentTimeMillis());
				if (!tmpDir.exists())
				{
					if (!tmpDir.mkdirs())
					{
						break;
					}
				}
				// Uses the database field set by initDatabase.
				if (MemberOper.syncMasterSingleTable(tmpDir, database, needUpdates.get(i)))
				{
					FileUtils.deleteRecursively(tmpDir);
					uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_PROCESSING, i + 1, size).sendToTarget();
				}
				else
				{
					FileUtils.deleteRecursively(tmpDir);
					break;
				}
			}
			if (i == size)
			{
				uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_SUCCESS).sendToTarget();
			}
			else
			{
				uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
			}
		}
		else
		{
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
		}
	}

	/**
	 * Step messages set a fixed string resource, and processing messages set a formatted
	 * percentage and hide hintView, which is never shown again; the step strings and percentages
	 * are also written to the log.
	 */
	private void updateProgress(Message message)
	{
		int resid = 0;
		String text = null;

		int what=message.what;
		int cur=message.arg1;
		int total=message.arg2;
		switch (what)
		{
			case UiHandler.MSG_CHECK_MASTER:
			{
				resid = R.string.splash_prepare_step_start_master;
				logger.appendLine(getResources().getString(R.string.splash_prepare_step_start_master));
			}
				break;
			case UiHandler.MSG_SYNC_SCHEMA_START:
			{
				resid = R.string.splash_prepare_step_check_schema_update;
				logger.appendLine(getResources().getString(R.string.splash_prepare_step_check_schema_update));
			}
				break;
			case UiHandler.MSG_SYNC_DATA_START:
			{
				resid = R.string.splash_prepare_step_check_data_update;
				logger.appendLine(getResources().getString(R.string.splash_prepare_step_check_data_update));
			}
				break;
			case UiHandler.MSG_SYNC_DATA_PROCESSING:
			{
				int value = 0;
				if (total != 0)
				{
					// Integer percentage; for example, cur 1 and total 3 give 33, and a total of 0
					// leaves the value at 0.
					value=(cur * 100 / total);
				}
				text = String.format(getResources().getString(R.string.splash_prepare_step_data_update), value);
				//显示文字并记录在文件中
				logger.append(String.valueOf(value)+" ");
			}
				break;


		}
		if (resid != 0)
		{
			infoView.setText(resid);
		}
		if (text != null)
		{
			infoView.setText(text);
			hintView.setVisibility(View.GONE);
		}
	}

	private void checkMasterService()
	{
		uiHandler.obtainMessage(UiHandler.MSG_CHECK_MASTER).sendToTarget();
		if (MemberOper.checkMasterServiceAvailable())
		{
			uiHandler.obtainMessage(UiHandler.MSG_CHECK_MASTER_SUCCESS).sendToTarget();
		}
		else
		{
			uiHandler.obtainMessage(UiHandler.MSG_CHECK_MASTER_ERROR).sendToTarget();
		}
	}

	private void showMessage(int resid)
	{
		showToast(getResources().getString(resid));
		logger.appendLine(getResources().getString(resid));
		logger.flush();
	}

	private void showToast(String message)
	{
		ToastUtils.showToast(message, getApplication());
	}

	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onDestroy()
	{
		// workerThread is always created in onCreate, so it is never null here.
		workerThread.quit();
		super.onDestroy();
	}

	private void initDatabase()
	{
		// Runs on the worker thread after a successful master check.
		final DBProperties props = MemberOper.checkDBMode();
		// When props is null a toast is shown and the screen ends as a failed sync.
		if (props == null)
		{
			showToast("props 为空");
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
		}
		else
		{
			// The host from the intent is set on the properties before they are saved and before
			// DBManager.init runs.
			props.setHost(host);
			DBManager.saveProperties(this.getApplicationContext(), props);
			DBManager.init(this.getApplicationContext());
			database = DBManager.getInstance().getDatabase();
			if (database == null)
			{
				uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
				showToast("database 为空");
			}
			else
			{
				// Version 1 leads to the schema sync and then the data sync; any other version
				// finishes the screen at once, without syncing.
				if (database.getVersion() == 1)
				{
					workerHandler.obtainMessage(WorkerHandler.MSG_SYNC_SCHEMA).sendToTarget();
				}
				else
				{
					finish();
				}
			}
		}
	}

	/**
	 * Created in onCreate, so it handles messages on the main thread. It routes step messages to
	 * updateProgress and turns each success into the next worker message. Every error shows a
	 * toast, writes a log line and finishes the screen.
	 */
	private static class UiHandler extends Handler
	{
		static final int MSG_CHECK_MASTER = 0;
		static final int MSG_CHECK_MASTER_SUCCESS = 1001;
		static final int MSG_CHECK_MASTER_ERROR = 2002;
		static final int MSG_INIT_DATABASE_ERROR = 2008;
		static final int MSG_SYNC_SCHEMA_START = 5;
		static final int MSG_SYNC_SCHEMA_SUCCESS = 7;
		static final int MSG_SYNC_DATA_SUCCESS = 99;
		static final int MSG_SYNC_DATA_ERROR = 2007;
		static final int MSG_SYNC_DATA_START = 8;
		static final int MSG_SYNC_DATA_PROCESSING = 9;

		private WeakReference<SyncActivity> activityRef;

		public UiHandler(SyncActivity activity)
		{
			activityRef = new WeakReference<SyncActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SyncActivity activity = activityRef.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					case MSG_CHECK_MASTER:
					case MSG_SYNC_SCHEMA_START:
					case MSG_SYNC_DATA_START:
					case MSG_SYNC_DATA_PROCESSING:
					case MSG_INIT_DATABASE_ERROR:
						activity.updateProgress(msg);
						break;
					case MSG_CHECK_MASTER_SUCCESS:
						activity.workerHandler.obtainMessage(WorkerHandler.MSG_INIT_DATABASE).sendToTarget();
						break;
					// Here a failed master check finishes the screen, unlike in StaffOpActivity,
					// which stays open.
					case MSG_CHECK_MASTER_ERROR:
						activity.showMessage(R.string.splash_prepare_step_connect_master_failed);
						activity.finish();
						break;
					case MSG_SYNC_SCHEMA_SUCCESS:
						activity.workerHandler.obtainMessage(WorkerHandler.MSG_SYNC_DATA).sendToTarget();
						break;
					case MSG_SYNC_DATA_ERROR:
						activity.showMessage(R.string.splash_prepare_step_data_update_failed);
						activity.finish();
						break;
					case MSG_SYNC_DATA_SUCCESS:
						activity.finish();
						logger.flush();
						break;
				}
			}
		}
	}

	/**
	 * Bound to the looper of workerThread, so each message runs one step off the main thread; a
	 * cleared weak reference drops the message and stops the chain.
	 */
	private static class WorkerHandler extends Handler
	{
		static final int MSG_INIT_DATABASE = 6;
		static final int MSG_CHECK_MASTER = 0;
		static final int MSG_SYNC_SCHEMA = 5;
		static final int MSG_SYNC_DATA = 8;

		private WeakReference<SyncActivity> activityRef;

		public WorkerHandler(SyncActivity activity, Looper looper)
		{
			super(looper);
			activityRef = new WeakReference<SyncActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SyncActivity activity = activityRef.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					case MSG_CHECK_MASTER:
						activity.checkMasterService();
						break;
					case MSG_INIT_DATABASE:
						activity.initDatabase();
						break;
					case MSG_SYNC_SCHEMA:
						activity.syncSchema();
						break;
					case MSG_SYNC_DATA:
						activity.syncData();
						break;
				}
			}
		}
	}
}
