package cn.dradeno.database.api;

import android.database.SQLException;

/**
 * 数据库层统一抛出的异常
 */
public class DatabaseException extends SQLException {

    /**
     * Unchecked, since android.database.SQLException is a RuntimeException.
     */
    public DatabaseException(String error, Throwable cause) {
        super(error, cause);
    }
}
