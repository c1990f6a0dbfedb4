/*
 * An OkHttp interceptor that records each response, not the request, to the LogWriter carried by a
 * RequestTag on the request. After the call proceeds, it logs the status, the length and the
 * elapsed time. It then logs the headers and either a body summary or the body text, as far as the
 * tag's LogOptions allow. Without such a tag there is no writer, so the call proceeds and nothing
 * is logged.
 */
package cn.dradeno.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import cn.dradeno.net.request.RequestTag;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.Buffer;
import okio.BufferedSource;

@SuppressWarnings("CharsetObjectCanBeUsed")
public class LoggingInterceptor implements Interceptor {

    private final static Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogWriter logger = null;
        // These defaults only apply when there is no RequestTag, and then there is also no writer
        // to log to.
        boolean bodyLoggingEnabled = true;
        boolean headerLoggingEnabled = false;

        if (request.tag() != null && request.tag() instanceof RequestTag) {
            RequestTag tag = (RequestTag) request.tag();
            logger = tag.getLogWriter();
            bodyLoggingEnabled = tag.getLogOptions().isLoggingEnabled() && tag.getLogOptions().shouldLogBody();
            headerLoggingEnabled = tag.getLogOptions().shouldLogHeaders();
        }

        long t1 = System.nanoTime();
        Response response = chain.proceed(request);
        long t2 = System.nanoTime();

        // Whole milliseconds divided by 1000 give seconds to three places, so a 1234 ms call
        // prints as Cost: 1.234s.
        double cost = TimeUnit.NANOSECONDS.toMillis(t2 - t1) / 1000.0;

        ResponseBody responseBody = response.body();

        long contentLength = responseBody.contentLength();
        // contentLength is -1 when the server sent no length.
        String bodySize = contentLength != -1 ? describeLength(contentLength) : "unknown-length";
        logParts(logger, "Response: " + response.code() + ' ' + response.message() + " Content-Length: " + bodySize, "\n");
        logParts(logger, String.format(Locale.CHINA, "Cost: %.3fs\n", cost));

        Headers headers = response.headers();

        if (headerLoggingEnabled) {
            int headerTotal = headers.size();
            String headerString = "";
            // The first header opens the block and the last one closes it, so a response with no
            // headers logs only an empty line.
            for (int i = 0; i < headerTotal; i++) {
                if (i == 0) {
                    headerString = headerString + "Headers: {\n";
                }
                headerString = headerString + "    " + headers.name(i) + ": " + headers.value(i) + "\n";
                if (i == headerTotal - 1) {
                    headerString = headerString + "}";
                }
            }
            logParts(logger, headerString, "\n");
        }

        if (!bodyLoggingEnabled) {
            logParts(logger, "Result: body omitted\n");
        } else if (!HttpHeaders.hasBody(response)) {
            logParts(logger, "Result: empty body\n");
        } else if (isEncoded(headers)) {
            logParts(logger, "Result: encoded body omitted\n");
        } else {
            BufferedSource source = responseBody.source();
            // The whole body is loaded into the source's buffer and only a clone is read, so the
            // body stays unread for the code that receives the response.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();

            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    // Uses the charset named in Content-Type, or UTF-8 when none is named.
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    logParts(logger, "Result: malformed response body charset\n");
                    return response;
                }
            }

            if (!isPrintableBody(buffer)) {
                logParts(logger, "Result: binary " + describeLength(buffer.size()) + " body omitted\n");
            } else {
                logParts(logger, "DataLen: " + describeLength(buffer.size()), "\n");
                // A declared length of zero logs the size line but no body text.
                if (contentLength != 0) {
                    logParts(logger, "Result: " + buffer.clone().readString(charset) + "\n");
                }
            }
        }
        return response;
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    private static boolean isPrintableBody(Buffer buffer) {
        boolean printable = false;
        try {
            Buffer prefix = new Buffer();
            // Samples at most the first 64 bytes and decodes up to 16 code points from them. A
            // UTF-8 sequence cut off at the 64-byte edge throws EOFException and counts as not
            // printable.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            printable = true;
        } catch (EOFException e) {
            // Truncated UTF-8 sequence.
        }
        return printable;
    }

    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // A missing Content-Encoding or the value identity means plain bytes; gzip or any other
        // value causes the body to be skipped.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * For example, 1500 gives "1500-byte (1.5kB)".
     */
    private static String describeLength(long size) {
        return size + "-byte (" + formatBytes(size, true) + ")";
    }

    /**
     * 单位换算，（si=true）以1000为换算单位否则以1024
     */
    private static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + "B";
        }
        // exp is the largest whole power of the unit that fits. With si, 1500 gives
        // log(1500)/log(1000) ≈ 1.06, so exp is 1, the prefix is k and the result is 1.5kB; with
        // 1024, 2048 gives 2.0KiB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.CHINA, "%.1f%sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Joins the parts and appends them as one string, and does nothing when there is no writer.
     */
    private void logParts(LogWriter logger, String... parts) {
        if (logger != null) {
            String sb = "";
            for (String part : parts) {
                sb = sb + part;
            }
            logger.append(sb);
        }
    }
}
