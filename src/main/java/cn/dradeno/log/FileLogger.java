/*
 * Collects log text in memory and writes each batch to its own file under external storage, laid
 * out like a mail message with header lines and then the body. Callers add text with appendLine
 * and appendException, then call flush. flush prepends a header from buildHeader, empties the
 * buffer, writes the text to a temporary file in the directory chosen by getTargetDirectory, and
 * renames that file using the flush time and the subject. The static fields are shared by every
 * instance and fill the sender and version lines.
 */
package cn.dradeno.log;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 提供一种本地存储日志的凡事
 */
@SuppressWarnings({"unused", "WeakerAccess", "CharsetObjectCanBeUsed", "DanglingJavadoc"})
public class FileLogger {
    protected static String product = "POS";
    protected static String from = "";
    protected static String sender = "";
    protected static String appName = "";
    protected static String channel = "";
    protected static String build = "";
    // Used by the next buildHeader call only, which adds it to the subject once and then clears
    // it.
    protected String subjectSuffix;
    // When true, flush writes under the "local" folder instead of "sending".
    protected boolean localOnly = false;

    public static final String LOG_DIR
            = new File(Environment.getExternalStorageDirectory(), "Like3/PersistLogs").getAbsolutePath();

    protected String tag = "";
    protected String importance = "normal";
    protected String priority = "normal";
    protected int level = 7;
    protected StringBuffer buffer = new StringBuffer(1024);
    // Also forms part of every file name that moveToUniqueName tries.
    protected final String baseSubject;

    public FileLogger(String subject, boolean localOnly) {
        this.baseSubject = subject;
        this.localOnly = localOnly;
    }

    public FileLogger(String subject) {
        this(subject, false);
    }

    public void setSubjectSuffix(String subjectSuffix) {
        this.subjectSuffix = subjectSuffix;
    }

    public void appendLine(String line) {
        buffer.append(line).append("\n");
    }

    // Frames the entry with separator lines and adds the current time, the version line and the
    // full stack trace, so a trace stands out in a long log.
    public void appendException(Throwable t) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA);
        StringWriter sw = new StringWriter(1024);
        sw.append("\n==================================================\n")
                .append(sdf.format(new Date())).append("\n")
                .append("Version: ").append(FileLogger.appName)
                .append(" - ").append(channel)
                .append(" - ").append(build).append("\n");

        t.printStackTrace(new PrintWriter(sw));
        sw.append("\n==================================================\n");

        buffer.append(sw.toString());
    }

    private String versionTag() {
        return appName + "-" + channel + "-" + build;
    }

    public String buildHeader(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CHINA);
        String format = sdf.format(time);
        // The pattern ends with a zone such as +0800; keeping the first 22 characters ends at +08,
        // and the template then adds ":00", giving +08:00.
        format = format.substring(0, 22);

        String subject = baseSubject;
        if (subjectSuffix != null && !"".equals(subjectSuffix)) {
            subject = subject + " - " + subjectSuffix;
            subjectSuffix = null;
        }

        String mailFrom = from == null ? "" : from;

        return String.format("Date:%s:00\n" +
                "From:%s\n" +
                "Sender:%s\n" +
                "Subject:%s\n" +
                "Importance:%s\n" +
                "Priority:%s\n" +
                "X-Version:%s\n\n", format, mailFrom, sender, subject, importance, priority, versionTag());
    }

    // Every call writes one file, even when nothing was appended, because a header is always
    // added. The buffer is cleared before any file work, so text from a failed write is not kept
    // for a later flush.
    public void flush() {
        long time = System.currentTimeMillis();
        buffer.insert(0, buildHeader(time));

        String content = buffer.toString();
        int length = buffer.length();
        if (length > 0) {
            buffer.delete(0, length);
        }

        File dir = getTargetDirectory(localOnly ? "local" : "sending");

        File tmp = null;
        // createTempFile picks a unique name starting with .log in the target directory. Up to
        // three attempts are made, and if all fail, the flush gives up.
        for (int i = 0; i < 3; ++i) {
            try {
                tmp = File.createTempFile(".log", "", dir);
                break;
            } catch (IOException e) {
                // try three times
            }
        }

        if (tmp == null) {
            return;
        }

        if (!tmp.getParentFile().exists()) {
            tmp.getParentFile().mkdirs();
        }

        FileOutputStream fos = null;
        ByteArrayInputStream bais = null;
        try {
            fos = new FileOutputStream(tmp);
            bais = new ByteArrayInputStream(content.getBytes());

            byte[] buff = new byte[1024];
            int read;

            while ((read = bais.read(buff)) != -1) {
                fos.write(buff, 0, read);
            }

            // Renaming only after the whole text is written means a partly written log keeps its
            // temporary .log name.
            moveToUniqueName(dir, tmp, time);
        } catch (FileNotFoundException e) {
            // ignore it
        } catch (IOException e) {
            // ignore it
        } finally {
            // closeSilently fos
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore it
                }
            }

            // closeSilently bais
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    // ignore it
                }
            }
        }
    }

    // Tries the name <time>_<subject>, then <time>_<subject>_1 up to _10. It skips names that
    // already exist and stops at the first rename that succeeds; a flush at 1700 ms with subject
    // "crash" first tries 1700_crash.
    private boolean moveToUniqueName(File dir, File tempFile, long time) {
        boolean match = false;
        String baseFilename;
        File target;
        if (dir.exists() && tempFile.exists()) {
            // stays true unless an existing name was hit before a successful rename
            match = true;
            for (int i = 0; i <= 10; ++i) {
                if (i == 0) {
                    baseFilename = String.format(Locale.CHINA, "%d_%s", time, baseSubject);
                    target = new File(dir, baseFilename);
                } else {
                    baseFilename = String.format(Locale.CHINA, "%d_%s_%d", time, baseSubject, i);
                    target = new File(dir, baseFilename);
                }

                if (target.exists()) {
                    match = false;
                } else if (tempFile.renameTo(target)) {
                    match = true;
                    break;
                }
            }
        }
        return match;
    }

    private static final FileFilter DIRECTORY_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    // Picks the subdirectory of LOG_DIR/root whose name is the largest positive number and reuses
    // it until it holds more than 500 entries. At that point, or when no such subdirectory exists,
    // it makes a new one named with the current time as yyyyMMddHHmmss. Those names are all
    // digits, so the newest one is the largest number and wins the next search.
    protected File getTargetDirectory(String root) {
        File rootDir = new File(LOG_DIR, root);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File dir = null;
        long anchor = 0;
        File[] dirs = rootDir.listFiles(DIRECTORY_FILTER);
        if (dirs != null) {
            for (File f : dirs) {
                String name = f.getName();
                try {
                    Long dirNumber = Long.valueOf(name);
                    if (dirNumber > anchor) {
                        anchor = dirNumber;
                        dir = f;
                    }
                } catch (NumberFormatException e) {
                    // ignore the exception
                }
            }
        }

        if (dir != null) {
            File[] files = dir.listFiles();
            // With 501 or more entries, the next write goes to a fresh directory.
            if (files != null && files.length > 500) {
                dir = null;
            }
        }

        if (dir == null) {
            String format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(System.currentTimeMillis());
            dir = new File(rootDir, format);
            dir.mkdirs();
        }

        return dir;
    }
}
