package cn.dradeno.net.http;

/**
 * Downloader hands every BaseResult to closeWriter as this type.
 */
public interface Response {
}
