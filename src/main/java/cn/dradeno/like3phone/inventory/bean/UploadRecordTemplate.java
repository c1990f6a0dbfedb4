/*
 * MessagePack template that packs an UploadRecord as a four-element array of version, shopId, name
 * and code. It unpacks the array by position, using the same layout as DownloadRecordTemplate.
 */
package cn.dradeno.like3phone.inventory.bean;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;

public class UploadRecordTemplate extends AbstractTemplate {
    @SuppressWarnings("unchecked")
    @Override
    public Object read(Unpacker unpacker, Object o, boolean required) throws IOException {
        return unpack(unpacker, (UploadRecord) o, required);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(Packer packer, Object o, boolean required) throws IOException {
        pack(packer, (UploadRecord) o, required);
    }

    /**
     * A null record becomes a single nil, so a read that is not required can turn it back into
     * null.
     */
    public void pack(Packer pk, UploadRecord v, boolean required) throws IOException {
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

    public UploadRecord unpack(Unpacker u, UploadRecord v, boolean required) throws IOException {
        if (!required && u.trySkipNil()) {
            return null;
        }
        // Passing an existing record fills it in place instead of creating a new one.
        if (v == null) {
            v = new UploadRecord();
        }
        // Elements are matched by 1-based index. A three-element array sets version, shopId and
        // name and leaves code unchanged. Elements past the fourth are skipped.
        int length = u.readArrayBegin();
        int idx = 0;
        for (idx++; idx <= length; idx++) {
            // A nil element is consumed and leaves that field's current value in place.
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
