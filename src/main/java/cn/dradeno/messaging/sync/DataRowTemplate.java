package cn.dradeno.messaging.sync;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * DataRow 的编码：按列顺序的 map；读取时数值转成十进制字符串，nil 为 null
 */
public class DataRowTemplate extends AbstractTemplate<DataRow> {

    @Override
    public void write(Packer packer, DataRow row, boolean required) throws IOException {
        if (row == null) {
            packer.writeNil();
            return;
        }

        // Entries are written in the row's column order, and the count always equals the number of
        // keys.
        packer.writeMapBegin(row.keys().size());
        for (String column : row.keys()) {
            packer.write(column);
            packer.write(row.get(column));
        }
        packer.writeMapEnd();
    }

    @Override
    public DataRow read(Unpacker unpacker, DataRow to, boolean required) throws IOException {
        if (!required && unpacker.trySkipNil()) {
            return null;
        }

        DataRow row = to;
        if (row == null) {
            row = new DataRow();
        }
        int size = unpacker.readMapBegin();
        for (int i = 0; i < size; i++) {
            String column = unpacker.readString();
            // The value may be of any msgpack type and is always turned into a string or null.
            row.put(column, toString(unpacker.readValue()));
        }
        unpacker.readMapEnd();
        return row;
    }

    private static String toString(Value value) {
        if (value.isNilValue()) {
            return null;
        } else if (value.isRawValue()) {
            return value.asRawValue().getString();
        } else if (value.isFloatValue()) {
            // A plain string avoids exponent notation. For example, 1.0E7 becomes "10000000".
            return new BigDecimal(value.toString()).toPlainString();
        }
        // Integers and booleans use the value's own text, so 42 gives "42".
        return value.toString();
    }
}
