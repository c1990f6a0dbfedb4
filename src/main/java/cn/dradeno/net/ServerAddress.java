package cn.dradeno.net;

/**
 * Address of the master's HTTP service, printed as scheme://host:port.
 */
public class ServerAddress {

    private final String scheme;
    private final String host;
    private final String port;

    public ServerAddress(String scheme, String host, String port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return scheme + "://" + host + ":" + port;
    }
}
