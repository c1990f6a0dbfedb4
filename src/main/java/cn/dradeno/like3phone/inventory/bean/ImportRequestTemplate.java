/*
 * MessagePack template that writes an ImportRequest as a three-element array (version, name,
 * codes) and reads it back by position. A list-of-strings template decodes the codes.
 */
package cn.dradeno.like3phone.inventory.bean;

import java.io.IOException;
import java.util.List;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public final class ImportRequestTemplate extends AbstractTemplate {
    /**
     * Built once for each template instance and reused for every codes list it reads.
     */
    private final Template<List<String>> stringListTemplate = Templates.tList(Templates.TString);

    @SuppressWarnings("unchecked")
    @Override
    public Object read(Unpacker unpacker, Object o, boolean required) throws IOException {
        return unpack(unpacker, (ImportRequest) o, required);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(Packer packer, Object o, boolean required) throws IOException {
        pack(packer, (ImportRequest) o, required);
    }

    /**
     * A null request becomes nil. Otherwise the codes list is passed to the packer directly as the
     * third element.
     */
    public void pack(Packer pk, ImportRequest v, boolean required) throws IOException {
        if (v == null) {
            pk.writeNil();
            return;
        }

        pk.writeArrayBegin(3);
        {
            pk.write(v.version);
            pk.write(v.name);
            pk.write(v.codes);
        }
        pk.writeArrayEnd();
    }

    public ImportRequest unpack(Unpacker u, ImportRequest v, boolean required) throws IOException {
        if (!required && u.trySkipNil()) {
            return null;
        }
        if (v == null) {
            v = new ImportRequest();
        }
        // Nil is tested only in the name and codes slots, where it leaves the field as it was. The
        // version slot is always read with readInt.
        int length = u.readArrayBegin();
        int idx = 0;
        // Positions past the third are skipped. A shorter array leaves later fields untouched:
        // length 1 sets only version.
        for (idx++; idx <= length; idx++) {
            switch (idx) {
                case 1:
                    v.version = u.readInt();
                    break;
                case 2:
                    if (!u.trySkipNil()) {
                        v.name = u.readString();
                    }
                    break;
                case 3:
                    if (!u.trySkipNil()) {
                        v.codes = stringListTemplate.read(u, null);
                    }
                    break;
                default:
                    u.skip();
            }
        }
        u.readArrayEnd();
        return v;
    }
}
