package cn.dradeno.common.net;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.dradeno.net.DownloadProgressListener;
import cn.dradeno.net.LogOptions;
import cn.dradeno.net.ServerAddress;
import cn.dradeno.net.http.Request;

import okhttp3.Headers;

/**
 * A request run by Downloader: subclasses build the okhttp request and turn its answer or error
 * into a result.
 */
public abstract class BaseRequest<T extends BaseResult> implements Request {

    protected String url;
    protected Map<String, String> headers;
    protected DownloadProgressListener progressListener;
    /**
     * Set by Downloader before buildRequest(); subclasses pass it to the okhttp request.
     */
    protected Object tag;

    /**
     * Default 1: one try after the first.
     */
    private int retryCount = 1;

    protected BaseRequest(Builder builder) {
        url = builder.url;
        // The builder's map itself, not a copy; later addHeader calls on that builder reach this
        // request.
        headers = builder.headers;
        progressListener = builder.progressListener;
    }

    /**
     * A GET of the url with the headers and the tag; a request that posts overrides it.
     */
    public okhttp3.Request buildRequest() {
        // Headers.of rejects null names or values, so a null header value fails here rather than
        // in addHeader.
        return new okhttp3.Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .get()
                .tag(tag)
                .build();
    }

    /**
     * Turns a finished response into T; requestLogger is this request's log.
     */
    public abstract T parseResponse(okhttp3.Response response, RequestLogger requestLogger);

    /**
     * The result for a request that ended with an error instead of a response.
     */
    public abstract T parseError(Throwable error);

    /**
     * Logging on, headers off.
     */
    public LogOptions getLogOptions() {
        // A new instance on every call; bodies are logged as well.
        return new LogOptions() {
            @Override
            public boolean isLoggingEnabled() {
                return true;
            }

            @Override
            public boolean shouldLogBody() {
                return true;
            }

            @Override
            public boolean shouldLogHeaders() {
                return false;
            }
        };
    }

    /**
     * Method and URL of the request.
     */
    @Override
    public String getDescription() {
        // Builds a whole request, so it throws whatever buildRequest throws.
        okhttp3.Request request = buildRequest();
        return request.method() + " " + request.url();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Tries after the first one.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public static class Builder {
        protected String url;
        protected Map<String, String> headers = new LinkedHashMap<>();
        protected DownloadProgressListener progressListener;

        /**
         * The header name is String.valueOf(header).
         */
        public Builder addHeader(ServerAddress header, String value) {
            // Insertion order is kept; adding a name again replaces its value in place, and a null
            // header gives the name "null".
            headers.put(String.valueOf(header), value);
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addPostParameter(String key, String value) {
            return this;
        }

        public Builder setProgressListener(DownloadProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        protected void validate() {
            // Only url is required; headers may stay empty and the listener null.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
        }
    }
}
