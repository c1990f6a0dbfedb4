/*
 * Process-wide setup that runs when the application starts. It installs the crash handler, obtains
 * the shared ZeroMQ context, configures the shared HTTP connection manager, and initialises the
 * database helper and UI utilities. The HTTP setup builds a TLS socket factory over the platform
 * trust store. It also registers callbacks that open a per-request log before each request and
 * flush and close it afterwards. Errors reported by the connection manager are handed to a
 * log-writing handler when one is set.
 */
package cn.dradeno.like3phone.inventory.application;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import cn.dradeno.like3phone.inventory.db.InventoryDbHelper;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.member.ZMQContextHolder;
import cn.dradeno.like3phone.inventory.utils.AppUtils;
import cn.dradeno.like3phone.inventory.utils.UiTool;
import cn.dradeno.net.client.ConnectionManager;
import cn.dradeno.net.HostResolver;
import cn.dradeno.net.http.Request;
import cn.dradeno.net.http.RequestLog;
import cn.dradeno.net.http.Response;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import org.zeromq.ZMQ;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SoftApplication extends Application
{

	private ZMQContextHolder zmqHolder;

	private LogWriteHandler logHandler;

	/**
	 * Writes each message's string to logFile on the thread whose looper the handler was created
	 * on; each write replaces the file's content, and a failed write is dropped.
	 */
	private static class LogWriteHandler extends Handler
	{

		File logFile;

		@Override
		public void handleMessage(Message msg)
		{
			try {
				Files.write((String) msg.obj, logFile, Charsets.UTF_8);
			} catch (IOException e) {

			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set before any other initialisation, so exceptions thrown during startup also go through
		// CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		zmqHolder = ZMQContextHolder.getInstance();

		initHttpClient();

		InventoryDbHelper.initialize(this);

		AppUtils.init(this);
		UiTool.getInstance().init(this);
	}

	public ZMQ.Context getZMQContext()
	{
		return zmqHolder.getZMQContext();
	}

	private void initHttpClient()
	{
		ConnectionManager manager = ConnectionManager.getInstance();
		manager.setVersionName("1.0.72");
		manager.setGitHash("1d87d5d");
		manager.setDebug(false);

		HostResolver resolver = new HostResolver(null);

		// use the platform's default trust store
		X509TrustManager x509TrustManager = null;
		SSLSocketFactory socketFactory = null;
		try {
			TrustManagerFactory trustManagerFactory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			// Only the first X509 trust manager is kept; if none exists or any step throws,
			// socketFactory stays null and setSslConfig is skipped.
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					x509TrustManager = (X509TrustManager) trustManager;
					break;
				}
			}
			if (x509TrustManager != null) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] {x509TrustManager}, new SecureRandom());
				socketFactory = context.getSocketFactory();
			}
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException ignored) {
		}

		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

		if (socketFactory != null) {
			manager.setSslConfig(socketFactory, x509TrustManager, verifier, resolver);
		}

		manager.setCallback(new ConnectionManager.Callback() {

			@Override
			public RequestLog openWriter(Request request)
			{
				// The same timestamp is passed to the log file and to both outputs, tying one
				// request's records together.
				long timeMs = System.currentTimeMillis();
				LogWriter logWriter = new LogWriter("LikePhoneInventory.apiResult");
				File loggerFile = logWriter.getLogFile(timeMs);
				RequestLog requestLog = new RequestLog(timeMs, loggerFile);

				// When logging is disabled, the RequestLog is still returned, just without the
				// description or outputs.
				if (requestLog.isEnabled()) {
					requestLog.append(request.getDescription()).appendNewline();
					requestLog.addOutput(logWriter.openRequestOutput(timeMs));
					requestLog.addOutput(logWriter.openResponseOutput(timeMs));
				}
				return requestLog;
			}

			@Override
			public void closeWriter(Request request, Response response, RequestLog writer)
			{
				// Flushes before closing so buffered text reaches the outputs, then releases the
				// log.
				if (writer != null) {
					writer.flush();
					writer.closeOutputs();
					writer.release();
				}
			}

			@Override
			public void onError(String errMsg)
			{
				// Posting the message moves the file write onto the handler's thread instead of
				// the caller's.
				if (logHandler != null) {
					logHandler.obtainMessage(0, errMsg).sendToTarget();
				}
			}
		});
	}

}
