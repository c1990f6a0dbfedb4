package cn.dradeno.messaging.message;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;

/**
 * PushMessage 的编码：[version = 1, id, sender, command, body]
 */
public class PushMessageTemplate extends AbstractTemplate<PushMessage> {

    @Override
    public void write(Packer packer, PushMessage message, boolean required) throws IOException {
        if (message == null) {
            packer.writeNil();
            return;
        }

        // Fixed positions that read depends on; new fields belong at the end.
        packer.writeArrayBegin(5);
        {
            packer.write(1);
            packer.write(message.getId());
            packer.write(message.getSender());
            packer.write(message.getCommand());
            packer.write(message.getBody());
        }
        packer.writeArrayEnd();
    }

    @Override
    public PushMessage read(Unpacker unpacker, PushMessage to, boolean required) throws IOException {
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        // A given to is filled in place; fields absent from the array keep their earlier values.
        PushMessage message = to;
        if (message == null) {
            message = new PushMessage();
        }
        int size = unpacker.readArrayBegin();
        // Positions count from 1; a nil element leaves its field unchanged, and elements past the
        // fifth are skipped.
        for (int i = 1; i <= size; i++) {
            if (unpacker.trySkipNil()) {
                continue;
            }

            switch (i) {
                case 1:
                    // The version is read and dropped; no value is rejected.
                    unpacker.readInt();
                    break;
                case 2:
                    message.setId(unpacker.readString());
                    break;
                case 3:
                    message.setSender(unpacker.readString());
                    break;
                case 4:
                    message.setCommand(unpacker.readString());
                    break;
                case 5:
                    message.setBody(unpacker.readByteArray());
                    break;
                default:
                    unpacker.skip();
            }
        }
        unpacker.readArrayEnd();
        return message;
    }
}
