package cn.dradeno.messaging.sync;

/**
 * 一张同步表：表名和同步时间（秒）。
 * 本机取 table_sync_master_time.synced，主机取该表最大的修改时间。
 */
public class SyncTable {
    private String name;
    /**
     * Sync time in seconds, sent on the wire as an int.
     */
    private int version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
