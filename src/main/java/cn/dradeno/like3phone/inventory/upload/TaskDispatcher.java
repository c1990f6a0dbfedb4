/*
 * Runs SyncRequest tasks one after another on a single worker thread and handles their outcomes on
 * the main thread. submit takes an idle request from the pool or makes a new one, initializes it
 * with the shared database and runs it. post sends the outcome code to ResultHandler, which
 * broadcasts the result for code 0 and returns the request to the pool for codes 0 and 1. The
 * first submit stores the context and opens the database that later calls reuse.
 */
package cn.dradeno.like3phone.inventory.upload;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradeno.messaging.sync.SyncTable;
import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskDispatcher {

    private static final TaskDispatcher instance = new TaskDispatcher();

    /**
     * Set by the first submit; notifyReceived needs it, so no result can be broadcast before a
     * submit.
     */
    private static Context appContext;
    private static SQLiteDatabase database;
    private ResultHandler handler = new ResultHandler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;

    /**
     * Idle requests waiting to be reused by submit.
     */
    private final Queue<SyncRequest> pending = new LinkedBlockingQueue<>();

    public static TaskDispatcher getInstance() {
        return instance;
    }

    private TaskDispatcher() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // One thread and an unbounded queue mean tasks run in submission order and never two at
        // once.
        this.executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                queue);
    }

    /**
     * Can be called from the worker thread; the message is handled on the main looper with what
     * set to the result and obj set to the request.
     */
    void post(SyncRequest request, int result) {
        Message message = handler.obtainMessage(result, request);
        message.sendToTarget();
    }

    public static SyncRequest submit(Context context, String requestTag, String serial, List<SyncTable> tables) {
        if (appContext == null) {
            appContext = context;
        }

        if (database == null) {
            database = InventoryDbHelper.getInstance().getWritableDatabase();
        }

        SyncRequest task = instance.pending.poll();
        if (task == null) {
            // A new request gets the caller's context and that context's cache directory.
            task = new SyncRequest(context, context.getCacheDir());
        }
        task.init(database, requestTag, serial, tables);

        instance.executor.execute(task.getRunnable());

        return task;
    }

    private static void notifyReceived(SyncRequest task) {
        if (task.getResult() != null) {
            // Sent only when the task has a result, which goes into the "data" extra.
            Intent intentTaskDone = new Intent("cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED");
            intentTaskDone.putExtra("data", task.getResult());

            appContext.sendBroadcast(intentTaskDone);
        }
    }

    private static void recycle(SyncRequest task) {
        // The tables are cleared before the request goes back into the pool that submit draws
        // from.
        task.clearTables();

        instance.pending.offer(task);
    }

    private static class ResultHandler extends Handler {

        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncRequest task = (SyncRequest) msg.obj;
            if (task != null) {
                switch (msg.what) {
                    case 0: {
                        notifyReceived(task);
                        recycle(task);
                        break;
                    }
                    case 1: {
                        recycle(task);
                        break;
                    }
                    // Any other code goes to Handler's default handling, and the request is not
                    // returned to the pool.
                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            }
        }
    }
}
