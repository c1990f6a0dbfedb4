package cn.dradeno.net.download;

import cn.dradeno.common.net.BaseResult;

/**
 * Result of a download; the body went into the file, so it is not read here.
 */
public class DownloadResultHelper extends BaseResult {

    public DownloadResultHelper(okhttp3.Response response) {
        // false because the body has already been streamed into the file.
        super(response, false);
    }

    public DownloadResultHelper(Throwable error) {
        super(error);
    }
}
