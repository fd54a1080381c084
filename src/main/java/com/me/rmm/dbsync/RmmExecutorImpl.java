/*
 * Applies one sync row to the table that its module maps to. The row is a JSON object with
 * MODULE_NAME, OPERATION and ROW_DETAILS, plus OLD_ROW_DETAILS for updates. execute turns the
 * details into a Row through setValues or into a Criteria through matching, and hands them to the
 * shared Persistence. Every failure, including an unmapped module or an unknown operation, is
 * logged and reported as Failed rather than thrown. Subclasses can replace the module map and both
 * detail getters.
 */
package com.me.rmm.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The generic executor: applies a sync row to its module's table.
 */
public class RmmExecutorImpl {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Module name to table name. Map.of gives an immutable map, so a subclass that needs more
     * modules has to assign a map of its own.
     */
    protected Map<String, String> moduleTableMap = Map.of(
            "CustomerManagement", "CustomerInfo",
            "RMMBuildHistory", "RMMPARAMS",
            "ADSProductAPIS", "ADSProductAPIS");

    protected JSONObject getRowDetails(JSONObject jsonRow) {
        // A missing ROW_DETAILS gives an empty object instead of an exception; operation 3 then
        // fails inside matching.
        return jsonRow.optJSONObject("ROW_DETAILS", new JSONObject());
    }

    protected JSONObject getOldRowDetails(JSONObject jsonRow) {
        return jsonRow.optJSONObject("OLD_ROW_DETAILS", new JSONObject());
    }

    /**
     * Operation 1 adds the row, 2 sets the new values on the row that matches the old values, 3
     * deletes the rows that match the row's values.
     */
    public String execute(JSONObject jsonRow) {
        try {
            String table = Objects.requireNonNull(moduleTableMap.get(jsonRow.getString("MODULE_NAME")), "no table for the module");
            Persistence persistence = AdsCommonUtilExtn.getPersistence();
            JSONObject rowDetails = getRowDetails(jsonRow);
            int operation = jsonRow.getInt("OPERATION");
            if (operation == 1) {
                DataObject dataObject = new DataObject();
                dataObject.addRow(setValues(new Row(table), rowDetails));
                persistence.add(dataObject);
            } else if (operation == 2) {
                // Reads every row that equals all the old values; with no old values matching
                // throws, and the row is reported as Failed.
                DataObject dataObject = persistence.get(table, matching(table, getOldRowDetails(jsonRow)));
                // Only the first row read is updated, and only in the columns that ROW_DETAILS
                // names: {API_URL:'/ping2'} leaves PRODUCT_ID and API_NAME as they were read.
                dataObject.updateRow(setValues(dataObject.getFirstRow(table), rowDetails));
                persistence.update(dataObject);
            } else if (operation == 3) {
                // Removes every row that equals all the given values, whether that is none, one or
                // several.
                persistence.delete(matching(table, rowDetails));
            } else {
                throw new IllegalArgumentException("unknown operation " + operation);
            }
            return "Success";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Generic executor failed for row " + jsonRow, e);
            return "Failed";
        }
    }

    private static Row setValues(Row row, JSONObject values) {
        // Values go on as parsed from JSON: PRODUCT_ID '2' stays the string 2, and the database
        // converts it to the column's type.
        values.keySet().forEach(column -> row.set(column, values.get(column)));
        return row;
    }

    /**
     * ANDs one equality per key. The key order of a JSONObject is not defined, so the order of the
     * conditions can vary, but the set of rows matched does not.
     */
    private static Criteria matching(String table, JSONObject values) {
        Criteria criteria = null;
        for (String column : values.keySet()) {
            Criteria equal = new Criteria(new Column(table, column), values.get(column), 0);
            criteria = criteria == null ? equal : criteria.and(equal);
        }
        // An empty object leaves criteria null, which requireNonNull turns into an exception with
        // this message.
        return Objects.requireNonNull(criteria, "no values to match");
    }
}
