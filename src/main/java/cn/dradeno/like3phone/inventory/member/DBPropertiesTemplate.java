/*
 * Encodes and decodes DBProperties as a msgpack array of eight positional fields. write emits nil
 * for a null object, or else the fields in the fixed order version, mode, host, port, database,
 * user, password, schemaVersion. read walks the array by 1-based position and assigns each element
 * to the field at that slot, so both methods must keep the same order.
 */
package cn.dradeno.like3phone.inventory.member;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;

public class DBPropertiesTemplate extends AbstractTemplate<DBProperties> {

    @Override
    public void write(Packer packer, DBProperties properties, boolean required) throws IOException {
        if (properties == null) {
            packer.writeNil();
        } else {
            packer.writeArrayBegin(8);
            {
                packer.write(properties.version);
                packer.write(properties.mode);
                packer.write(properties.host);
                packer.write(properties.port);
                packer.write(properties.database);
                packer.write(properties.user);
                packer.write(properties.password);
                packer.write(properties.schemaVersion);

            }
            packer.writeArrayEnd();
        }
    }

    @Override
    public DBProperties read(Unpacker unpacker, DBProperties to, boolean required) throws IOException {
        // When not required, a nil in place of the array decodes as null.
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        // Reuses the caller's object when given, so fields absent from the data keep their earlier
        // values.
        DBProperties properties = to;
        if (properties == null) {
            properties = new DBProperties();
        }
        int size = unpacker.readArrayBegin();
        for (int i = 1; i <= size; i++) {

            // A nil element leaves its field untouched rather than clearing it.
            if (unpacker.trySkipNil()) {
                continue;
            }

            switch (i) {
                case 1:
                    properties.version = unpacker.readInt();
                    break;
                case 2:
                    properties.mode = unpacker.readInt();
                    break;
                case 3:
                    properties.host = unpacker.readString();
                    break;
                case 4:
                    properties.port = unpacker.readInt();
                    break;
                case 5:
                    properties.database = unpacker.readString();
                    break;
                case 6:
                    properties.user = unpacker.readString();
                    break;
                case 7:
                    properties.password = unpacker.readString();
                    break;
                case 8:
                    properties.schemaVersion = unpacker.readInt();
                    break;
                // Positions past 8 are skipped, so a longer array still decodes; a shorter one
                // leaves the trailing fields unset.
                default:
                    unpacker.skip();
            }

        }

        unpacker.readArrayEnd();
        return properties;
    }
}
