package cn.dradeno.net.http;

/**
 * Downloader hands every BaseRequest to the callback as this type.
 */
public interface Request {

    String getDescription();
}
