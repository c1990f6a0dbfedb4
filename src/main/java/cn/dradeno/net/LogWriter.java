/*
 * Writes log text to a temporary file and, once enableBuffer has been called, also keeps a copy in
 * memory. When writing is done, commit renames the temporary file to the target given to
 * setTarget. reset deletes the temporary file and discards the copy. The append methods return
 * this so that calls can be chained.
 */
package cn.dradeno.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LogWriter {

    private final File tempFile;
    private final long createdAt;

    private File target;
    private OutputStream stream;
    private final PrintWriter writer;

    private StringWriter buffer;

    public LogWriter() {
        this(0, null);
    }

    /**
     * If the file cannot be opened, stream and writer stay null: appends then go only to the
     * buffer, and isOpen returns false.
     */
    public LogWriter(long createdAt, File file) {
        this.createdAt = createdAt;
        this.tempFile = file;

        if (file != null) {
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                stream = null;
            }
            this.stream = stream;
        }

        if (stream != null) {
            writer = new PrintWriter(stream);
        } else {
            writer = null;
        }
    }

    public void enableBuffer() {
        if (buffer == null) {
            buffer = new StringWriter(1024);
        }
    }

    public boolean isOpen() {
        return stream != null;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    /**
     * A null content skips the file, but StringWriter.append records it in the buffer as the text
     * "null".
     */
    public LogWriter append(String content) {
        if (writer != null && content != null) {
            writer.write(content.toCharArray());
        }

        if (buffer != null) {
            buffer.append(content);
        }

        return this;
    }

    public LogWriter appendThrowable(Throwable th) {
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);
        append(sw.toString());
        return this;
    }

    public LogWriter appendSeparator() {
        append("================================================================================\n");
        return this;
    }

    public LogWriter appendNewline() {
        append("\n");
        return this;
    }

    public void flush() {
        if (writer != null) {
            writer.flush();
        }
    }

    public void close() {
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Returns true when there is nothing to rename, because no file was opened or no target was
     * set. Otherwise it returns whether the rename succeeded.
     */
    @SuppressWarnings("UnnecessaryLabelOnBreakStatement")
    public boolean commit() {
        boolean commit = true;

        commit:
        {
            if (tempFile == null || stream == null) {
                break commit;
            }

            if (target == null) {
                break commit;
            }

            commit = tempFile.renameTo(target);
        }

        return commit;
    }

    public String getContents() {
        return buffer != null ? buffer.toString() : "";
    }

    /**
     * After the buffer is dropped, getContents returns an empty string until enableBuffer is
     * called again.
     */
    public void reset() {
        // remove temporary file
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }

        if (buffer != null) {
            buffer.getBuffer().setLength(0);
            buffer = null;
        }
    }
}
