package cn.dradeno.net.client;

import cn.dradeno.net.HostResolver;
import cn.dradeno.net.LoggingInterceptor;
import cn.dradeno.net.ServerAddress;
import cn.dradeno.net.http.ApiRequest;
import cn.dradeno.net.http.ApiResult;
import cn.dradeno.net.http.Downloader;
import cn.dradeno.net.http.Request;
import cn.dradeno.net.http.RequestLog;
import cn.dradeno.net.http.Response;
import cn.dradeno.response.Result;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * Owns the one OkHttpClient, the master's HTTP address, the client id and the token.
 */
public class ConnectionManager {

    public interface Callback {
        RequestLog openWriter(Request request);

        void closeWriter(Request request, Response response, RequestLog writer);

        void onError(String errMsg);
    }

    /**
     * Answer of /auth.sign_in.
     */
    private static class SignInResult extends Result<SignInResult.Data> {
        static class Data {
            String token;
            long expire;
        }
    }

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static ConnectionManager instance;

    private String versionName;
    private String gitHash;
    private boolean debug;
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;
    private HostResolver hostResolver;
    private Callback callback;
    private String masterIp;
    /**
     * Volatile so that getHost, getCid and signIn see the latest value without taking the lock.
     */
    private volatile ServerAddress serverAddress;
    private volatile String clientId;

    /**
     * token and expire are read and written together under this instance's lock in getToken and
     * isTokenValid.
     */
    private String token;
    /**
     * Epoch seconds.
     */
    private long expire;

    private OkHttpClient client;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setGitHash(String gitHash) {
        this.gitHash = gitHash;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Drops the built client so the next getClient builds one with this TLS setup. Both methods
     * share the same lock.
     */
    public synchronized void setSslConfig(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager,
                                          HostnameVerifier hostnameVerifier, HostResolver hostResolver) {
        this.sslSocketFactory = sslSocketFactory;
        this.trustManager = trustManager;
        this.hostnameVerifier = hostnameVerifier;
        this.hostResolver = hostResolver;
        client = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setMasterIp(String masterIp) {
        this.masterIp = masterIp;
    }

    public void setServerAddress(ServerAddress serverAddress) {
        this.serverAddress = serverAddress;
        this.token = null; // a token holds only for the server that gave it
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * scheme://host:port of the master's HTTP service; null before login.
     */
    public String getHost() {
        return serverAddress == null ? null : serverAddress.toString();
    }

    public String getCid() {
        return clientId;
    }

    /**
     * Signs in first when no unexpired token is held; may block on the network.
     */
    public synchronized String getToken() {
        // Signing in while holding the lock makes concurrent callers wait for a single sign-in
        // rather than each starting their own.
        if (!hasToken()) {
            signIn();
        }
        return token;
    }

    /**
     * Signs in first when no unexpired token is held; may block on the network.
     */
    public synchronized boolean isTokenValid() {
        if (!hasToken()) {
            signIn();
        }
        // False when sign-in was skipped or failed, or when the server returned an expire that has
        // already passed.
        return hasToken();
    }

    private boolean hasToken() {
        // Both sides are in seconds. At the exact second of expire, the token already counts as
        // expired.
        return token != null && System.currentTimeMillis() / 1000 < expire;
    }

    private void signIn() {
        // Without an address or client id, no request is made and the old token and expire stay.
        if (serverAddress == null || clientId == null) {
            return;
        }
        // versionName may be null; addParam then sends it as an empty value.
        ApiRequest req = new ApiRequest.Builder()
                .setUrl(getHost(), "/auth.sign_in?")
                .addParam("cid", clientId)
                .addParam("version", versionName)
                .build();
        // Downloader calls getClient on this same instance. That works under the held lock because
        // synchronized is re-entrant.
        ApiResult response = new Downloader().execute(req);
        SignInResult result = response.parse(new Gson(), SignInResult.class);
        // On any failure token and expire keep their previous values.
        if (Result.isSuccess(result)) {
            token = result.getData().token;
            expire = result.getData().expire;
        }
    }

    public synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .dns(new Dns() {
                        @Override
                        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                            return resolve(hostname);
                        }
                    })
                    .addInterceptor(new LoggingInterceptor());
            // Without a factory, OkHttp's default TLS is used; trustManager and hostnameVerifier
            // are applied only together with it.
            if (sslSocketFactory != null) {
                builder.sslSocketFactory(sslSocketFactory, trustManager);
                builder.hostnameVerifier(hostnameVerifier);
            }
            client = builder.build();
        }
        return client;
    }

    /**
     * The host resolver first, the system resolver when it has nothing.
     */
    private List<InetAddress> resolve(String hostname) throws UnknownHostException {
        HostResolver resolver = hostResolver;
        if (resolver != null) {
            try {
                List<String> ips = resolver.resolve(hostname, false);
                // A null list falls back to the system resolver, but an empty list is returned as
                // is.
                if (ips != null) {
                    List<InetAddress> addresses = new ArrayList<>(ips.size());
                    for (String ip : ips) {
                        // An UnknownHostException for any entry drops the whole list, and the
                        // system resolver is used instead.
                        addresses.add(InetAddress.getByName(ip));
                    }
                    return addresses;
                }
            } catch (UnknownHostException e) {
                // fall back to the system
            }
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
