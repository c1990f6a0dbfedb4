package cn.dradeno.database.api;

/**
 * 预编译语句，绑定参数的下标从1开始
 */
public interface DatabaseStatement {

    /**
     * Returns -1 on failure.
     */
    long executeInsert();

    void bindNull(int index);

    void bindString(int index, String value);

    void clearBindings();

    void close();

    /**
     * Runs the statement without reporting a row id or count.
     */
    void execute();
}
