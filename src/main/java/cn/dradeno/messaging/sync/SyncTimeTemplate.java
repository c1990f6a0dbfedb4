package cn.dradeno.messaging.sync;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;

/**
 * SyncTable 的编码：[name, version]
 */
public class SyncTimeTemplate extends AbstractTemplate<SyncTable> {

    @Override
    public void write(Packer packer, SyncTable table, boolean required) throws IOException {
        if (table == null) {
            packer.writeNil();
            return;
        }

        // Name comes first and version second; read matches them by position.
        packer.writeArrayBegin(2);
        {
            packer.write(table.getName());
            packer.write(table.getVersion());
        }
        packer.writeArrayEnd();
    }

    @Override
    public SyncTable read(Unpacker unpacker, SyncTable to, boolean required) throws IOException {
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        SyncTable table = to;
        if (table == null) {
            table = new SyncTable();
        }
        int size = unpacker.readArrayBegin();
        // Positions are 1-based to match the case labels. A nil element keeps the field's current
        // value, and elements past the second are skipped.
        for (int i = 1; i <= size; i++) {
            if (unpacker.trySkipNil()) {
                continue;
            }

            switch (i) {
                case 1:
                    table.setName(unpacker.readString());
                    break;
                case 2:
                    table.setVersion(unpacker.readInt());
                    break;
                default:
                    unpacker.skip();
            }
        }
        unpacker.readArrayEnd();
        return table;
    }
}
