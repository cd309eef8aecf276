/*
 * Holds positional statement values and binds them in order as JDBC parameters.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Parameters of a statement, bound in order.
 */
public final class SqlParameters {
    private final Object[] values;

    private SqlParameters(Object[] values) {
        this.values = values;
    }

    public static SqlParameters of(Object... values) {
        return new SqlParameters(values);
    }

    public static SqlParameters emptySqlParameters() {
        return of();
    }

    void bind(PreparedStatement statement) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters count from 1, so values[0] binds to the first placeholder; setObject
            // leaves the choice of SQL type to the driver.
            statement.setObject(i + 1, values[i]);
        }
    }
}
