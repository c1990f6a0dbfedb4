/*
 * MessagePack template that writes a DownloadRecord as a four-element array (version, shopId,
 * name, code) and reads it back by position. read and write only cast the object and hand it to
 * unpack and pack.
 */
package cn.dradeno.like3phone.inventory.bean;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;

public class DownloadRecordTemplate extends AbstractTemplate {

    @SuppressWarnings("unchecked")
    @Override
    public Object read(Unpacker unpacker, Object o, boolean required) throws IOException {
        return unpack(unpacker, (DownloadRecord) o, required);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(Packer packer, Object o, boolean required) throws IOException {
        pack(packer, (DownloadRecord) o, required);
    }

    /**
     * A null record is written as a single nil, so a read that is not required can turn it back
     * into null.
     */
    public void pack(Packer pk, DownloadRecord v, boolean required) throws IOException {
        if (v == null) {
            pk.writeNil();
            return;
        }

        pk.writeArrayBegin(4);
        {
            pk.write(v.version);
            pk.write(v.shopId);
            pk.write(v.name);
            pk.write(v.code);
        }
        pk.writeArrayEnd();
    }

    public DownloadRecord unpack(Unpacker u, DownloadRecord v, boolean required) throws IOException {
        if (!required && u.trySkipNil()) {
            return null;
        }
        if (v == null) {
            v = new DownloadRecord();
        }
        // Fields are matched by 1-based position. A shorter array leaves the remaining fields at
        // their current values: length 2 sets only version and shopId. Any elements past the
        // fourth are skipped.
        int length = u.readArrayBegin();
        int idx = 0;
        for (idx++; idx <= length; idx++) {
            // A nil element is consumed and leaves the matching field unchanged, so it does not
            // overwrite the field.
            if (u.trySkipNil()) {
                continue;
            }

            switch (idx) {
                case 1:
                    v.version = u.readInt();
                    break;
                case 2:
                    v.shopId = u.readInt();
                    break;
                case 3:
                    v.name =  u.readString();
                    break;
                case 4:
                    v.code = u.readString();
                    break;
                default:
                    u.skip();
                    break;
            }
        }
        u.readArrayEnd();
        return v;
    }
}
