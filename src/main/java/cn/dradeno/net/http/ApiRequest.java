package cn.dradeno.net.http;

import cn.dradeno.common.net.BaseRequest;
import cn.dradeno.common.net.RequestLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET of an API path on the master, answered with JSON.
 */
public class ApiRequest extends BaseRequest<ApiResult> {

    private ApiRequest(Builder builder) {
        super(builder);
    }

    @Override
    public ApiResult parseResponse(okhttp3.Response response, RequestLogger requestLogger) {
        return new ApiResult(response);
    }

    @Override
    public ApiResult parseError(Throwable error) {
        return new ApiResult(error);
    }

    public static class Builder extends BaseRequest.Builder {
        private String host;
        private String path;
        private final Map<String, String> params = new LinkedHashMap<>();

        /**
         * Host and path are joined as they are, with no slash added or removed.
         */
        public Builder setUrl(String host, String path) {
            this.host = host;
            this.path = path;
            return this;
        }

        /**
         * A null value is sent empty.
         */
        public Builder addParam(String key, String value) {
            // Adding the same key again replaces its value but keeps its first position.
            params.put(key, value == null ? "" : value);
            return this;
        }

        public ApiRequest build() {
            // "/path?" may end in the '?' the parameters follow
            String base = path.endsWith("?") ? path.substring(0, path.length() - 1) : path;
            StringBuilder sb = new StringBuilder(host + base);
            // With no parameters, the URL gets no '?' at all.
            char separator = '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                sb.append(separator)
                        .append(encode(param.getKey()))
                        .append('=')
                        .append(encode(param.getValue()));
                separator = '&';
            }
            setUrl(sb.toString());
            validate();
            return new ApiRequest(this);
        }

        private static String encode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
                throw new AssertionError(e);
            }
        }
    }
}
