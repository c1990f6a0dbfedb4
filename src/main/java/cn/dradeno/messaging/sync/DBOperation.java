package cn.dradeno.messaging.sync;

import android.content.ContentValues;

/**
 * 一条数据库行操作（插入、更新或替换）
 */
public class DBOperation {

    public enum OperationType {
        INSERT, UPDATE, REPLACE
    }

    OperationType type;
    String table;
    DataRow row = new DataRow();
    String whereClause;
    String[] whereArgs;
    String setExpression;

    /**
     * Package-private; outside this package instances come from Builder.
     */
    DBOperation() {
    }

    public OperationType getType() {
        return type;
    }

    public String getTable() {
        return table;
    }

    public DataRow getRow() {
        return row;
    }

    /**
     * 清空 values 后填入每一列；没有列时返回 false
     */
    public boolean fillValues(ContentValues values) {
        // values is cleared first, so nothing from an earlier fill is carried over.
        values.clear();
        for (String column : row.keys()) {
            String value = row.get(column);
            if (value == null) {
                values.putNull(column);
            } else {
                // Every non-null value goes in as a String, since set stores strings.
                values.put(column, value);
            }
        }
        return values.size() > 0;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }

    public boolean hasSetExpression() {
        // An empty string counts as no expression.
        return setExpression != null && setExpression.length() > 0;
    }

    public String getSetExpression() {
        return setExpression;
    }

    public static class Builder {
        private final DBOperation operation = new DBOperation();

        public Builder(OperationType type) {
            operation.type = type;
        }

        public Builder table(String table) {
            operation.table = table;
            return this;
        }

        /**
         * 列名原样保留，值转成字符串（null 仍为 null）
         */
        public Builder set(String column, Object value) {
            operation.row.put(column, value == null ? null : String.valueOf(value));
            return this;
        }

        /**
         * 按主键 id 匹配
         */
        public Builder where(String id) {
            // Replaces any earlier where; the id is bound as a string.
            operation.whereClause = "id = ?";
            operation.whereArgs = new String[]{id};
            return this;
        }

        /**
         * Returns the same instance each time, so further set calls change operations already
         * built.
         */
        public DBOperation build() {
            return operation;
        }
    }
}
