/*
 * Lazily created singleton that posts toasts to the main thread and logs exceptions with their
 * full stack trace to Logcat and a LogWriter. init must receive a Context before either showToast
 * method is called, and only its application context is kept.
 */
package cn.dradeno.like3phone.inventory.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import cn.dradeno.like3phone.inventory.log.LogWriter;

public class UiTool {
    private static UiTool instance;
    /**
     * Bound to the main Looper, so runnables posted from any thread run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    private UiTool() {
    }

    public static UiTool getInstance() {
        if (instance == null) {
            instance = new UiTool();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void showToast(final String message) {
        if (context == null) {
            throw new RuntimeException("UiTool not init");
        } else {

            UiTool.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(message, context);
                }
            });
        }
    }

    public void showToast(int resId) {
        // Reads context before any check, so without init this throws NullPointerException rather
        // than the RuntimeException above.
        showToast(context.getString(resId));
    }

    public void logException(Exception e, String tag) {
        // printStackTrace into a byte buffer turns the trace into a string that goes both to Log.e
        // and to a LogWriter for the same tag.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        e.printStackTrace(printStream);
        String content = tag + ": " + e.toString() + "\n-------------------------------\n"
                + outputStream.toString();
        Log.e(tag, content);
        LogWriter logWriter = new LogWriter(tag);
        logWriter.append(content);
        logWriter.flush();

    }

    public void logException(Exception e, String tag, int messageRes) {
        showToast(messageRes);
        logException(e, tag);
    }
}
