/*
 * Stand-in for the product's persistence layer (query column): a column of a table, which
 * Persistence hands on to H2 through JDBC.
 */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
