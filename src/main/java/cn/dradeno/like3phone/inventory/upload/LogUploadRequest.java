/*
 * Builds the OkHttp request that uploads one log archive. With a file and a non-empty MIME type it
 * posts a multipart form whose single part "file" carries the file under its own name; otherwise
 * it issues a GET. The URL, headers and tag come from the BaseRequest fields that the Builder
 * fills. Responses and failures are both wrapped in LogUploadResult, and the Builder refuses post
 * parameters and progress listeners.
 */
package cn.dradeno.like3phone.inventory.upload;

import cn.dradeno.common.net.BaseRequest;
import cn.dradeno.net.DownloadProgressListener;
import cn.dradeno.net.LogOptions;
import cn.dradeno.common.net.RequestLogger;
import cn.dradeno.net.ServerAddress;

import java.io.File;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 日志上传请求
 */
final class LogUploadRequest
        extends BaseRequest<LogUploadResult> {

    private final File file;
    private final String mimeType;

    private LogUploadRequest(Builder builder) {
        super(builder);

        file = builder.file;
        mimeType = builder.mimeType;
    }

    @Override
    public Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // headers() replaces the whole header set, so every configured header is gathered into one
        // Headers object first; add keeps repeated names rather than overwriting them.
        if (headers != null && !headers.isEmpty()) {
            Headers.Builder headerBuilder = new Headers.Builder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headerBuilder.add(header.getKey(), header.getValue());
            }
            builder.headers(headerBuilder.build());
        }

        // An empty MIME type counts as missing, and the request falls back to GET.
        if (file != null && mimeType != null && !"".equals(mimeType)) {
            MultipartBody req = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(MultipartBody.Part.createFormData(
                            "file", file.getName(),
                            RequestBody.create(MediaType.parse(mimeType), file)))
                    .build();
            builder.post(req);
        } else {
            builder.get();
        }

        builder.tag(tag);
        return builder.build();
    }

    @Override
    public LogUploadResult parseResponse(Response response, RequestLogger requestLogger) {
        return new LogUploadResult(response);
    }

    @Override
    public LogUploadResult parseError(Throwable error) {
        return new LogUploadResult(error);
    }

    /**
     * Logging is switched off for this request, while the body and header flags still report true.
     */
    @Override
    public LogOptions getLogOptions() {
        return new LogOptions() {
            @Override
            public boolean shouldLogBody() {
                return true;
            }

            @Override
            public boolean isLoggingEnabled() {
                return false;
            }

            @Override
            public boolean shouldLogHeaders() {
                return true;
            }
        };
    }

    /**
     * The builder of {@link LogUploadRequest}
     */
    public static class Builder extends BaseRequest.Builder {
        /**
         * Package-visible fields so that the request constructor can copy them.
         */
        File file;
        String mimeType;

        /**
         * These overrides narrow the return type so that chained calls keep the Builder type and
         * can reach setFile.
         */
        @Override
        public Builder addHeader(ServerAddress header, String value) {
            return (Builder) super.addHeader(header, value);
        }

        @Override
        public Builder setUrl(String url) {
            return (Builder) super.setUrl(url);
        }

        /**
         * Not supported
         */
        @Override
        public Builder addPostParameter(String key, String value) {
            throw new UnsupportedOperationException(
                    "LogUploadRequest.Builder addPostParameter() not supported");
        }

        /**
         * Not supported
         */
        @Override
        public Builder setProgressListener(DownloadProgressListener listener) {
            throw new UnsupportedOperationException(
                    "LogUploadRequest.Builder progressListener() not supported");
        }

        /**
         * Both values are needed for a POST; buildRequest sends a GET when either is missing.
         */
        public Builder setFile(File file, String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
            return this;
        }

        public LogUploadRequest build() {
            // validate runs before the request is constructed, so invalid settings fail here
            // rather than when the request is sent.
            validate();
            return new LogUploadRequest(this);
        }
    }

}
