package cn.dradeno.net.http;

import cn.dradeno.common.net.BaseResult;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class ApiResult extends BaseResult {

    public ApiResult(okhttp3.Response response) {
        super(response);
    }

    public ApiResult(Throwable error) {
        super(error);
    }

    /**
     * Null when the request failed or the body is not JSON of that shape.
     */
    public <T> T parse(Gson gson, Class<T> cls) {
        if (!isSuccess(this)) {
            return null;
        }
        try {
            // Gson returns null for an empty body, and a malformed body throws a
            // JsonParseException subclass.
            return gson.fromJson(body, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
