package cn.dradeno.messaging.sync;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 一行数据：列名 -> 值（字符串，NULL 为 null），保持列的顺序
 */
public class DataRow {
    /**
     * Insertion order is the column order the encoding writes. Putting an existing column replaces
     * its value but keeps its position.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String get(String column) {
        return values.get(column);
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public void put(String column, String value) {
        values.put(column, value);
    }
}
