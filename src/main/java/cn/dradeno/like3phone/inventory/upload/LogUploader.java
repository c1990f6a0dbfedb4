/*
 * Uploads the log files that LogWriter leaves under logDir/sending, on a background HandlerThread
 * whose pass reschedules itself on every path. Each pass first prunes week-old directories, at
 * most once a day, then stops and retries in 30 seconds while the ConnectionManager token is
 * invalid. A directory is packed once it holds 20 files or one older than ten minutes. Its files
 * go into logDir/zipping in batches of about one million bytes, and each batch is posted to a link
 * the server hands out. The packed files are then deleted and the zip moved to
 * logDir/sent/<yyyyMMdd>/<millis>. The result code of the last directory decides the delay before
 * the next pass.
 */
package cn.dradeno.like3phone.inventory.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.dradeno.net.http.ApiRequest;
import cn.dradeno.net.http.ApiResult;
import cn.dradeno.net.client.ConnectionManager;
import cn.dradeno.net.http.Downloader;
import cn.dradeno.common.net.BaseResult;
import cn.dradeno.response.BaseResponse;
import cn.dradeno.like3phone.inventory.bean.upload.UploadEntry;
import cn.dradeno.like3phone.inventory.bean.upload.UploadEntryData;
import cn.dradeno.like3phone.inventory.log.LogWriter;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LogUploader implements Runnable {

    /**
     * Set once by init; getInstance returns null until then.
     */
    private static LogUploader instance;
    /**
     * Static and 0 at first, so the first pass after start always prunes.
     */
    private static long lastCleanTime = 0;

    /**
     * 文件夹过滤器
     */
    private static final FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };
    /**
     * 文件过滤器
     */
    private static final FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    /**
     * Created by start and needed by scheduleNext, so run and scheduleNext must not come before
     * start.
     */
    private Handler handler;
    private boolean running = false;
    private int loopCount = 0;
    /**
     * Code of the previous pass: -4 for an invalid token, otherwise the last directory's result.
     * It lets token changes be logged only once.
     */
    private int lastResult = 0;
    /**
     * Copy buffer reused for every zip entry.
     */
    private byte[] buffer = new byte[8192];
    /**
     * Caches the SHA-1 hex computed by getIdent.
     */
    private String identHash = "";

    /**
     * Source files packed into the current zip. deleteZipped removes exactly these after a
     * successful send, and zipFiles clears the list on failure.
     */
    private List<File> zippedFiles = new ArrayList<>();
    /**
     * Size reported by available() for the file that openInput opened last; zipFiles adds it after
     * each entry.
     */
    private int lastEntrySize = 0;

    private Gson gson;
    private SimpleDateFormat dateFormat;

    private LogUploader(Context context) {
        running = false;
        gson = new Gson();
        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    }

    /**
     * Synchronized so that concurrent calls create only one instance; the context is not kept.
     */
    public synchronized static void init(Context context) {
        if (instance == null) {
            instance = new LogUploader(context);
        }
    }

    public static LogUploader getInstance() {
        return instance;
    }

    /**
     * Hashes LogWriter's from value with SHA-1 into 40 lowercase hex characters, two per byte, and
     * caches the result. An empty from gives "" without caching, so a later call hashes it once
     * from is set. An UnsupportedEncodingException leaves the cache empty and returns "".
     */
    public String getIdent() {
        String ident;
        if (!Strings.isNullOrEmpty(identHash)) {
            ident = identHash;
        } else {
            String from = LogWriter.getFrom();
            if (Strings.isNullOrEmpty(from)) {
                ident = "";
            } else {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");

                    byte[] bytes = digest.digest(from.getBytes("utf-8"));
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < bytes.length; i++) {
                        sb.append(String.format("%02x", bytes[i]));
                    }
                    identHash = sb.toString();
                } catch (NoSuchAlgorithmException ex) {
                    identHash = "";
                } catch (UnsupportedEncodingException ex) {

                }
                ident = identHash;
            }
        }
        return ident;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns true whether the thread was already running or has just started; the first pass runs
     * 500 ms after the looper starts.
     */
    public synchronized boolean start() {
        boolean started;

        if (isRunning()) {
            started = true;
        } else {
            running = true;

            HandlerThread thread = new HandlerThread("LogUploadThread",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);

            thread.start();

            handler = new Handler(thread.getLooper());

            scheduleNext(500);

            started = true;
        }

        return started;
    }

    @Override
    public void run() {
        // Each pass uses a fresh writer whose flush files its text under logDir/sending, like any
        // other log.
        ++loopCount;
        final LogWriter log = new LogWriter("LogUploadThread.run");

        cleanExpired(log);

        ConnectionManager manager = ConnectionManager.getInstance();
        boolean isValid = manager.isTokenValid();
        // While the token stays invalid, only the first pass in a row logs, and the next pass is
        // 30 seconds away.
        if (!isValid) {
            if (lastResult != -4) {
                log.appendFormat("DataUploadThread run invalid token loop=%d, next=%dms\n",
                        loopCount, 30 * 1000);
                log.flush();
            }
            lastResult = -4;
            scheduleNext(30 * 1000);

            return;
        } else {
            // Logs once when the token becomes valid after an invalid one.
            if (lastResult == -4) {
                log.appendFormat("DataUploadThread started loop=%d\n", loopCount);
                log.flush();
            }
        }


        Downloader downloader = new Downloader();

        // Every subdirectory of sending is handled in turn.
        File sendingDir = new File(LogWriter.logDir, "sending");
        File[] sendingDateDirs = sendingDir.listFiles(directoryFilter);
        int divisionUploaded = 0;
        int totalUploaded = 0;
        if (sendingDateDirs != null) {
            for (int i = 0, len = sendingDateDirs.length; i < len; ++i) {
                File dateDir = sendingDateDirs[i];
                // uploadDir returns -1 when a zip could not be built, which moves on to the next
                // directory. It returns -3 when no upload link came back or the send failed, which
                // stops the pass.
                divisionUploaded = uploadDir(downloader, dateDir);
                if (divisionUploaded > 0) {
                    totalUploaded += divisionUploaded;
                    if (i < len) {
                        dateDir.delete();
                    }
                } else if (divisionUploaded == 0) {
                    // no error, go on
                } else if (divisionUploaded == -1) {
                    // continue to next directory
                } else if (divisionUploaded < 0) {
                    // stop all due to that error not ignorable
                    break;
                }
            }
        }

        // The last directory's code sets the delay: 10 minutes after -3, 3 minutes after -5, and
        // 30 seconds otherwise, including -2.
        if (divisionUploaded == -2) {
            scheduleNext(30 * 1000);
        } else if (divisionUploaded == -3) {
            // upload failed
            scheduleNext(10 * 60 * 1000);
        } else if (divisionUploaded == -5) {
            scheduleNext(3 * 60 * 1000);
        } else {
            scheduleNext(30 * 1000);
        }
        lastResult = divisionUploaded;
    }

    /**
     * Returns 0 when the directory is left for later or has been sent in full, or a negative code
     * for run to act on. Batches repeat from the index that zipFiles returns until every file is
     * covered, each batch with its own upload link. An empty directory is deleted instead.
     */
    private int uploadDir(Downloader downloader, File dateDir) {
        int uploaded = 0;
        File[] files = dateDir.listFiles(fileFilter);
        if (files != null && files.length > 0) {
            if (shouldZip(files)) {
                int fileStartIndex = 0;
                do {
                    UploadEntryData entry = requestUploadEntry(downloader);
                    if (entry == null) {
                        // upload failed
                        return -3;
                    }

                    // The same fixed path serves every batch; after a successful send it is
                    // renamed away, and after a failure it is deleted.
                    File zipOutput = new File(LogWriter.logDir, "zipping");
                    uploaded = zipFiles(files, fileStartIndex, zipOutput);
                    if (uploaded < 0) {
                        // unable to zip files
                        return uploaded;
                    }

                    // Source files are deleted only after the server accepts the zip.
                    if (sendZip(downloader, entry, zipOutput)) {
                        // sent successful
                        deleteZipped();
                        moveToSent(zipOutput);
                    } else {
                        // sent failed
                        zipOutput.delete();

                        // but should stop uploading
                        return -3;
                    }

                    fileStartIndex = uploaded;
                } while (fileStartIndex < files.length);

                uploaded -= fileStartIndex;
            }

        } else {
            // empty directory
            dateDir.delete();
        }
        return uploaded;
    }

    /**
     * Zips when there are at least 20 files or any file was last modified more than 10 minutes
     * (600000 ms) ago. Five fresh files wait, while five files with one 11 minutes old go.
     */
    private boolean shouldZip(File[] files) {
        boolean zip = files.length >= 20;
        // if numbers not achieved
        if (!zip) {
            // if there are files older than 10 minutes
            long shouldBefore = System.currentTimeMillis() - 10 * 60000;
            for (File file : files) {
                if (file.lastModified() < shouldBefore) {
                    zip = true;
                    break;
                }
            }
        }
        return zip;
    }

    /**
     * Asks /log.upload for an upload link, naming the archive after the ident and the current
     * time: 5123 ms gives "<ident>.5~123.zip". Returns null unless both the HTTP result and the
     * parsed UploadEntry report success.
     */
    private UploadEntryData requestUploadEntry(Downloader downloader) {
        long now = System.currentTimeMillis();
        int mill = (int) (now % 1000);
        long sec = now / 1000;
        String tmpZip = getIdent() + "." + sec + "~" + mill + ".zip";
        ApiRequest req = new ApiRequest.Builder().setUrl(
                ConnectionManager.getInstance().getHost(),
                "/log.upload?")
                .addParam("ident", tmpZip)
                .build();
        // No retries here; a failure ends the pass, and run waits 10 minutes.
        req.setRetryCount(0);

        ApiResult response = downloader.execute(req);
        UploadEntryData result = null;
        if (BaseResult.isSuccess(response)) {
            UploadEntry resp = response.parse(gson, UploadEntry.class);
            if (BaseResponse.isSuccess(resp)) {
                result = resp.getData();
            }
        }

        return result;
    }

    /**
     * Packs files from startIndex onward into zipOutput and returns the index the next batch
     * starts from, or -1 on failure. Files that cannot be opened are skipped without being listed,
     * so deleteZipped leaves them alone. The batch stops once the summed sizes reach 1,000,000
     * bytes: three files of 400000 bytes from index 0 end after the third at 1,200,000 and return
     * 3.
     */
    private int zipFiles(File[] files, int startIndex, File zipOutput) {
        zippedFiles.clear();

        ZipOutputStream zos = openZipStream(zipOutput);
        if (zos != null) {
            FileInputStream fis = null;

            int i = startIndex;
            int uncompressedSize = 0;
            while (i < files.length) {
                File targetFile = files[i];
                {
                    fis = openInput(targetFile);
                    if (fis != null) {
                        try {
                            ZipEntry entry = new ZipEntry(targetFile.getName());
                            zos.putNextEntry(entry);

                            int count;
                            while ((count = fis.read(buffer)) != -1) {
                                zos.write(buffer, 0, count);
                            }

                            fis.close();

                            zos.flush();
                            zos.closeEntry();
                        } catch (IOException ex) {
                            // -1 marks the failure; after the zip is closed, the list of packed
                            // files is cleared, so nothing gets deleted.
                            i = -1;

                            break;
                        }
                    } else {
                        ++i;
                        continue;
                    }
                }


                zippedFiles.add(targetFile);

                // openInput set lastEntrySize for this file.
                uncompressedSize += lastEntrySize;
                ++i;
                if (uncompressedSize >= 1 * 1000 * 1000) {
                    break;
                }
            }

            startIndex = i;

            try {
                zos.close();

                if (startIndex < 0) {
                    zippedFiles.clear();
                    if (fis != null) {
                        fis.close();
                    }
                }
            } catch (IOException ex) {
                // a zip that cannot be finished is not sent, and no source file is deleted
                zippedFiles.clear();
                startIndex = -1;
            }
        } else {
            // unable to open temporary zip file
            startIndex = -1;
        }
        return startIndex;
    }

    /**
     * Renames the sent zip to logDir/sent/<yyyyMMdd>/<current millis>, where it stays until
     * cleanExpired prunes it.
     */
    private void moveToSent(File tmpFile) {
        long now = System.currentTimeMillis();
        String dir = dateFormat.format(now);
        File dateDir = new File(LogWriter.logDir + File.separator + "sent", dir);
        if (!dateDir.exists()) {
            dateDir.mkdirs();
        }

        String filename = String.valueOf(now);
        File finalFile = new File(dateDir, filename);
        tmpFile.renameTo(finalFile);
    }

    /**
     * Buffers the zip output in 8192-byte blocks; returns null if the file cannot be created,
     * which zipFiles turns into -1.
     */
    private ZipOutputStream openZipStream(File zipOutput) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipOutput), 0x2000));
        } catch (FileNotFoundException ex) {

        }
        return zos;
    }

    /**
     * Opens the file and records its available() byte count in lastEntrySize; returns null on
     * failure.
     */
    private FileInputStream openInput(File targetFile) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(targetFile);
            lastEntrySize = fis.available();
        } catch (IOException ex) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex2) {
                }
                fis = null;
            }
        }

        return fis;
    }

    /**
     * Posts the zip as the multipart part "file", typed application/zip, to the link from
     * requestUploadEntry, without retries.
     */
    private boolean sendZip(Downloader downloader, UploadEntryData entry, File zipOutput) {
        LogUploadRequest req = new LogUploadRequest.Builder()
                .setUrl(entry.getLink())
                .setFile(zipOutput, "application/zip")
                .build();
        req.setRetryCount(0);
        LogUploadResult result = downloader.execute(req);
        return BaseResult.isSuccess(result);
    }

    private void deleteZipped() {
        for (int i = 0, len = zippedFiles.size(); i < len; ++i) {
            File f = zippedFiles.get(i);
            f.delete();
        }
        zippedFiles.clear();
    }

    private void scheduleNext(long milliDuration) {
        handler.postDelayed(this, milliDuration);
    }

    /**
     * Runs at most once per 24 hours. It deletes any directory under sending or sent whose
     * last-modified time is more than 7 days old, logs each deletion, and flushes the report as a
     * new log file.
     */
    private void cleanExpired(LogWriter log) {
        long now = System.currentTimeMillis();
        if (now - lastCleanTime >= 24 * 60 * 60000) {
            log.append("check expired data ...\n");

            final String[] dirNames = new String[]
                    {"sending", "sent"};

            long expireDate = System.currentTimeMillis() - 7 * 24 * 60 * 60000;

            for (String dirName : dirNames) {
                File baseDir = new File(LogWriter.logDir, dirName);
                File[] dirs = baseDir.listFiles(directoryFilter);
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (dir.lastModified() < expireDate) {

                            deleteRecursive(dir);

                            log.appendFormat("  delete expired data in %s\n", dir.getAbsolutePath());
                        }
                    }
                }
            }

            lastCleanTime = now;

            log.append("finished checking\n");
            log.flush();
        }
    }

    /**
     * Deletes children before their directory, because File.delete cannot remove a non-empty
     * directory. The return value is that of the top-level delete only, and a directory whose
     * listing fails is left alone.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        boolean success = false;
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (String child : children) {
                    deleteRecursive(new File(fileOrDirectory, child));
                }
                success = fileOrDirectory.delete();
            }
        } else {
            success = fileOrDirectory.delete();
        }
        return success;
    }
}
