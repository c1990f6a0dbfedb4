/*
 * Listens for push messages on a ZeroMQ SUB socket and turns them into sync tasks or app
 * broadcasts. onStartCommand or onBind builds serverAddress from the IP extra, creates the shared
 * seenKeys cache, starts its cleaner and sets the static LogWriter identity fields. The
 * MessageReceiver thread started in onCreate waits until serverAddress is set, then connects,
 * receives, decodes each frame with MessagePack and passes it to handleMessage. There,
 * "table-updated" goes to TaskDispatcher, while "sys-notify" and "sys-print" become broadcasts,
 * and a notify whose id was given to remember is dropped. onUnbind and onDestroy stop both the
 * receiver and the cache cleaner.
 */
package cn.dradeno.like3phone.inventory.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.dradeno.messaging.util.MessageCodec;
import cn.dradeno.messaging.message.PushMessage;
import cn.dradeno.messaging.message.PushMessageTemplate;
import cn.dradeno.messaging.sync.SyncTimeTemplate;
import cn.dradeno.like3phone.inventory.application.SoftApplication;
import cn.dradeno.like3phone.inventory.callback.BoundedCache;
import cn.dradeno.like3phone.inventory.log.LogWriter;
import cn.dradeno.like3phone.inventory.upload.LogUploader;
import cn.dradeno.like3phone.inventory.upload.TaskDispatcher;

import com.google.common.base.Strings;

import java.util.List;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

public class MemberService extends Service {
    /**
     * Taken from SoftApplication in onCreate. The receiver only creates and closes sockets on it
     * and never closes the context itself.
     */
    private org.zeromq.ZMQ.Context zmqContext = null;
    private boolean connected = true;

    private Context context;

    /*
     * 用以判断是否已经接收过该通知
     */
    private static BoundedCache<String, String> seenKeys;

    /**
     * Written by the service callbacks and read by the receiver thread. It stays null until the
     * first start or bind, and the receiver checks it every 200 ms until then.
     */
    public String serverAddress = null;
    private MessageReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        zmqContext = ((SoftApplication) context).getZMQContext();
        receiver = new MessageReceiver();
        new Thread(receiver).start();
        // init is called before getInstance. onStartCommand and onBind also call getInstance
        // later.
        LogUploader.init(this);
        LogUploader.getInstance().start();
    }

    private class MessageReceiver implements Runnable {
        /**
         * It is volatile so that stop(), called from a service callback, is seen by the receiver
         * loop.
         */
        private volatile boolean stopped = false;

        @Override
        public void run() {
            LogWriter logWriter = new LogWriter("LikePhoneInventory.MemberService.receivedMessage");
            MessagePack pack = new MessagePack();
            PushMessageTemplate bodyTemplate = new PushMessageTemplate();
            byte[] topic = "".getBytes();
            PushMessage msg;
            org.zeromq.ZMQ.Socket worker = null;
            // Counts receive timeouts since the inner loop was entered. A received message does
            // not reset it, so ten timeouts in all, each about a second of silence, close the
            // socket.
            int idles = 0;

            while (!stopped) {
                connected = true;
                if (connected) {

                    if (serverAddress == null) {
                        sleep(200);
                        continue;
                    }

                    try {
                        if (worker == null) {
                            worker = zmqContext.socket(org.zeromq.SocketType.SUB);
                            // A linger of 0 makes close drop pending messages at once rather than
                            // block. The 1000 ms receive timeout makes recv return so the loop can
                            // check stopped and count idles.
                            worker.setLinger(0);
                            worker.setReceiveTimeOut(1000);
                            worker.connect(serverAddress);
                            worker.subscribe(topic);
                        }
                        idles = 0;

                        while (!stopped) {
                            // With worker set to null, the outer loop then opens a fresh socket to
                            // the current serverAddress, which picks up an address changed in the
                            // meantime.
                            if (idles >= 10) {
                                // ZMQ的消费模式，尽可能马上自动清理
                                worker.unsubscribe(topic);
                                worker.close();
                                worker = null;
                                break;
                            }

                            if (!connected) {
                                break;
                            }

                            // recv returns null when the receive timeout passes with no frame.
                            byte[] raw = worker.recv(0);
                            if (raw != null) {
                                msg = MessageCodec.decode(pack, raw, bodyTemplate);
                                // A frame that fails to decode is dropped without counting as an
                                // idle pass.
                                if (msg != null) {
                                    handleMessage(logWriter, pack, msg);
                                }
                            } else {
                                idles++;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception, including one thrown from handleMessage, discards the
                        // socket so the next pass reconnects.
                        if (worker != null) {
                            worker.unsubscribe(topic);
                            worker.close();
                            worker = null;
                        }
                        // an unreachable or malformed address is tried again a second later
                        sleep(1000);
                    }
                } else {
                    sleep(1000);
                }
            }
            // The loop may also end while a socket is still open, so it is closed here.
            if (worker != null) {
                worker.close();
            }
        }

        private void sleep(int interval) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                // just continue
            }
        }

        public void stop() {
            this.stopped = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system may bring no intent: the address is then kept as it was.
        if (intent != null) {
            String ip = intent.getStringExtra("EXTRA_NETWORK_IPADD");
            serverAddress = "tcp://" + ip + ":5556";
        }
        if (seenKeys == null) {
            seenKeys = new BoundedCache<String, String>(30);
        }
        // The cleaner is started on every start command and bind, and stopped in onUnbind and
        // onDestroy.
        seenKeys.getCleaner().start();

        int shopId = 0;
        String clientId = null;
        String version = null;
        if (intent != null) {
            // Here the client id comes from Build.SERIAL, while onBind reads it from the
            // EXTRA_CLIENT_ID extra.
            clientId = "" + Build.SERIAL;
            if (!Strings.isNullOrEmpty(clientId)) {
                LogWriter.setFrom(clientId);
                LogUploader.getInstance().getIdent();
            }

            shopId = intent.getIntExtra("EXTRA_SHOP", 0);
            // 0 is the default for a missing extra, so without a shop the sender set earlier
            // stays.
            if (shopId != 0) {
                LogWriter.setSender("" + shopId);
            }

            version = intent.getStringExtra("EXTRA_RELEASE_VERSION");
            if (!Strings.isNullOrEmpty(version)) {
                LogWriter.setVersion(version);
            }
        }

        LogWriter writer = new LogWriter("LikePhoneInventory.MemberService.onStartCommand");
        writer.appendFormat("start member service with: \n");
        // String.valueOf writes "null" for a value that was not set, such as when the intent is
        // null.
        writer.appendFormat("clientId: %s\n", String.valueOf(clientId));
        writer.appendFormat("shopId: %d\n", shopId);
        writer.appendFormat("version: %s\n", String.valueOf(version));
        writer.appendLine("");
        writer.flush();
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        receiver.stop();
        if (seenKeys != null) {
            seenKeys.getCleaner().stop();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        receiver.stop();
        if (seenKeys != null) {
            seenKeys.getCleaner().stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String ip = intent.getStringExtra("EXTRA_NETWORK_IPADD");
        StringBuffer sb = new StringBuffer();
        sb.append("tcp://").append(ip).append(":5556");
        serverAddress = String.format(sb.toString());
        if (seenKeys == null) {
            seenKeys = new BoundedCache<String, String>(30);
        }
        seenKeys.getCleaner().start();

        String identity = null;
        int shopId = 0;
        String version = null;
        if (intent != null) {
            identity = intent.getStringExtra("EXTRA_CLIENT_ID");
            if (!Strings.isNullOrEmpty(identity)) {
                LogWriter.setFrom(identity);
                LogUploader.getInstance().getIdent();
            }

            shopId = intent.getIntExtra("EXTRA_SHOP", 0);
            if (shopId != 0) {
                LogWriter.setSender("" + shopId);
            }

            version = intent.getStringExtra("EXTRA_RELEASE_VERSION");
            if (!Strings.isNullOrEmpty(version)) {
                LogWriter.setVersion(version);
            }
        }

        LogWriter writer = new LogWriter("LikePhoneInventory.MemberService.onBind");
        writer.appendFormat("bind member service with: \n");
        writer.appendFormat("clientId: %s\n", String.valueOf(identity));
        writer.appendFormat("shopId: %d\n", shopId);
        writer.appendFormat("version: %s\n", String.valueOf(version));
        writer.appendLine("");
        writer.flush();
        return null;
    }

    /**
     * The id is stored as both key and value, since handleMessage only checks containsKey. Nothing
     * is stored until the cache has been created by a start or bind.
     */
    public static void remember(String key) {
        if (seenKeys != null) {
            seenKeys.put(key, key);
        }
    }

    private void handleMessage(LogWriter logWriter, MessagePack pack, PushMessage msg) {
        // A message with no body is logged and flushed, and nothing is dispatched.
        if (msg.getBody() == null) {
            logWriter.appendLine("received empty message, abort...");
            logWriter.flush();
        } else {
            logWriter.appendLine("received message: ");
            logWriter.appendLine(msg.toString());

            if ("table-updated".equals(msg.getCommand())) {
                // The body is decoded as a list of sync times through SyncTimeTemplate. A failed
                // decode gives null, which is handled below.
                List saveTimes = MessageCodec.decode(
                        pack
                        , msg.getBody()
                        , Templates.tList(new SyncTimeTemplate())
                );
                if (saveTimes != null) {
                    logWriter.appendLine("pushed to SyncManager and sync with master...");
                    TaskDispatcher.submit(
                            context
                            , msg.getId()
                            , msg.getSender()
                            , saveTimes
                    );
                } else {
                    logWriter.appendLine("cannot parse saveTimes, abort...");
                }
            } else if ("sys-notify".equals(msg.getCommand())) {
                // Only sys-notify consults seenKeys, and this method never adds ids to it, so only
                // ids passed to remember are skipped. Repeated table-updated and sys-print
                // messages are handled each time.
                if ((seenKeys != null) && seenKeys.containsKey(msg.getId())) {
                    logWriter.appendLine("notify already received, omitted...");
                    return;
                }

                Intent intent = new Intent("cn.dradeno.LikeShop.action.SYS_NOTIFY_RECEIVED");
                // The body is passed on undecoded, and the receivers of the broadcast interpret
                // it.
                intent.putExtra("data", msg.getBody());
                sendBroadcast(intent);
                logWriter.appendLine("notify sent...");
            } else if ("sys-print".equals(msg.getCommand())) {
                Intent intent = new Intent("cn.dradeno.LikeShop.action.SYS_PRINT_RECEIVED");
                intent.putExtra("data", msg.getBody());
                sendBroadcast(intent);
            }

            // Other commands are logged and otherwise ignored. The duplicate-notify return above
            // skips this flush.
            logWriter.flush();
        }
    } // handleMessage
}
