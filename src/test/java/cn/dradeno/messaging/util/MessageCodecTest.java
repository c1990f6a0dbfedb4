package cn.dradeno.messaging.util;

import static org.junit.Assert.*;

import cn.dradeno.messaging.protocol.MemberLoginResult;
import cn.dradeno.messaging.protocol.MemberLoginResultTemplate;
import cn.dradeno.messaging.protocol.Request2;
import cn.dradeno.messaging.protocol.Request2Template;
import cn.dradeno.messaging.sync.DBOperation;
import cn.dradeno.messaging.sync.DBOperation.OperationType;
import cn.dradeno.messaging.sync.DBOperationTemplate;

import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageCodecTest {

    /**
     * Logs every row readRows hands over as "index/count", plus the operation when there is one.
     * endRead answers true, so the result is readRows' own.
     */
    private static boolean read(File file, List<String> seen) {
        return MessageCodec.readRows(new MessagePack(), file, new DBOperationTemplate(), new MessageCodec.RowReader<DBOperation>() {
            @Override
            public void readOne(int index, int count, DBOperation op) {
                String row = "";
                // A null element of the list arrives as a null op, which has no row to list.
                for (String column : op == null ? new ArrayList<String>() : op.getRow().keys()) {
                    row += " " + column + "=" + op.getRow().get(column);
                }
                seen.add(index + "/" + count + (op == null ? "" : " " + op.getType() + " " + op.getTable() + row + " "
                        + op.getWhereClause() + " " + Arrays.toString(op.getWhereArgs())));
            }

            @Override
            public boolean endRead() {
                return true;
            }
        });
    }

    @Test
    public void readRowsStreamsAPackedOperationList() throws Exception {
        // The null in the middle checks that an empty element keeps its place and the count stays
        // 3.
        byte[] packed = MessageCodec.pack(Arrays.asList(
                new DBOperation.Builder(OperationType.INSERT).table("bom_writeoff_norm")
                        .set("id", "w1").set("`usage`", 1.5).set("spec_id", null).build(),
                null,
                new DBOperation.Builder(OperationType.UPDATE).table("sku_stock").set("stock", 3).where("ss1").build()),
                Templates.tList(new DBOperationTemplate()));
        File file = File.createTempFile("rows", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), packed);
        List<String> seen = new ArrayList<>();
        assertTrue(read(file, seen));
        // The insert has no where clause ("null null") and keeps the null value of spec_id.
        // where("ss1") becomes "id = ?" with the id as its argument.
        assertEquals("[0/3 INSERT bom_writeoff_norm id=w1 `usage`=1.5 spec_id=null null null, 1/3, "
                + "2/3 UPDATE sku_stock stock=3 id = ? [ss1]]", seen.toString());

        // With the last four bytes cut the read must fail, as must a read of a file that does not
        // exist.
        Files.write(file.toPath(), Arrays.copyOf(packed, packed.length - 4));
        assertFalse(read(file, new ArrayList<>()));
        assertFalse(read(new File(file.getPath() + ".missing"), new ArrayList<>()));
    }

    @Test
    public void requestSenderReturnsTheReplyOrATimeoutCode() throws Exception {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket rep = context.socket(SocketType.REP);
        // Linger 0 lets close and term return without waiting on messages that were never
        // delivered.
        rep.setLinger(0);
        // Port "*" binds a free port, and getLastEndpoint below gives the address actually bound.
        rep.bind("tcp://" + System.getProperty("master.ip", "127.0.0.1") + ":*");
        // Answers exactly one request, echoing command and arguments, so the second send gets no
        // reply.
        Thread master = new Thread(() -> {
            Request2 request = MessageCodec.unpack(rep.recv(0), new Request2Template());
            MemberLoginResult reply = new MemberLoginResult();
            reply.setCode(0);
            reply.setData((request.getCommand() + " " + request.getArguments()).getBytes(StandardCharsets.UTF_8));
            rep.send(MessageCodec.pack(reply, new MemberLoginResultTemplate()), 0);
        });
        master.start();
        Request2 request = new Request2();
        request.setCommand("sys.ping");
        request.addArgument("--limit 200");
        MemberLoginResult result = RequestSender.send(context, rep.getLastEndpoint(), 5, request);
        master.join();
        assertEquals(0, result.getCode());
        assertEquals("sys.ping [--limit 200]", new String(result.getData(), StandardCharsets.UTF_8));

        long start = System.currentTimeMillis();
        result = RequestSender.send(context, rep.getLastEndpoint(), 1, request); // nobody answers now
        // With no reply, send gives a non-zero code and no data, and must give up well inside 3 s.
        assertNotEquals(0, result.getCode());
        assertNull(result.getData());
        assertTrue(System.currentTimeMillis() - start < 3000);
        rep.close();
        context.term();
    }
}
