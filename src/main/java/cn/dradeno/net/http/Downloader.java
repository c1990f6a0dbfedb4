package cn.dradeno.net.http;

import cn.dradeno.common.net.BaseRequest;
import cn.dradeno.common.net.BaseResult;
import cn.dradeno.net.LogOptions;
import cn.dradeno.net.client.ConnectionManager;
import cn.dradeno.net.request.RequestTag;

/**
 * Runs a request synchronously on the shared client. Never throws and never returns null: a
 * failure of every try comes back as the request's parseError result.
 */
public class Downloader {

    public <T extends BaseResult> T execute(BaseRequest<T> req) {
        ConnectionManager manager = ConnectionManager.getInstance();
        ConnectionManager.Callback callback = manager.getCallback();
        RequestLog log = null;
        T result = null;
        Exception error = null;
        try {
            if (callback != null) {
                log = callback.openWriter(req);
            }
            LogOptions options = req.getLogOptions();
            // Set before the loop, so LoggingInterceptor finds the log and options on every try.
            req.setTag(new RequestTag(log, options));

            // retryCount tries after the first one
            for (int i = 0; result == null && i <= req.getRetryCount(); i++) {
                try {
                    okhttp3.Request request = req.buildRequest();
                    // Copies are made only when a log was opened and the request's options enable
                    // logging.
                    boolean copy = log != null && options.isLoggingEnabled();
                    if (copy) {
                        log.copyRequest(request);
                    }
                    okhttp3.Response response = manager.getClient().newCall(request).execute();
                    if (copy) {
                        log.copyResponse(response);
                    }
                    // A non-2xx response still yields a result and ends the loop; only an
                    // exception leads to another try.
                    result = req.parseResponse(response, log);
                } catch (Exception e) {
                    error = e;
                }
            }
        } catch (Exception e) {
            error = e;
        }

        if (result == null) {
            // error holds the exception from the last try.
            result = req.parseError(error);
            if (callback != null) {
                callback.onError(req.getClass().getSimpleName() + ": " + error);
            }
        }
        if (callback != null) {
            // Called on success and failure alike.
            callback.closeWriter(req, result, log);
        }
        return result;
    }
}
