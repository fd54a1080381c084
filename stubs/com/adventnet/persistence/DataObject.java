/*
 * Stand-in for the product's persistence layer: the rows that Persistence read, or that are to be
 * added or written back.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class DataObject {

    final List<Row> rows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row getFirstRow(String tableName) {
        return rows.stream().filter(row -> row.tableName.equals(tableName)).findFirst()
                .orElseThrow(() -> new NoSuchElementException("no " + tableName + " row"));
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public void updateRow(Row row) {
        updatedRows.add(row);
    }
}
