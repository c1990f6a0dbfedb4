package cn.dradeno.net.download;

import cn.dradeno.common.net.BaseRequest;
import cn.dradeno.common.net.RequestLogger;
import cn.dradeno.net.DownloadProgressListener;
import cn.dradeno.net.LogOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * GET of a file, streamed into the target file with progress reports.
 */
public class DownloadRequest extends BaseRequest<DownloadResultHelper> {

    private final File file;

    private DownloadRequest(Builder builder) {
        super(builder);
        file = builder.file;
    }

    /**
     * Only a 2xx body is written to the file.
     */
    @Override
    public DownloadResultHelper parseResponse(okhttp3.Response response, RequestLogger requestLogger) {
        // A non-2xx body is not read and the file is left untouched.
        if (!response.isSuccessful()) {
            return new DownloadResultHelper(response);
        }

        ResponseBody body = response.body();
        // -1 when the length is unknown; it is passed to the listener unchanged.
        long contentLength = body.contentLength();
        long bytesRead = 0;
        OutputStream output = null;
        try {
            InputStream input = body.byteStream();
            // Creates the file, or truncates an existing one.
            output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                bytesRead += count;
                if (progressListener != null) {
                    // Reported after every read, which is at most 8192 bytes.
                    progressListener.onProgress(bytesRead, contentLength, false);
                }
            }
            // Closed before the done report, so the file is complete when the listener sees done.
            // Setting it to null stops finally from closing it again.
            output.close();
            output = null;
            if (progressListener != null) {
                progressListener.onProgress(bytesRead, contentLength, true);
            }
            return new DownloadResultHelper(response);
        } catch (IOException e) {
            // The partial file is left in place.
            response.close();
            return new DownloadResultHelper(e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore it
                }
            }
        }
    }

    @Override
    public DownloadResultHelper parseError(Throwable error) {
        return new DownloadResultHelper(error);
    }

    /**
     * Logging off: the interceptor would otherwise read the whole file into memory first.
     */
    @Override
    public LogOptions getLogOptions() {
        return new LogOptions() {
            @Override
            public boolean isLoggingEnabled() {
                return false;
            }

            @Override
            public boolean shouldLogBody() {
                return false;
            }

            @Override
            public boolean shouldLogHeaders() {
                return false;
            }
        };
    }

    public static class Builder extends BaseRequest.Builder {
        private File file;

        public Builder url(String url) {
            setUrl(url);
            return this;
        }

        public Builder file(File file) {
            this.file = file;
            return this;
        }

        public Builder listener(DownloadProgressListener listener) {
            setProgressListener(listener);
            return this;
        }

        public DownloadRequest build() {
            validate();
            return new DownloadRequest(this);
        }
    }
}
