/*
 * Wraps the HTTP response or the failure of a log upload in a BaseResult.
 */
package cn.dradeno.like3phone.inventory.upload;

import cn.dradeno.common.net.BaseResult;

import okhttp3.Response;

class LogUploadResult extends BaseResult {
    LogUploadResult(Response okResponse) {
        super(okResponse);
    }

    LogUploadResult(Throwable t) {
        super(t);
    }
}
