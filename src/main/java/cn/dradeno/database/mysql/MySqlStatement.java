package cn.dradeno.database.mysql;

import cn.dradeno.database.api.DatabaseException;
import cn.dradeno.database.api.DatabaseStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Adapts a JDBC PreparedStatement to DatabaseStatement.
 */
public class MySqlStatement implements DatabaseStatement {

    /**
     * Every method but executeInsert wraps a SQLException in the unchecked DatabaseException.
     */
    private final PreparedStatement statement;

    public MySqlStatement(final PreparedStatement statement) {
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        try {
            // The value is executeUpdate's affected-row count; a SQLException becomes -1 and is
            // not rethrown.
            return statement.executeUpdate();

        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public void bindNull(int index) {
        try {
            // Types.NULL is passed as the SQL type for every null, whatever the column type.
            statement.setNull(index, Types.NULL);

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlStatement.bindNull(" + index + ")", e);
        }
    }

    @Override
    public void bindString(int index, String value) {
        try {
            statement.setString(index, value);

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlStatement.bindString(" + index + ")", e);
        }
    }

    @Override
    public void clearBindings() {
        try {
            statement.clearParameters();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlStatement.clearBindings()", e);
        }
    }

    @Override
    public void close() {
        try {
            statement.close();

        } catch (SQLException e) {
            throw new DatabaseException("raised exception in MySqlStatement.close()", e);
        }
    }

    @Override
    public void execute() {
        try {
            statement.execute();

        } catch (SQLException e) {
            // The statement's toString goes into the message; what it shows depends on the JDBC
            // driver.
            throw new DatabaseException("raised exception in MySqlStatement.execute(), SQL: " + statement, e);
        }
    }
}
