/*
 * Stand-in for the product's persistence layer: one row of a table, with its values as read, so
 * that an update finds it again.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Map<String, Object> readValues = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }
}
