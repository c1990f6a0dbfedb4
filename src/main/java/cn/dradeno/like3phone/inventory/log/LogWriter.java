/*
 * Collects log text in a per-instance buffer and writes each batch, under a mail-style header, as
 * one file in a numbered work directory beneath logDir/sending. Static fields such as from, sender
 * and the version parts are shared by every writer and go into each header. flush builds the
 * header, empties the buffer, writes the text to a dot-named temporary file and renames it to
 * "<seconds>_<tag>". getWorkDir keeps filling the numerically largest subdirectory until it holds
 * more than 500 entries, then opens a new one. The same directory scheme names the per-request
 * files that getLogFile returns.
 */
package cn.dradeno.like3phone.inventory.log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class LogWriter {

    protected static String prefix = "POS+";
    /**
     * Shared by every instance; buildHeader reads it, and the uploader hashes it through getFrom
     * for its ident.
     */
    protected static String from = "";
    protected static String sender = "";
    protected static String version = "";
    protected static String appName = "";
    protected static String buildNumber = "";

    /**
     * Absolute path of the Logs folder in the app's private files directory; the sending, sent and
     * zipping folders all live beneath it.
     */
    public static final String logDir
            = new File("/data/data/cn.dradeno.like3phone.inventory/files", "Logs").getAbsolutePath();

    protected final SimpleDateFormat fileTimeFormat
            = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    /**
     * Gives the local timestamp with a numeric zone offset at the top of each appendThrowable
     * block.
     */
    protected final SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA);
    /**
     * Fixed name of this writer: it starts every Subject header and ends every final file name.
     */
    protected final String tag;
    /**
     * Lasts for one flush only, because buildHeader appends it to the tag and then clears it.
     */
    protected String subject;
    protected String extra = "";
    protected String importance = "normal";
    protected String priority = "normal";
    protected int level = 7;

    protected Random random = new Random();
    /**
     * Holds the text appended since the last flush or clear; flush prepends the header to it and
     * then empties it.
     */
    protected StringBuffer buffer = new StringBuffer(1024);

    /**
     * 文件夹过滤器
     */
    private static final FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    public LogWriter(String tag) {
        this.tag = tag;
    }

    public static String getFrom() {
        return from;
    }

    public static void setFrom(String from) {
        LogWriter.from = from;
    }

    public static String getSender() {
        return sender;
    }

    public static void setSender(String sender) {
        LogWriter.sender = sender;
    }

    public static void setVersion(String versionString) {
        version = versionString;
    }


    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void append(String msg) {
        buffer.append(msg);
    }

    public void appendLine(String line) {
        buffer.append(line).append("\n");
    }

    public void appendFormat(String format, Object... args) {
        buffer.append(String.format(format, args));
    }

    /**
     * Adds a block framed by separator lines, holding the current time, the version triple and the
     * full stack trace. It is built in a StringWriter first so the buffer receives it in one
     * append.
     */
    public void appendThrowable(Throwable throwable) {
        StringWriter strWriter = new StringWriter(1024);
        strWriter.append("\n==================================================\n");
        strWriter.append(dateFormat.format(new Date())).append("\n");
        strWriter.append("Version: ").append(version);
        strWriter.append(" - ").append(appName);
        strWriter.append(" - ").append(buildNumber).append("\n");
        throwable.printStackTrace(new PrintWriter(strWriter));
        strWriter.append("\n==================================================\n");

        buffer.append(strWriter.toString());
    }

    /**
     * Empties the buffer without writing it; a subject that was set stays for the next header.
     */
    public void clear() {
        int len = buffer.length();
        if (len > 0) {
            buffer.delete(0, len);
        }
    }

    private String getVersionTag() {
        return version + "-" + appName + "-" + buildNumber;
    }

    /**
     * flush calls this with the same seconds value that later names the file. A non-empty subject
     * is joined to the tag, so tag "Sync" with subject "retry" gives "Sync - retry", and the
     * subject is then cleared, so the next header carries the tag alone. A null from becomes an
     * empty string, and the blank line at the end separates the header from the body.
     */
    public String buildHeader(long now) {
        String subjectDefined = tag;
        if (subject == null || subject.equals("")) {
            subjectDefined = tag;
        } else {
            subjectDefined += " - " + subject;
            subject = null;
        }

        String mailFrom = from;
        if (mailFrom == null) mailFrom = "";

        return String.format(
                "Date:%s:00\nFrom:%s\nSender:%s\nSubject:%s\n" +
                        "Importance:%s\nPriority:%s\nX-Version:%s\n\n",
                now, mailFrom, sender, subjectDefined,
                importance, priority, getVersionTag());
    }

    /**
     * While "." + now exists the next second's name is tried, so the name is one no file has.
     */
    public File getTempFile(long now) {
        // The numbered directory that getWorkDir chooses; the name loop below checks only within
        // it.
        File sendingDir = getWorkDir("sending");
        File tmpLogFile;

        do {
            tmpLogFile = new File(sendingDir, "." + now++);
        } while (tmpLogFile.exists());

        if (!tmpLogFile.getParentFile().exists()) {
            tmpLogFile.getParentFile().mkdirs();
        }
        return tmpLogFile;
    }

    /**
     * Names the file "<seconds>_<tag>" in the current work directory without checking whether that
     * name is already taken, unlike flush.
     */
    public File getFinalFile(long now) {
        File finalLogFile = new File(getWorkDir("sending"), now + "_" + tag);
        if (!finalLogFile.getParentFile().exists()) {
            finalLogFile.getParentFile().mkdirs();
        }
        return finalLogFile;
    }

    /**
     * The log file of one HTTP request made at timeMs.
     */
    public File getLogFile(long timeMs) {
        // Milliseconds become seconds, so 5123 gives "5_" plus the tag, and requests from the same
        // writer within one second share that name.
        return getFinalFile(timeMs / 1000);
    }

    /**
     * Receives a copy of the request body, beside getLogFile(timeMs); null when it cannot be opened.
     */
    public OutputStream openRequestOutput(long timeMs) {
        // Appends ".request" to the log file path; FileOutputStream creates the file or truncates
        // an existing one.
        return openOutput(getLogFile(timeMs).getPath() + ".request");
    }

    /**
     * Receives a copy of the response body, beside getLogFile(timeMs); null when it cannot be opened.
     */
    public OutputStream openResponseOutput(long timeMs) {
        return openOutput(getLogFile(timeMs).getPath() + ".response");
    }

    /**
     * Returns null instead of throwing when the path cannot be opened, for example when the
     * directory is missing. Callers must check for null and close any stream they get.
     */
    private OutputStream openOutput(String path) {
        try {
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Writes the buffered text and one header as a single file and leaves the buffer empty; I/O
     * errors while writing are swallowed.
     */
    public void flush() {
        final int len = 1024;
        byte[] bytes;
        FileOutputStream fos = null;
        ByteArrayInputStream bis = null;

        // Seconds, not milliseconds; the same value names the final file, and a name already taken
        // by a flush with the same tag moves to the next second.
        long now = System.currentTimeMillis() / 1000;
        String header = buildHeader(now);
        // Puts the header first, then the appended text, and takes them as one string.
        buffer.insert(0, header);
        String bodyStr = buffer.toString();

        // The buffer is emptied before the write, so the writer is ready for new text even if the
        // write below fails, and that text is never written twice.
        int bodyLen = buffer.length();
        if (bodyLen > 0) {
            buffer.delete(0, bodyLen);
        }

        // Gets a dot-prefixed name that no file in the work directory has yet.
        File tmpLogFile = getTempFile(System.currentTimeMillis() / 1000);
        try {
            fos = new FileOutputStream(tmpLogFile);
            // getBytes uses the platform default charset; the bytes are then copied to the file in
            // 1024-byte chunks.
            bis = new ByteArrayInputStream(bodyStr.getBytes());

            bytes = new byte[len];
            int r = 0;
            while ((r = bis.read(bytes)) != -1) {
                fos.write(bytes, 0, r);
            }

            // If 7_Sync and 8_Sync are both taken, the file becomes 9_Sync, while its header still
            // shows the first value, 7.
            File destLogFile = new File(tmpLogFile.getParentFile(),
                    String.format(Locale.CHINA, "%d_%s", now, tag));
            while (destLogFile.exists()) {
                destLogFile = new File(tmpLogFile.getParentFile(),
                        String.format(Locale.CHINA, "%d_%s", ++now, tag));
            }

            tmpLogFile.renameTo(destLogFile);

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            // Both streams are closed whatever happened, and failures while closing are ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the directory that new files go into under logDir/<name>, creating the base
     * directory and a numbered subdirectory when needed.
     */
    protected File getWorkDir(String name) {
        File baseDir = new File(logDir, name);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        long lastDate = 0;
        {
            File newestDir = null;
            // Only subdirectories whose names parse as a long count, so "abc" is skipped, and the
            // largest number wins: 100 and 250 give 250.
            File[] dirs = baseDir.listFiles(directoryFilter);
            if (dirs != null) {
                for (File dir : dirs) {
                    long dirNumber = 0;
                    String dirName = dir.getName();
                    try {
                        dirNumber = Long.parseLong(dirName);
                    } catch (NumberFormatException ex) {
                        continue;
                    }

                    if (dirNumber > lastDate) {
                        lastDate = dirNumber;
                        newestDir = dir;
                    }
                }
            }

            if (newestDir != null) {
                File[] files = newestDir.listFiles();
                if (files != null) {
                    // A directory with more than 500 entries is retired, so a new one is made
                    // below.
                    if (files.length > 500) {
                        newestDir = null;
                    }
                }
            }

            File targetDir = newestDir;
            if (targetDir == null) {
                String strTime = String.valueOf(System.currentTimeMillis() / 1000);
                // Drops the first four digits of the epoch seconds, e.g. 1700000000 becomes
                // "000000", which keeps names short; a name that wraps below the newest directory's
                // takes the number after it, so the newest directory stays the largest.
                strTime = strTime.substring(4);
                // With newest directory 250 and trimmed time 200, the new directory is named
                // "251".
                if (Long.parseLong(strTime) <= lastDate) {
                    strTime = String.valueOf(lastDate + 1);
                }

                targetDir = new File(baseDir, strTime);
                targetDir.mkdirs();

            }
            return targetDir;
        }

    }
}
