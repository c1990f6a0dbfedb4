package cn.dradeno.messaging.protocol;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;

/**
 * MemberLoginResult 的编码：[version = 1, code, data]
 */
public class MemberLoginResultTemplate extends AbstractTemplate<MemberLoginResult> {

    @Override
    public void write(Packer packer, MemberLoginResult result, boolean required) throws IOException {
        if (result == null) {
            packer.writeNil();
            return;
        }

        // Fixed positions that read depends on; new fields belong at the end.
        packer.writeArrayBegin(3);
        {
            packer.write(1);
            packer.write(result.getCode());
            packer.write(result.getData());
        }
        packer.writeArrayEnd();
    }

    @Override
    public MemberLoginResult read(Unpacker unpacker, MemberLoginResult to, boolean required) throws IOException {
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        MemberLoginResult result = to;
        if (result == null) {
            result = new MemberLoginResult();
        }
        int size = unpacker.readArrayBegin();
        // Positions count from 1; a nil element is skipped, e.g. [1, nil, data] read into a new
        // result leaves code at -1.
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
                    result.setCode(unpacker.readInt());
                    break;
                case 3:
                    result.setData(unpacker.readByteArray());
                    break;
                default:
                    unpacker.skip();
            }
        }
        unpacker.readArrayEnd();
        return result;
    }
}
