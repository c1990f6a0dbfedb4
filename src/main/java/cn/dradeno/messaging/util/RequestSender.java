package cn.dradeno.messaging.util;

import cn.dradeno.messaging.protocol.MemberLoginResult;
import cn.dradeno.messaging.protocol.MemberLoginResultTemplate;
import cn.dradeno.messaging.protocol.Request2;
import cn.dradeno.messaging.protocol.Request2Template;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * 向主机发送一个请求并等待应答。
 * 每次用新的 REQ socket（超时后 REQ socket 不能再用），超时或出错时返回 code 非 0、data 为 null 的结果
 */
public final class RequestSender {

    private RequestSender() {
    }

    /**
     * @param timeoutSeconds 发送和接收的超时（秒），-1 为一直等待
     */
    public static MemberLoginResult send(ZMQ.Context context, String address, int timeoutSeconds, Request2 request) {
        MemberLoginResult result = null;
        // When packing fails, no socket is opened and the default result is returned.
        byte[] frame = MessageCodec.pack(request, new Request2Template());
        ZMQ.Socket socket = null;
        try {
            if (frame != null) {
                // Seconds become milliseconds (5 gives 5000). Any negative value means wait
                // without limit.
                int timeout = timeoutSeconds < 0 ? -1 : timeoutSeconds * 1000;
                socket = context.socket(SocketType.REQ);
                // Linger 0 makes close drop an unsent request instead of blocking.
                socket.setLinger(0);
                socket.setSendTimeOut(timeout);
                socket.setReceiveTimeOut(timeout);
                // 连接偶尔卡在握手上：1 秒内未完成握手就断开重连
                socket.setHandshakeIvl(1000);
                socket.connect(address);
                if (socket.send(frame, 0)) {
                    // recv returns null on timeout, and unpack then returns null as well, so the
                    // result falls back to the default.
                    result = MessageCodec.unpack(socket.recv(0), new MemberLoginResultTemplate());
                }
            }
        } catch (RuntimeException e) {
            result = null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // Never returns null; failure shows only in the default result's fields.
        return result != null ? result : new MemberLoginResult();
    }
}
