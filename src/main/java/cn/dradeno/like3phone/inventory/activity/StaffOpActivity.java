/*
 * Staff home screen: it shows the logged-in staff name and number from the "login_info"
 * preferences and runs a chain of steps that ends at InventoryResultActivity. A tap on the
 * inventory entry first runs CheckCountTask to look for negative BOM stock. If there is none,
 * WorkerHandler and UiHandler pass messages back and forth to check the master service, open the
 * database, sync the schema and sync the tables. A good sync leads to the mode dialog, then
 * SearchTask, then either the result screen or a choice of division.
 */
package cn.dradeno.like3phone.inventory.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.database.api.DbHelper;
import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.GoodsItem;
import cn.dradeno.like3phone.inventory.bean.LabeledItem;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.upload.UploadLogTask;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.like3phone.inventory.utils.SpUtils;
import cn.dradeno.like3phone.inventory.utils.ThreadUtil;
import cn.dradeno.like3phone.inventory.utils.ToastUtils;
import cn.dradeno.like3phone.inventory.utils.UiTool;
import cn.dradeno.like3phone.inventory.widget.dialog.ChoiceDialog;
import cn.dradeno.like3phone.inventory.widget.item.ItemInfo;
import cn.dradeno.like3phone.inventory.widget.progress.LoadingDialog;
import cn.dradeno.like3phone.inventory.widget.tip.TipDialog;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.member.MemberUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StaffOpActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener
{
	private LinearLayout inventoryLayout;
	private TextView logoutView;
	private TextView staffNameView;
	private TextView staffNumView;
	/**
	 * True from CheckCountTask.onPreExecute until its onPostExecute, so taps on the inventory
	 * entry during the stock check start no second task.
	 */
	private boolean checking = false;
	private String staffNum;
	private int shopId;
	/**
	 * Set only when a division is picked from the multi-division dialog; the copy other code can
	 * read is the one saveDivisionId writes under division_id.
	 */
	private String divisionId; // 仓库名称
	/**
	 * Static, so it is shared by every instance of this activity; it is replaced each time
	 * initData runs and used by handleProgress, showMessage and the success step.
	 */
	private static LogWriter logger;
	/**
	 * Built once in initData with a 0 percent message, shown when the stock check passes and
	 * updated by handleProgress; its negative button finishes this screen.
	 */
	private TipDialog syncDialog;

	/**
	 * Created on the first sync run and kept for later runs, then quit in onDestroy; WorkerHandler
	 * runs every sync step on it, one message at a time.
	 */
	private HandlerThread initThread;
	private WorkerHandler workerHandler;
	private UiHandler uiHandler;
	/**
	 * Set by initDatabase and again just before syncSchema, both on the worker thread; read by
	 * syncSchema and syncData.
	 */
	private DbHelper database;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff_op);
		bindViews();
		// Runs after bindViews because it writes into the name and number views.
		initData();
	}

	//绑定View
	private void bindViews()
	{
		inventoryLayout = (LinearLayout) findViewById(R.id.ll_inventory);
		logoutView = (TextView) findViewById(R.id.tv_logout);
		inventoryLayout.setOnClickListener(this);
		inventoryLayout.setOnLongClickListener(this);
		logoutView.setOnClickListener(this);
		staffNameView = (TextView) findViewById(R.id.tv_staff_name);
		staffNumView = (TextView) findViewById(R.id.tv_staff_num);
	}

	//初始化数据
	private void initData()
	{
		SpUtils sp = SpUtils.getInstance("login_info");
		String staffName = sp.getString("staff_name", "");		
		staffNum = sp.getString("staff_num", "");
		shopId = sp.getInt("shop_id", 0);
		staffNameView.setText(staffName);
		staffNumView.setText(staffNum);		

		// 初始化同步的数据
		logger = new LogWriter("LikePhoneInventory.SyncActivity");
		logger.appendLine("start sync data");
		syncDialog = new TipDialog.Builder(this)
				.setMessage(AppUtils.formatString(R.string.tip_download, 0))
				.setNegativeListener(new TipDialog.NegativeListener()
				{
					@Override
					public void onNegativeClick(TipDialog dialog)
					{
						finish();
						dialog.dismiss();
					}
				}).create();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.tv_logout:
				confirmLogout();
				break;
			case R.id.ll_inventory:
				if (!checking)
				{
					new CheckCountTask().execute();
				}
				break;
		}
	}

	/**
	 * 长按显示开发菜单
	 */
	@Override
	public boolean onLongClick(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(R.array.develop_menus, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which)
			{
				// Only the first menu entry (index 0) has an action, which uploads the logs; any
				// choice closes the menu.
				switch (which)
				{
					case 0:
						new UploadLogTask(StaffOpActivity.this).execute();
						break;
				}
				di.dismiss();
			}
		});
		builder.create().show();
		// Returning true consumes the long press, so onClick does not also start the stock check.
		return true;
	}

	/**
	 * 退出登录提示
	 */
	private void confirmLogout()
	{
		new TipDialog.Builder(this)
				.setMessage(getString(R.string.tip_logout_confirm))
				.setPositiveListener(new TipDialog.PositiveListener()
				{
					@Override
					public void onPositiveClick(TipDialog dialog)
					{
						ToastUtils.showToast("注销", StaffOpActivity.this);
						Intent intent = new Intent(StaffOpActivity.this, LoginActivity.class);
						startActivity(intent);
						// Finishing removes this screen from the back stack once the login screen
						// has been started.
						finish();
					}
				})
				.setNegativeListener(new TipDialog.NegativeListener()
				{
					@Override
					public void onNegativeClick(TipDialog dialog)
					{
						dialog.dismiss();
					}
				}).show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reloads the division list, whatever the request or result code.
		loadInventoryList();
	}

	/**-----------------------------
	 *  加载仓库列表
	 * -----------------------------
	 */
	private void loadInventoryList()
	{
		// The division query runs off the main thread; only the multi-division dialog is posted
		// back to the main thread.
		ThreadUtil.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				final List<GoodsItem> datas = new ArrayList<>();
				try
				{
					datas.addAll(InventoryQueries.listDivisions(shopId));
				}
				catch (Exception e)
				{
					// On a failed query the error is logged with a retry message and the method
					// returns without opening anything.
					UiTool.getInstance().logException(e, "StaffOpActivity", R.string.error_load_data_failed_do_again);
					return;
				}

				// Only the first division is marked checked, so the dialog opens with it
				// preselected; for example, three divisions give checked, unchecked, unchecked.
				for (int i = 0; i < datas.size(); i++)
				{
					if (i == 0)
					{
						datas.get(i).setChecked(true);
					}
					else
					{
						datas.get(i).setChecked(false);
					}
				}

				if (datas.size() == 0)
				{
					ToastUtils.showToast("仓库数量为0", StaffOpActivity.this);
				}
				//仓库数量等于1，直接进入
				else if (datas.size() == 1)
				{
					// With one division no choice is needed: its name is saved and the result
					// screen opens at once, and the divisionId field is left unchanged.
					saveDivisionId(datas.get(0).getName());
					startInventoryResult();
				}
				//仓库大于1，展示仓库列表
				else if (datas.size() > 1)
				{
					ThreadUtil.runOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							ChoiceDialog dialog = new ChoiceDialog(StaffOpActivity.this, datas, 0);
							dialog.setListener(new ChoiceDialog.OnChoiceListener()
							{
								@Override
								public void onSelectionChanged(List<? extends ItemInfo> selectedItems)
								{
									// The first checked item is used: its name goes into
									// divisionId and into preferences before the result screen
									// opens.
									for (ItemInfo item : selectedItems)
									{
										if (item.isChecked())
										{
											divisionId = item.getName();
											saveDivisionId(divisionId);
											startInventoryResult();
											break;
										}
									}
								}
							});
							dialog.show();
						}
					});
				}
				else
				{
					divisionId = datas.get(0).getName();
					startInventoryResult();
				}
			}
		});
	}

	/**
	 * Stored under IS_LAST_INVENTORY; SearchTask writes true when an inventory record exists and
	 * false otherwise.
	 */
	private void saveLastInventory(boolean isLastInventory)
	{
		SpUtils spUtils = SpUtils.getInstance("login_info");
		spUtils.putBoolean("IS_LAST_INVENTORY", isLastInventory);
	}

	//保存仓库ID
	private void saveDivisionId(String divisionId)
	{
		SpUtils spUtils = SpUtils.getInstance("login_info");
		spUtils.putString("division_id", divisionId);
	}

	/**
	 * 进入下一个Activity
	 */
	private void startInventoryResult()
	{		
		StaffOpActivity.this.startActivity(new Intent(StaffOpActivity.this, InventoryResultActivity.class));
	}
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onDestroy()
	{
		// initThread exists only after a sync run has started, hence the null check.
		if (initThread != null)
		{
			initThread.quit();
		}
		super.onDestroy();
	}
	/**
	 * Runs after a mode is chosen. A true result means an inventory record already exists, so the
	 * result screen opens directly. Otherwise the division list is loaded first.
	 */
	private class SearchTask extends AsyncTask<Void, Object, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Log.i("Search", "got search code goods");
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return InventoryQueries.hasAnyInventoryRecord();
		}

		@Override
		protected void onPostExecute(Boolean successful)
		{
			if (successful)
			{
				saveLastInventory(true);
				startInventoryResult();
			}
			else
			{
				saveLastInventory(false);
				loadInventoryList();
			}
		}
	}

	//检查食品的数量和是否为负数
	private class CheckCountTask extends AsyncTask<Void, Object, Boolean>
	{
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			checking = true;
			if (progressDialog == null)
			{
				progressDialog = new LoadingDialog(StaffOpActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.check_food_counts));
			}
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Starts as null so that a thrown query returns null, which onPostExecute treats as no
			// outcome and shows nothing.
			Boolean has = null;
			try
			{
				has = InventoryQueries.hasNegativeBomStock();
			}
			catch (Exception e)
			{
				UiTool.getInstance().logException(e, "StaffOpActivity", R.string.error_search_data_failed_do_again);
				return has;
			}
			return has;
		}

		@Override
		protected void onPostExecute(Boolean has)
		{
			// Cleared first, so the inventory entry accepts taps again after every outcome,
			// including a failed query.
			checking = false;
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (has != null)
			{
				if (has)
				{
					TipDialog tipDialog = new TipDialog.Builder(StaffOpActivity.this)
							.setMessage(getResources().getString(R.string.food_counts_less_than_zero))
							.setNegativeListener(new TipDialog.NegativeListener()
							{
								@Override
								public void onNegativeClick(TipDialog dialog)
								{
									dialog.dismiss();
								}
							}).create();
					tipDialog.show();
				}
				else
				{
					// The thread and both handlers are built on first use and kept, so a later run
					// after a stock warning or a failed master check reuses them. uiHandler is
					// created here in onPostExecute, on the main thread, so its messages are
					// handled there.
					syncDialog.show();
					if (initThread == null)
					{
						initThread = new HandlerThread("cn.dradeno.like3phone.inventory.activity.SyncActivty.InitThread");
						initThread.start();
					}

					if (uiHandler == null)
					{
						uiHandler = new UiHandler(StaffOpActivity.this);
					}
					if (workerHandler == null && initThread != null)
					{
						workerHandler = new WorkerHandler(StaffOpActivity.this, initThread.getLooper());
					}

					// The chain starts with the master service check.
					workerHandler.sendEmptyMessage(WorkerHandler.MSG_CHECK_MASTER);
				}
			}
		}
	}

	/*------------------数据同步，注意在子线程中执行----------------------------------------*/

	private void syncSchema()
	{
		// Runs on the worker thread; the start message only logs the step, and the outcome message
		// picks the next step.
		uiHandler.obtainMessage(UiHandler.MSG_SYNC_SCHEMA_START).sendToTarget();

		// The local schema version is read from the database field and handed to the master schema
		// sync.
		int schemaVersion = InventoryQueries.getSchemaVersion(database);
		// A failed schema sync ends the chain as a failed data sync does.
		if (MemberOper.syncMasterSchema(database, schemaVersion, StaffOpActivity.this))
		{
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_SCHEMA_SUCCESS).sendToTarget();
		}
		else
		{
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
		}
	}

	/**
	 * 执行同步，在子线程中
	 */
	private void syncData()
	{
		uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_START).sendToTarget();

		// A null list from the master ends the chain as a data error.
		final List<SyncTable> masterTables = MemberOper.querySyncTimes();
		if (masterTables != null)
		{
			final List<String> tables = Arrays.asList(getResources().getStringArray(R.array.sync_tables));
			final List<SyncTable> localTables = InventoryQueries.querySyncTables(database);
			// Compares the local sync tables with the master ones, together with the names in
			// R.array.sync_tables, to get the tables to download.
			final List<SyncTable> needUpdate = MemberUtil.compareUpdates(localTables, masterTables, tables);//比较需要更新的数据

			MemberUtil.changeOrdersDiff(needUpdate);
			// i is declared outside the loop so that, afterwards, i == size means every table
			// synced; any break leaves i below size. An empty list gives size 0, which counts as
			// success.
			int i = 0;
			int size = needUpdate.size();
			for (i = 0; i < size; i++)
			{
				// Each table sends two progress messages, i before and i + 1 after; with 4 tables
				// the second one reports 25 and then 50 percent.
				uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_PROCESSING, i, size).sendToTarget();
				// Each table gets a fresh cache directory named after the table plus the current
				// time in milliseconds, so separate runs never share a directory.
				File tmpDir = new File(getCacheDir(), needUpdate.get(i).getName() + "-" + System.currentTimeMillis());
				if (!tmpDir.exists())
				{
					// If the directory cannot be created the loop stops with i below size, which
					// ends in a data error.
					if (!tmpDir.mkdirs())
					{
						break;
					}
				}
				// This table sync takes the database from DBManager rather than from the field.
				// The temporary directory is deleted either way. Success then reports progress,
				// and failure stops the loop.
				if (MemberOper.syncMasterSingleTable(tmpDir, DBManager.getInstance().getDatabase(),
						needUpdate.get(i)))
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
	 * Runs on the main thread through UiHandler. The step messages are only logged, and only
	 * MSG_SYNC_DATA_PROCESSING changes the text of syncDialog.
	 */
	private void handleProgress(Message message)
	{
		String text = null;

		int what = message.what;
		int cur = message.arg1;
		int total = message.arg2;
		switch (what)
		{
			case UiHandler.MSG_CHECK_MASTER:
			{
				logger.appendLine(getResources().getString(R.string.splash_prepare_step_start_master));
			}
			break;
			case UiHandler.MSG_SYNC_SCHEMA_START:
			{
				logger.appendLine(getResources().getString(R.string.splash_prepare_step_check_schema_update));
			}
			break;
			case UiHandler.MSG_SYNC_DATA_START:
			{
				logger.appendLine(getResources().getString(R.string.splash_prepare_step_check_data_update));
			}
			break;
			case UiHandler.MSG_SYNC_DATA_PROCESSING:
			{
				int value = 0;
				if (total != 0)
				{
					// Integer percentage of tables finished; for example, cur 3 and total 8 give
					// 300 / 8 = 37. The check on total keeps the value at 0 instead of dividing by
					// zero.
					value = (cur * 100 / total);
				}
				text = String.format(getResources().getString(R.string.tip_download), value);
				//显示文字并记录在文件中
				logger.append(String.valueOf(value) + " ");
			}
			break;
		}
		if (text != null)
		{
			syncDialog.setMessage(text);
		}
	}

	/**
	 * 执行在子线程
	 */
	private void checkMasterService()
	{
		// Runs on the worker thread; the first message lets the UI log the step before the
		// availability check runs.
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

	/**
	 * Shows the text as a toast, writes it to the log and flushes right away, since the error
	 * paths that call this may then finish the activity.
	 */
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

	/**
	 * 子线程
	 */
	private void initDatabase()
	{
		// Runs on the worker thread after the master check. A null database ends the chain as a
		// data error. Version 1 leads to the schema sync. Any other version skips both syncs and
		// jumps to the success step, which opens the mode dialog.
		DBManager.init(this.getApplicationContext());
		database = DBManager.getInstance().getDatabase();
		if (database == null)
		{
			uiHandler.obtainMessage(UiHandler.MSG_SYNC_DATA_ERROR).sendToTarget();
			showToast("database is null");
		}
		else
		{
			if (database.getVersion() == 1)
			{
				workerHandler.obtainMessage(WorkerHandler.MSG_SYNC_SCHEMA).sendToTarget();
			}
			else
			{
				uiHandler.sendEmptyMessage(UiHandler.MSG_SYNC_DATA_SUCCESS);
			}
		}
	}

	/**
	 * Created on the main thread. It turns each worker result into the next worker message, so the
	 * switch below keeps the order: master check, database, schema, data. Its codes 0, 5 and 8
	 * equal WorkerHandler's, and each handler reads only its own queue.
	 */
	private class UiHandler extends Handler
	{
		static final int MSG_CHECK_MASTER = 0;
		static final int MSG_CHECK_MASTER_SUCCESS = 1001;
		static final int MSG_CHECK_MASTER_ERROR = 2002;
		static final int MSG_SYNC_SCHEMA_START = 5;
		static final int MSG_SYNC_SCHEMA_SUCCESS = 7;
		static final int MSG_SYNC_DATA_SUCCESS = 99;
		static final int MSG_SYNC_DATA_ERROR = 2007;
		static final int MSG_SYNC_DATA_START = 8;
		static final int MSG_SYNC_DATA_PROCESSING = 9;

		private WeakReference<StaffOpActivity> activityRef;

		public UiHandler(StaffOpActivity activity)
		{
			activityRef = new WeakReference<StaffOpActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// A cleared weak reference drops the message, which stops the chain.
			StaffOpActivity activity = activityRef.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					case MSG_CHECK_MASTER:
					case MSG_SYNC_SCHEMA_START:
					case MSG_SYNC_DATA_START:
					case MSG_SYNC_DATA_PROCESSING:
						activity.handleProgress(msg);
						break;
					case MSG_CHECK_MASTER_SUCCESS:
						activity.workerHandler.obtainMessage(WorkerHandler.MSG_INIT_DATABASE).sendToTarget();
						break;
					// A failed master check leaves this screen open and only closes the dialog, so
					// the entry can be tapped again.
					case MSG_CHECK_MASTER_ERROR:
						activity.showMessage(R.string.splash_prepare_step_connect_master_failed);
						if (syncDialog != null)
						{
							syncDialog.dismiss();
						}
						break;
					case MSG_SYNC_SCHEMA_SUCCESS:
						activity.workerHandler.obtainMessage(WorkerHandler.MSG_SYNC_DATA).sendToTarget();
						break;
					// Schema errors, data errors and a null database all end this screen after a
					// toast and a log line.
					case MSG_SYNC_DATA_ERROR:
						activity.showMessage(R.string.splash_prepare_step_data_update_failed);
						activity.finish();
						break;
					// Success closes the sync dialog, then moves on to choosing the inventory
					// mode.
					case MSG_SYNC_DATA_SUCCESS:
						if (syncDialog != null && syncDialog.isShowing())
						{
							syncDialog.dismiss();
						}
						showModeDialog();
						logger.flush();
						break;
				}
			}
		}
	}

	//选择盘点模式
	private void showModeDialog()
	{
		List<LabeledItem> infos = new ArrayList<>();
		// The count of each LabeledItem is the mode value saved under INVENTORY_MODE: 0 for the
		// first entry and 1 for the second.
		infos.add(new LabeledItem("单品盘点", 0));
		infos.add(new LabeledItem("全场盘点", 1));
		final ChoiceDialog dialog = new ChoiceDialog(StaffOpActivity.this, infos, 0);
		dialog.setListener(new ChoiceDialog.OnChoiceListener()
		{
			@Override
			public void onSelectionChanged(List<? extends ItemInfo> selectedItems)
			{
				for (ItemInfo item : selectedItems)
				{
					if (item.isChecked())
					{
						//保存盘点模式
						SpUtils.getInstance("login_info").putInt("INVENTORY_MODE", ((LabeledItem) item).getCount());
						break;
					}
				}
				// SearchTask runs after any selection change, even one with no checked item; in
				// that case INVENTORY_MODE keeps its earlier value.
				new SearchTask().execute();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Static with a weak reference and bound to the looper of initThread, so every sync step runs
	 * off the main thread in the order its messages arrive.
	 */
	private static class WorkerHandler extends Handler
	{
		static final int MSG_INIT_DATABASE = 6;
		static final int MSG_CHECK_MASTER = 0;
		static final int MSG_SYNC_SCHEMA = 5;
		static final int MSG_SYNC_DATA = 8;

		private WeakReference<StaffOpActivity> activityRef;

		public WorkerHandler(StaffOpActivity activity, Looper looper)
		{
			super(looper);
			activityRef = new WeakReference<StaffOpActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			StaffOpActivity activity = activityRef.get();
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
						// The database field is read again from DBManager before the schema sync
						// uses it.
						activity.database = DBManager.getInstance().getDatabase();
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
