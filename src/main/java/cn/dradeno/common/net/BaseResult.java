package cn.dradeno.common.net;

import java.io.IOException;

import cn.dradeno.net.http.Response;

/**
 * Status code and body of one finished request, or the error that ended it.
 */
public class BaseResult implements Response {

    protected int code;
    protected String body;
    protected Throwable error;

    public BaseResult(okhttp3.Response response) {
        this(response, true);
    }

    /**
     * A subclass that has already consumed the body passes readBody = false.
     */
    protected BaseResult(okhttp3.Response response, boolean readBody) {
        // Read before the body, so code holds the status even when reading the body fails.
        code = response.code();
        try {
            if (readBody && response.body() != null) {
                body = response.body().string();
            }
        } catch (IOException e) {
            error = e;
        } finally {
            // Closed in every case, readBody false included, so the body can't be read from this
            // response afterwards.
            response.close();
        }
    }

    public BaseResult(Throwable error) {
        this.error = error;
    }

    public static boolean isSuccess(BaseResult result) {
        // Only 2xx without an error; a null result, or one built from an error (code 0), is not a
        // success.
        return result != null && result.error == null && result.code >= 200 && result.code < 300;
    }
}
