package cn.dradeno.net.request;

import cn.dradeno.net.LogOptions;
import cn.dradeno.net.LogWriter;

/**
 * Set as the okhttp request tag so LoggingInterceptor finds the request's log and options.
 */
public class RequestTag {

    /**
     * Null when there is no callback, or when openWriter returned none.
     */
    private final LogWriter logWriter;
    private final LogOptions logOptions;

    public RequestTag(LogWriter logWriter, LogOptions logOptions) {
        this.logWriter = logWriter;
        this.logOptions = logOptions;
    }

    /**
     * May be null, then nothing is logged.
     */
    public LogWriter getLogWriter() {
        return logWriter;
    }

    public LogOptions getLogOptions() {
        return logOptions;
    }
}
