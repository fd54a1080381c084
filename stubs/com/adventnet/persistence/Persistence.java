/*
 * Stand-in for the product's persistence layer: reads and writes DataObjects in the H2 database
 * through JDBC, every value a parameter.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Persistence {

    private final Connection connection;

    public Persistence(String url) throws SQLException {
        connection = DriverManager.getConnection(url);
    }

    public synchronized DataObject get(String tableName, Criteria criteria) throws SQLException {
        DataObject dataObject = new DataObject();
        try (PreparedStatement statement = prepare("SELECT * FROM " + tableName + " WHERE " + criteria.getWhereClause(), criteria.getValues());
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Row row = new Row(tableName);
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.readValues.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                }
                row.values.putAll(row.readValues);
                dataObject.rows.add(row);
            }
        }
        return dataObject;
    }

    /** Inserts each row of the DataObject that was not read from the database. */
    public synchronized void add(DataObject dataObject) throws SQLException {
        for (Row row : dataObject.rows) {
            if (row.readValues.isEmpty()) {
                String columns = String.join(", ", row.values.keySet());
                String marks = String.join(", ", row.values.keySet().stream().map(column -> "?").toList());
                execute("INSERT INTO " + row.tableName + " (" + columns + ") VALUES (" + marks + ")", new ArrayList<>(row.values.values()));
            }
        }
    }

    /** Writes back each row given to updateRow, matched by the values it was read with. */
    public synchronized void update(DataObject dataObject) throws SQLException {
        for (Row row : dataObject.updatedRows) {
            List<Object> params = new ArrayList<>(row.values.values());
            params.addAll(row.readValues.values());
            execute("UPDATE " + row.tableName + " SET " + String.join(" = ?, ", row.values.keySet())
                    + " = ? WHERE " + String.join(" IS NOT DISTINCT FROM ? AND ", row.readValues.keySet()) + " IS NOT DISTINCT FROM ?", params);
        }
    }

    public synchronized void delete(Criteria criteria) throws SQLException {
        execute("DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.getWhereClause(), criteria.getValues());
    }

    private void execute(String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
