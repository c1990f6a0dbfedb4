package cn.dradeno.messaging.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 发给主机的请求：店铺、设备序列号、命令、参数和数据
 */
public class Request2 {
    /**
     * 0 until set.
     */
    private int shopId;
    private String serial;
    private String command;
    /**
     * Final and never null; getArguments returns this live list, so changes made by callers show
     * in the request.
     */
    private final List<String> arguments = new ArrayList<String>();
    private byte[] payload;

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
