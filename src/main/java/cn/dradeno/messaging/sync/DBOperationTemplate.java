package cn.dradeno.messaging.sync;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * DBOperation 的编码：[version = 1, type, table, row, whereClause, whereArgs, setExpression]，
 * type 为 OperationType 的序号（0 INSERT, 1 UPDATE, 2 REPLACE）
 */
public class DBOperationTemplate extends AbstractTemplate<DBOperation> {
    private final DataRowTemplate rowTemplate = new DataRowTemplate();
    private final Template<List<String>> stringListTemplate = Templates.tList(Templates.TString);

    @Override
    public void write(Packer packer, DBOperation operation, boolean required) throws IOException {
        if (operation == null) {
            packer.writeNil();
            return;
        }

        // The array always has seven elements, and read maps them back by position, so this order
        // is the wire format.
        packer.writeArrayBegin(7);
        {
            // Format version. read consumes it and discards it.
            packer.write(1);
            // The ordinal is what goes on the wire, so reordering OperationType changes the
            // meaning of stored data. On read, an unknown number makes values() throw
            // ArrayIndexOutOfBoundsException.
            packer.write(operation.type.ordinal());
            packer.write(operation.table);
            rowTemplate.write(packer, operation.row);
            packer.write(operation.whereClause);
            stringListTemplate.write(packer, operation.whereArgs == null ? null : Arrays.asList(operation.whereArgs));
            packer.write(operation.setExpression);
        }
        packer.writeArrayEnd();
    }

    @Override
    public DBOperation read(Unpacker unpacker, DBOperation to, boolean required) throws IOException {
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        DBOperation operation = to;
        if (operation == null) {
            operation = new DBOperation();
        }
        int size = unpacker.readArrayBegin();
        // Positions are 1-based to match the case labels. A nil element leaves that field as it
        // was in `to`, or at its default. Elements past the seventh are skipped, so longer arrays
        // still decode.
        for (int i = 1; i <= size; i++) {
            if (unpacker.trySkipNil()) {
                continue;
            }

            switch (i) {
                case 1:
                    unpacker.readInt();
                    break;
                case 2:
                    operation.type = DBOperation.OperationType.values()[unpacker.readInt()];
                    break;
                case 3:
                    operation.table = unpacker.readString();
                    break;
                case 4:
                    operation.row = rowTemplate.read(unpacker, null);
                    break;
                case 5:
                    operation.whereClause = unpacker.readString();
                    break;
                case 6:
                    List<String> args = stringListTemplate.read(unpacker, null);
                    // A nil list never gets here, because trySkipNil above has already consumed
                    // it.
                    operation.whereArgs = args.toArray(new String[0]);
                    break;
                case 7:
                    operation.setExpression = unpacker.readString();
                    break;
                default:
                    unpacker.skip();
            }
        }
        unpacker.readArrayEnd();
        return operation;
    }
}
