package cn.dradeno.like3phone.inventory.upload;

import android.os.Build;

import cn.dradeno.messaging.util.MessageCodec;
import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.database.api.DbHelper;
import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.ImportRequest;
import cn.dradeno.like3phone.inventory.bean.ImportRequestTemplate;
import cn.dradeno.like3phone.inventory.db.DBManager;
import cn.dradeno.like3phone.inventory.db.InventoryQueries;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.member.MemberOper;
import cn.dradeno.like3phone.inventory.member.MemberUtil;
import cn.dradeno.like3phone.inventory.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.msgpack.template.Templates;

/**
 * Runs one sync request on a worker thread: syncs each differing table from the master, then
 * encodes the list of tables the caller should import.
 */
public class SyncTableRunnable implements Runnable {

	private final SyncRequest request;
	private final LogWriter log = new LogWriter("LikePhoneInventory.SyncTableRunnable.run");

	public SyncTableRunnable(SyncRequest request) {
		this.request = request;
	}

	@Override
	public void run() {
		// 设置线程低优先级
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// 将当前线程加入
		request.setThread(Thread.currentThread());

		log.clear();
		log.appendLine("begin process sync request: " + request.getRequestTag());
		boolean success = false;
		DbHelper session = request.getSession();

		final List<String> syncTables = Arrays.asList(request.getContext().getResources().getStringArray(R.array.sync_tables));
		List<SyncTable> self = InventoryQueries.querySyncTables(session);

		log.appendLine("dump self: {");
		for (SyncTable st : self) {
			log.appendFormat("  %s:%d\n", st.getName(), st.getVersion());
		}
		log.appendLine("}");
		log.appendLine("");

		List<SyncTable> other = request.getTables();
		log.appendLine("dump other: {");
		for (SyncTable st : other) {
			log.appendFormat("  %s:%d\n", st.getName(), st.getVersion());
		}
		log.appendLine("}");
		log.appendLine("");

		// Tables are diffed against the configured sync_tables list, then reordered before
		// syncing, so the import list keeps that order.
		List<SyncTable> diff = MemberUtil.compareUpdates(self, request.getTables(), syncTables);
		MemberUtil.changeOrdersDiff(diff);

		log.appendLine("dump diff: {");
		for (SyncTable st : diff) {
			log.appendFormat("  %s:%d\n", st.getName(), st.getVersion());
		}
		log.appendLine("}");
		log.appendLine("");

		// 双方表格会有不同，需要同步数据
		success = true;
		for (SyncTable table : diff) {
			// The timestamp suffix gives each table its own scratch directory, and it is removed
			// whether the sync succeeds or fails.
			File tmp = new File(request.getCacheDir(), table.getName() + "-" + System.currentTimeMillis());
			if (!tmp.exists()) {
				tmp.mkdirs();
			}

			if (!MemberOper.syncMasterSingleTable(tmp, DBManager.getInstance().getDatabase(), table)) {
				FileUtils.deleteRecursively(tmp);
				success = false;
				// The first failed table stops the loop, so later tables are not synced and no
				// result is encoded.
				break;
			}

			FileUtils.deleteRecursively(tmp);

		}

		// 编码需要更新的表格列表
		byte[] result = null;
		if (success) {
			// A request carrying this device's own serial is treated as a repeat notify; success
			// is still reported but the result stays null.
			if (!Build.SERIAL.equals(request.getSerial())) {
				List<ImportRequest> requests = new ArrayList<ImportRequest>(diff.size());
				for (SyncTable st : diff) {
					ImportRequest importRequest = new ImportRequest();
					importRequest.setName(st.getName());
					requests.add(importRequest);
				}
				result = MessageCodec.pack(requests, Templates.tList(new ImportRequestTemplate()));
				log.appendLine("process sync request succeed...");
			} else {
				log.appendLine("duplicated notify, omitted...");
			}
		} else {
			log.appendLine("sync with master failed...");
		}

		// 设置返回结果到请求
		request.setResult(result);
		log.flush();

		finishSync(success);
	}

	private void finishSync(boolean success) {
		// 清除请求的线程句柄
		request.setThread(null);

		if (success) {
			// 通知成功
			request.notifyState(0);
		} else {
			// 通知失败
			request.notifyState(1);
		}

		// 清除中断状态
		Thread.interrupted();
	}

}
