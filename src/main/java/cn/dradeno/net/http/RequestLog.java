package cn.dradeno.net.http;

import cn.dradeno.common.net.RequestLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

/**
 * One request's log. The first output added receives a copy of the request body, the second a
 * copy of the response body; a null output keeps its place and gets nothing.
 */
public class RequestLog extends RequestLogger {

    private final File file;
    /**
     * The order of addOutput calls decides the role: index 0 gets the request body, index 1 the
     * response body.
     */
    private final List<OutputStream> outputs = new ArrayList<>(2);

    public RequestLog(long timeMs, File file) {
        super(timeMs, file);
        this.file = file;
    }

    public boolean isEnabled() {
        return isOpen();
    }

    public void addOutput(OutputStream output) {
        outputs.add(output);
    }

    void copyRequest(okhttp3.Request request) {
        OutputStream output = outputs.size() > 0 ? outputs.get(0) : null;
        if (output != null && request.body() != null) {
            try {
                // The body is written into a Buffer first, then copied out to the log stream.
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                buffer.writeTo(output);
            } catch (IOException e) {
                // the copy is only for the log
            }
        }
    }

    void copyResponse(okhttp3.Response response) {
        OutputStream output = outputs.size() > 1 ? outputs.get(1) : null;
        if (output != null) {
            try {
                // peekBody copies without consuming, so parseResponse can still read the body.
                // With no size limit, the whole body is held in memory.
                output.write(response.peekBody(Long.MAX_VALUE).bytes());
            } catch (IOException e) {
                // the copy is only for the log
            }
        }
    }

    public void closeOutputs() {
        for (OutputStream output : outputs) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore it
                }
            }
        }
        // Cleared so later copies find no outputs.
        outputs.clear();
    }

    /**
     * Closes the log and drops its file when nothing was written.
     */
    public void release() {
        close();
        // Only a log file that was left empty is deleted.
        if (file != null && file.exists() && file.length() == 0) {
            file.delete();
        }
    }
}
