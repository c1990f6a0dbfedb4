/*
 * Per-request switches that LoggingInterceptor reads to control header and body logging.
 */
package cn.dradeno.net;

public interface LogOptions {

    boolean isLoggingEnabled();

    boolean shouldLogBody();

    boolean shouldLogHeaders();
}
