/*
 * Handles any uncaught exception in the process. It logs the throwable through a log writer, then
 * builds a report holding a timestamp, the build's version and commit identifiers and the stack
 * trace. The report is written to error.txt in the app's files directory and echoed to logcat, and
 * then the app exits through the app manager.
 */
package cn.dradeno.like3phone.inventory.application;

import android.util.Log;

import cn.dradeno.like3phone.inventory.log.LogWriter;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{

	private LogWriter logger;

	private final SoftApplication application;

	/**
	 * SoftApplication installs this as the default handler and passes itself in; the application
	 * supplies the files directory and is handed to the app exit.
	 */
	public CrashHandler(SoftApplication application)
	{
		this.application = application;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		logger = new LogWriter("LikePhoneInventory.uncaughtException");
		logger.appendThrowable(ex);
		logger.flush();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);

		StringWriter writer = new StringWriter(1024);

		writer.append("\n==================================================\n");
		writer.append(dateFormat.format(new Date()));
		writer.append("\n");

		writer.append("Version: ").append("1.0.72").append("\n");
		writer.append("GitCommitHash: ").append("1d87d5d").append("\n");
		writer.append("\n");

		writer.append("\n==================================================\n");
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);

		writer.append("\n==================================================\n");

		String errInfo = writer.toString();

		File errorFile = new File(application.getFilesDir(), "error.txt");
		// Each crash replaces the previous report, since Guava's Files.write overwrites the file;
		// a write failure is ignored so the exit still happens.
		writeFile(errorFile, errInfo);

		Log.i("crash_report", errInfo);

		AppManager.getInstance().exitApp(application);
	}

	private void writeFile(File file, String content)
	{
		try {
			Files.write(content, file, Charset.forName("UTF-8"));
		} catch (IOException ignore) {
		}
	}
}
