package cn.dradeno.messaging.protocol;

/**
 * 主机的应答：code 为 0 表示成功；未收到应答时 code 为 -1，data 为 null
 */
public class MemberLoginResult {
    /**
     * Stays -1 when no reply arrived or its code element is nil.
     */
    private int code = -1;
    private byte[] data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
