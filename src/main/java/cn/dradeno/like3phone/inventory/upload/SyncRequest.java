package cn.dradeno.like3phone.inventory.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.dradeno.database.api.DbHelper;
import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.like3phone.inventory.db.DBManager;

import java.io.File;
import java.util.List;

/**
 * 同步处理任务项
 */
public class SyncRequest {
	/**
	 * The dispatcher is also used as the lock for the thread handle and session access.
	 */
	private static final TaskDispatcher instance = TaskDispatcher.getInstance();

	private List<SyncTable> tables;
	private String serial;
	private byte[] result;
	private String requestTag;
	private Runnable runnable = new SyncTableRunnable(this);

	private Thread thread;

	private Context context;
	private final File cacheDir;
	private SQLiteDatabase database;

	public SyncRequest(Context context, File cacheDir) {
		this.context = context;
		this.cacheDir = cacheDir;
	}

	/**
	 * Lets the instance be reused: the result of any earlier run is reset to null.
	 */
	public void init(SQLiteDatabase database, String requestTag, String serial, List<SyncTable> tables) {
		this.database = database;
		this.serial = serial;
		this.requestTag = requestTag;
		this.tables = tables;
		this.result = null;
	}

	public void notifyState(int state) {
		instance.post(this, state);
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public void setThread(Thread thread) {
		synchronized (instance) {
			this.thread = thread;
		}
	}

	public File getCacheDir() {
		return cacheDir;
	}

	/**
	 * The session always comes from the shared manager, never from the database passed to init.
	 */
	public DbHelper getSession() {
		synchronized (instance) {
			return DBManager.getInstance().getDatabase();
		}
	}

	public Context getContext() {
		return context;
	}

	public List<SyncTable> getTables() {
		return tables;
	}

	String getSerial() {
		return serial;
	}

	byte[] getResult() {
		return result;
	}

	String getRequestTag() {
		return requestTag;
	}

	void setResult(byte[] result) {
		this.result = result;
	}

	public void clearTables() {
		tables = null;
	}
}
