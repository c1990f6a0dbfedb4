package cn.dradeno.like3phone.inventory.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.like3phone.inventory.utils.ZipUtils;
import cn.dradeno.like3phone.inventory.widget.progress.ImmersiveLoadingDialog;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

/**
 * 上传LOG
 * 1.建立备份文件夹
 */
public class UploadLogTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is only used inside
	 * doInBackground.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("'LikeLog-'yyyyMMdd-HHmmss", Locale.CHINA);

	private final Context context;
	private LogWriter logger;
	private ImmersiveLoadingDialog progressDialog;

	private String lastError = "";

	public UploadLogTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ImmersiveLoadingDialog(context);
		progressDialog.updateMessage("正在上传LOG...");
		progressDialog.show();

		this.logger = new LogWriter("LikePhoneInventory.UploadLogTask");
		logger.appendLine("start upload log");
	}



	@Override
	protected Integer doInBackground(Void... params) {
		String runTime = dateFormat.format(new Date());
		//需要发送的缓存文件夹
		File toSend = new File(Environment.getExternalStorageDirectory(), "LikeUploadDir");
		// The dated folder sits inside toSend, so deleting toSend below also removes it.
		File cacheDir = new File(toSend, runTime);
		//生成eml文件的缓存文件夹
		File emlSave = new File(Environment.getExternalStorageDirectory(), "LikeEmlDir");
		//日志存放的目标文件
		File backupDir = new File(LogWriter.logDir, "sending");
		File emlTarget = new File(backupDir, "LikeLog");
		// 若之前存在临时文件发送目录,先删除
		if (emlSave.exists()) {
			FileUtils.deleteRecursively(emlSave);
		}
		if (cacheDir.exists()) {
			FileUtils.deleteRecursively(cacheDir);
		}
		if (toSend.exists()) {
			FileUtils.deleteRecursively(toSend);
		}
		// 建立临时文件发送目录
		if (!toSend.exists() && !toSend.mkdirs()) {
			// Return 1 means a folder could not be created, 2 means an eml file could not be written
			// or backed up, and 0 means success.
			return 1;
		}
		//在发送目录里建立需要打包发送的log文件
		if (!cacheDir.exists()) {
			// 建立临时文件发送目录
			if (!cacheDir.mkdirs()) {
				return 1;
			}
		}

		//拷贝文件
		List<File> apps = collectInternalApps();
		for (File file : apps) {
			File target = new File(cacheDir, file.getName());
			// Only folders under /data/data that exist are copied, and each keeps its package
			// name.
			FileUtils.copyFile(file.getAbsoluteFile(), target.getAbsoluteFile());
		}

		//生成一下eml缓存目录
		if (!emlSave.exists() && !emlSave.mkdirs()) {
			return 1;
		}
		//进行打包
		File[] cacheDirs = cacheDir.listFiles();
		if (cacheDirs != null) {
			for (int i = 0; i < cacheDirs.length; i++) {
				// 目标压缩文件
				File gzTarget = new File(toSend, runTime + "-" + i + ".tar.gz");
				File zipTarget = new File(toSend, runTime + "-" + i + ".zip");
				File[] sourceDirs = cacheDir.listFiles();
				//进行打包生成zip文件
				try {
					FileOutputStream fos = new FileOutputStream(zipTarget);
					ZipOutputStream zos = new ZipOutputStream(fos);
					if (sourceDirs != null) {
						ZipUtils.addToZip(new File(cacheDir.getAbsolutePath(), sourceDirs[i].getName()), zos, zipTarget.getAbsolutePath());
						zos.close();
						ZipUtils.gzipFile(zipTarget, gzTarget);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				//生成打包好的文件的eml文件
				lastError = sendEml(LogWriter.getFrom(), LogWriter.getSender(), gzTarget, sourceDirs[i].getName(), emlSave, runTime, i);
				if (!"success".equals(lastError)) {
					return 2;
				}
				//打包结束后删除打包文件
				gzTarget.delete();
			}
		}

		// 若备份目录不能创建,则不能备份, 返回失败
		if (!emlTarget.exists() && !emlTarget.mkdirs()) {
			return 1;
		}

		//将eml文件进行备份
		File[] cacheFiles = emlSave.listFiles();
		if (cacheFiles != null) {
			for (File file : cacheFiles) {
				try {
					// Any copy failure stops the backup with 2, leaving the rest of the eml files
					// and temp folders in place.
					Files.copy(file, new File(emlTarget, file.getName()));
				} catch (IOException e) {
					lastError = e.toString();
					return 2;
				}
				//文件备份后删除源文件
				file.delete();
			}
		}//备份eml结束
		//删除eml缓存文件夹
		FileUtils.deleteRecursively(emlSave);
		//删除打包文件夹
		FileUtils.deleteRecursively(cacheDir);
		//删除保存打包文件夹
		FileUtils.deleteRecursively(toSend);
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();

		if (result == 0) {
			Toast.makeText(context, "上传LOG成功", Toast.LENGTH_SHORT).show();
		} else if (result == 1) {
			Toast.makeText(context, "导出失败，未能生成路径", Toast.LENGTH_SHORT).show();
		} else if (result == 2) {
			Toast.makeText(context, lastError, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the text headers and a blank line, then appends the raw gzip bytes through the
	 * append-mode stream. Returns "success" or the exception text.
	 */
	private String sendEml(String from, String sender, File sourceFile, String fileName, File attachDir, String runTime, int index) {
		TimeZone tz = TimeZone.getTimeZone("GMT+8");
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA);
		format.setTimeZone(tz);
		String sendDate = format.format(new Date());
		//创建eml文件
		File emlFile = new File(attachDir, runTime + "-" + index + ".eml");
		//若文件不存在则新建
		if (!emlFile.exists()) {
			try {
				emlFile.createNewFile();
			} catch (IOException e) {
				return e.toString();
			}
		}
		//创建邮件附件
		FileOutputStream fileOutputStream = null;
		//生成MIME标题eml格式是按照这个标准（邮件格式=邮件头部+邮件正文）生成邮件
		try {
			try {
				//第二个参数为true，这个是可以追加内容
				fileOutputStream = new FileOutputStream(emlFile, true);
			} catch (IOException e) {
				return e.toString();
			}
			//开始把发送的文件读入输出流
			DataHandler dataHandler = new DataHandler(new FileDataSource(sourceFile));   //将sourceFile中数据读入dataHandler对象
			String mailHeader = "Date:" + sendDate + "\n";   //发送时间
			mailHeader += "From:" + from + "\n";       //发件人
			mailHeader += "Sender:" + sender + "\n";          //发送者
			mailHeader += "Subject:" + fileName + "\n";    //邮件的主题
			mailHeader += "Path:FILEBASE" + "\n";
			mailHeader += "X-Mime:application/x-gzip" + "\n";
			mailHeader += "X-Encoding:binary" + "\n";
			// The headers must go in before the stream appends the data, so the file starts with
			// them.
			FileUtils.writeString(emlFile, mailHeader + "\n");
			dataHandler.writeTo(fileOutputStream);     //将dataHandler数据存入fileOutputStream
		} catch (IOException e) {
			return e.toString();
		} finally {     //关闭fileOutputStream
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return "success";
	}

	//1.获取配置文件中internal_apps存放的数据
	//2.筛选出存在的目录
	private List<File> collectInternalApps() {
		List<File> result = new ArrayList<File>();
		for (String pkg : context.getResources().getStringArray(R.array.internal_apps)) {
			File file = new File("/data/data", pkg);
			if (file.isDirectory()) {
				result.add(file);
			}
		}
		return result;
	}
}
