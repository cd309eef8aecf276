/*
 * Runs parameterized queries on a connection it is given but never closes. Every form funnels into
 * the extractor overload, which prepares the statement, binds the values, runs the query and
 * closes both statement and result set.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JdbcOperations {
    private final Connection connection;

    @Nullable
    public <T> T queryForObject(String sql, SqlParameters parameters, RowMapper<T> rowMapper) throws SQLException {
        // Maps only the first row, or returns null when there is none; any further rows are
        // ignored.
        return query(sql, parameters, rs -> rs.next() ? rowMapper.mapRow(rs, 0, 1) : null);
    }

    public <T> List<T> query(String sql, SqlParameters parameters, RowMapper<T> rowMapper) throws SQLException {
        return query(sql, parameters, rs -> {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                // The row index is the list size before adding, so rows are numbered 0, 1, 2 in
                // order; column reading always starts at 1.
                rows.add(rowMapper.mapRow(rs, rows.size(), 1));
            }
            return rows;
        });
    }

    public <T> T query(String sql, SqlParameters parameters, ResultSetExtractor<T> extractor) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            parameters.bind(statement);
            try (ResultSet rs = statement.executeQuery()) {
                return extractor.extract(rs);
            }
        }
    }
}
