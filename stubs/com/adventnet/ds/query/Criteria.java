/*
 * Stand-in for the product's persistence layer (query criteria): column equality conditions joined
 * by AND, which Persistence turns into a WHERE clause with parameters.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Criteria {

    private final List<Column> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** Comparator 0 is equality, the only one this stand-in knows. */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new UnsupportedOperationException("comparator " + comparator);
        }
        columns.add(column);
        values.add(value);
    }

    public Criteria and(Criteria criteria) {
        columns.addAll(criteria.columns);
        values.addAll(criteria.values);
        return this;
    }

    public String getTableName() {
        return columns.get(0).getTableName();
    }

    public String getWhereClause() {
        return columns.stream().map(column -> column.getColumnName() + " = ?").collect(Collectors.joining(" AND "));
    }

    public List<Object> getValues() {
        return values;
    }
}
