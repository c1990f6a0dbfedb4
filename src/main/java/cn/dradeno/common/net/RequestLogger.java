package cn.dradeno.common.net;

import cn.dradeno.net.LogWriter;

import java.io.File;

/**
 * The log of one request, handed to BaseRequest.parseResponse.
 */
public class RequestLogger extends LogWriter {

    /**
     * createdAt and file go unchanged to LogWriter.
     */
    public RequestLogger(long createdAt, File file) {
        super(createdAt, file);
    }
}
