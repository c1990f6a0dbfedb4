/*
 * Eagerly created singleton holding one ZeroMQ context with one I/O thread, shared by every
 * MemberOper request.
 */
package cn.dradeno.like3phone.inventory.member;

import org.zeromq.ZMQ;

public class ZMQContextHolder {

    private static ZMQContextHolder sInstance = new ZMQContextHolder();

    public static ZMQContextHolder getInstance() {
        return sInstance;
    }

    private ZMQContextHolder() {
    }

    private ZMQ.Context mZMQContext = ZMQ.context(1);

    public ZMQ.Context getZMQContext() {
        return mZMQContext;
    }
}
