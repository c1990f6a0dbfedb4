/*
 * Adds a typed data payload to BaseResponse; its isSuccess also requires non-null data, for
 * Result-typed arguments only.
 */
package cn.dradeno.response;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Result<T> extends BaseResponse {
    protected T data;

    public T getData() {
        return data;
    }

    public static boolean isSuccess(Result result) {
        return result != null && result.stat == 0 && result.data != null;
    }
}
