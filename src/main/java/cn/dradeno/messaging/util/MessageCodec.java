package cn.dradeno.messaging.util;

import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.template.Template;
import org.msgpack.unpacker.Unpacker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * msgpack 编解码：编码失败返回 null；解码空数据或无法解码的数据返回 null，不抛异常
 */
public final class MessageCodec {

    /**
     * Shared by every overload that takes no MessagePack.
     */
    private static final MessagePack MESSAGE_PACK = new MessagePack();

    private MessageCodec() {
    }

    public static byte[] pack(Object value) {
        try {
            // Callers see null both on failure and when they can't tell whether encoding happened.
            return MESSAGE_PACK.write(value);
        } catch (IOException e) {
            return null;
        }
    }

    public static <T> byte[] pack(T value, Template<T> template) {
        return pack(MESSAGE_PACK, value, template);
    }

    public static <T> byte[] pack(MessagePack pack, T value, Template<T> template) {
        try {
            return pack.write(value, template);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The raw Template lets callers pass an untyped template. The result cast is unchecked, so a
     * wrong T only fails later, at the caller.
     */
    @SuppressWarnings("unchecked")
    public static <T> T decode(MessagePack pack, byte[] data, Template template) {
        if (data == null) {
            return null;
        }
        try {
            return (T) pack.read(data, template);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T unpack(byte[] data, Template<T> template) {
        return decode(MESSAGE_PACK, data, template);
    }

    public static <T> T unpack(byte[] data, Class<T> clazz) {
        if (data == null) {
            return null;
        }
        try {
            return MESSAGE_PACK.read(data, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 逐个读取文件中的数组元素交给 reader；某个元素无法解码时传 null。读文件出错返回 false
     */
    public static <T> boolean readRows(MessagePack pack, File file, Template<T> template, RowReader<T> reader) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            Unpacker unpacker = pack.createUnpacker(in);
            // The file must hold one top-level array, whose header gives the element count.
            int count = unpacker.readArrayBegin();
            for (int i = 0; i < count; i++) {
                T one;
                try {
                    // Only RuntimeException is caught per element. That element is passed as null
                    // and reading goes on, while an IOException ends the whole read with false.
                    one = template.read(unpacker, null);
                } catch (RuntimeException e) {
                    one = null;
                }
                reader.readOne(i, count, one);
            }
            unpacker.readArrayEnd();
            return true;
        } catch (IOException | MessageTypeException e) {
            return false;
        } finally {
            // The stream is closed on every path, including after a failed read.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public interface RowReader<T> {
        void readOne(int index, int count, T one);

        boolean endRead();
    }
}
