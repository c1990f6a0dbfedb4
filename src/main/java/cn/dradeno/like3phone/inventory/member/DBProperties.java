package cn.dradeno.like3phone.inventory.member;

/**
 * 主机下发的数据库配置，mode 1 = 本地SQLite，2 = 主机MySQL
 */
public class DBProperties {

    /**
     * port, version and schemaVersion have no getter; only host can be changed from outside this
     * package.
     */
    int version;
    int mode;
    String host;
    int port;
    String database;
    String user;
    String password;
    int schemaVersion;

    public int getMode() {
        return mode;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDatabase() {
        return database;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
