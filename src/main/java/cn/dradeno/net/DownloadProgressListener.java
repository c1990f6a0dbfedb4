package cn.dradeno.net;

/**
 * Called with done false after each chunk, then once with done true after the file is closed.
 */
public interface DownloadProgressListener {

    /**
     * contentLength is -1 when the server does not send it.
     */
    void onProgress(long bytesRead, long contentLength, boolean done);
}
