package cn.dradeno.messaging.message;

/**
 * 主机推送的消息：命令为 table-updated、sys-notify、sys-print
 */
public class PushMessage {
    /**
     * Any field may be null when the decoder found its element nil or missing.
     */
    private String id;
    private String sender;
    private String command;
    private byte[] body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // Prints only the body length, never its bytes.
        return "PushMessage{id=" + id + ", sender=" + sender + ", command=" + command
                + ", body=" + (body == null ? "null" : body.length + " bytes") + "}";
    }
}
