package cn.dradeno.messaging.protocol;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;
import java.util.List;

/**
 * Request2 的编码：[version = 1, shopId, serial, command, arguments, payload]
 */
public class Request2Template extends AbstractTemplate<Request2> {
    private final Template<List<String>> stringListTemplate = Templates.tList(Templates.TString);

    @Override
    public void write(Packer packer, Request2 request, boolean required) throws IOException {
        if (request == null) {
            packer.writeNil();
            return;
        }

        // Fixed positions that read depends on; new fields belong at the end.
        packer.writeArrayBegin(6);
        {
            packer.write(1);
            packer.write(request.getShopId());
            packer.write(request.getSerial());
            packer.write(request.getCommand());
            stringListTemplate.write(packer, request.getArguments());
            packer.write(request.getPayload());
        }
        packer.writeArrayEnd();
    }

    @Override
    public Request2 read(Unpacker unpacker, Request2 to, boolean required) throws IOException {
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        Request2 request = to;
        if (request == null) {
            request = new Request2();
        }
        int size = unpacker.readArrayBegin();
        // Positions count from 1; a nil element leaves its field unchanged, and elements past the
        // sixth are skipped.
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
                    request.setShopId(unpacker.readInt());
                    break;
                case 3:
                    request.setSerial(unpacker.readString());
                    break;
                case 4:
                    request.setCommand(unpacker.readString());
                    break;
                case 5:
                    // Appended, not replaced: reading into a to that already holds [a] with a
                    // decoded [b] gives [a, b].
                    for (String argument : stringListTemplate.read(unpacker, null)) {
                        request.addArgument(argument);
                    }
                    break;
                case 6:
                    request.setPayload(unpacker.readByteArray());
                    break;
                default:
                    unpacker.skip();
            }
        }
        unpacker.readArrayEnd();
        return request;
    }
}
