/*
 * MessagePack template that writes a BoardInfo as a seventeen-element array and reads it back by
 * position. The array holds a version, ten strings, two string arrays, a string list and three
 * ints. read and write cast the object to BoardInfo and hand it to unpack and pack.
 */
package cn.dradeno.like3phone.inventory.bean;

import java.io.IOException;
import java.util.List;

import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class ProductSnapshotTemplate extends AbstractTemplate {
    /**
     * Shared across reads to decode every string-array and string-list slot.
     */
    private final Template<List<String>> stringListTemplate = Templates.tList(Templates.TString);

    @SuppressWarnings("unchecked")
    @Override
    public Object read(Unpacker unpacker, Object o, boolean required) throws IOException {
        return unpack(unpacker, (BoardInfo) o, required);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(Packer packer, Object o, boolean required) throws IOException {
        pack(packer, (BoardInfo) o, required);
    }

    /**
     * The order of these writes defines the wire layout. unpack reads the same slots by 1-based
     * index, so moving a write without moving its matching case mixes up fields.
     */
    public void pack(Packer pk, BoardInfo v, boolean required) throws IOException {
        if (v == null) {
            pk.writeNil();
            return;
        }

        pk.writeArrayBegin(17);
        {
            pk.write(v.version);
            pk.write(v.firstText);
            pk.write(v.secondText);
            pk.write(v.thirdText);
            pk.write(v.fourthText);
            pk.write(v.fifthText);
            pk.write(v.sixthText);
            pk.write(v.seventhText);
            pk.write(v.eighthText);
            pk.write(v.ninthText);
            pk.write(v.tenthText);
            pk.write(v.firstTextArray);
            pk.write(v.secondTextArray);
            pk.write(v.textList);
            pk.write(v.firstNumber);
            pk.write(v.secondNumber);
            pk.write(v.thirdNumber);
        }
        pk.writeArrayEnd();
    }

    /**
     * When required is false, a nil at the top level returns null. Otherwise the fields are
     * decoded into v, or into a new BoardInfo when v is null.
     */
    public BoardInfo unpack(Unpacker u, BoardInfo v, boolean required) throws IOException {
        if (!required && u.trySkipNil()) {
            return null;
        }
        if (v == null) {
            v = new BoardInfo();
        }
        // A shorter array leaves the trailing fields as they were. A length of 11 fills version
        // and the ten strings but not the arrays or numbers. Elements beyond the seventeenth are
        // skipped.
        int length = u.readArrayBegin();
        int idx = 0;
        for (idx++; idx <= length; idx++) {
            // Nil in any slot is consumed and keeps that field's current value.
            if (u.trySkipNil()) {
                continue;
            }
            switch (idx) {
                case 1:
                    v.version = u.readInt();
                    // continue and break have the same effect in this switch, because nothing
                    // follows the switch inside the loop body.
                    continue;
                case 2:
                    v.firstText = u.readString();
                    continue;
                case 3:
                    v.secondText = u.readString();
                    continue;
                case 4:
                    v.thirdText = u.readString();
                    continue;
                case 5:
                    v.fourthText = u.readString();
                    continue;
                case 6:
                    v.fifthText = u.readString();
                    continue;
                case 7:
                    v.sixthText = u.readString();
                    continue;
                case 8:
                    v.seventhText = u.readString();
                    continue;
                case 9:
                    v.eighthText = u.readString();
                    continue;
                case 10:
                    v.ninthText = u.readString();
                    continue;
                case 11:
                    v.tenthText = u.readString();
                    continue;
                case 12: {
                    // The decoded list is copied element by element into a String[] of the same
                    // size, so ["a","b"] becomes a two-element array in the same order.
                    List<String> list = stringListTemplate.read(u, null);
                    String[] values = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        values[i] = list.get(i);
                    }
                    v.firstTextArray = values;
                    break;
                }
                case 13: {
                    List<String> list = stringListTemplate.read(u, null);
                    String[] values = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        values[i] = list.get(i);
                    }
                    v.secondTextArray = values;
                    break;
                }
                case 14:
                    // Unlike slots 12 and 13, this slot keeps the List returned by the template as
                    // it is.
                    v.textList = stringListTemplate.read(u, null);
                    break;
                case 15:
                    v.firstNumber = u.readInt();
                    break;
                case 16:
                    v.secondNumber = u.readInt();
                    break;
                case 17:
                    v.thirdNumber = u.readInt();
                    break;
                default:
                    u.skip();
            }
        }
        u.readArrayEnd();
        return v;
    }
}
