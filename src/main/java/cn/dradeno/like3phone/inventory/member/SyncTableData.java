package cn.dradeno.like3phone.inventory.member;

import org.msgpack.annotation.Message;

/**
 * sync.tables2 的应答：本页行数、本页最大修改时间、本页数据（DBOperation 数组的 msgpack 编码）
 */
@Message
public class SyncTableData {
    int size;
    int max;
    byte[] data;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
