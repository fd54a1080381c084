package com.me.rmm.opm.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OpMExecutorImplTest {

    private final OpMExecutorImpl executor = new OpMExecutorImpl();

    private String execute(String row) {
        return executor.execute(new JSONObject(row));
    }

    /** The first column of the first row that the query finds, or null. */
    private static String value(String sql, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(System.getProperty("rmm.db.url"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    @Test
    void buildNumberIsAddedThenUpdatedInPlace() throws Exception {
        String build = "SELECT PARAM_VALUE || ' ' || MODIFIED_TIME FROM RMMPARAMS WHERE PARAM_NAME = 'DC_RMM_FW_BUILDNUMBER'";
        assertEquals("Success", execute("{MODULE_NAME:RMMBuildHistory,OPERATION:1,ROW_DETAILS:{PARAM_NAME:DC_RMM_FW_BUILDNUMBER,PARAM_VALUE:'100',MODIFIED_TIME:'1'}}"));
        assertEquals("100 1", value(build));
        assertEquals("Success", execute("{MODULE_NAME:RMMBuildHistory,OPERATION:2,ROW_DETAILS:{PARAM_NAME:DC_RMM_FW_BUILDNUMBER,PARAM_VALUE:'101',MODIFIED_TIME:'2'}}"));
        assertEquals("101 2", value(build));
        assertEquals("1", value("SELECT COUNT(*) FROM RMMPARAMS"));
    }

    @Test
    void otherModulesGoToTheGenericExecutor() throws Exception {
        String url = "SELECT API_URL FROM ADSProductAPIS WHERE PRODUCT_ID = 2 AND API_NAME = 'PING'";
        assertEquals("Success", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:1,ROW_DETAILS:{PRODUCT_ID:'2',API_NAME:PING,HTTP_METHOD:GET,API_URL:'/ping'}}"));
        assertEquals("/ping", value(url));
        assertEquals("Success", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:2,ROW_DETAILS:{API_URL:'/ping2'},OLD_ROW_DETAILS:{PRODUCT_ID:'2',API_NAME:PING}}"));
        assertEquals("/ping2", value(url));
        assertEquals("Success", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:3,ROW_DETAILS:{PRODUCT_ID:'2',API_NAME:PING}}"));
        assertNull(value(url));
    }

    @Test
    void genericExecutorFailsOnRowsItCannotApply() {
        assertEquals("Failed", execute("{MODULE_NAME:NoSuchModule,OPERATION:1,ROW_DETAILS:{A:'1'}}"));
        assertEquals("Failed", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:2,ROW_DETAILS:{API_URL:'/x'},OLD_ROW_DETAILS:{PRODUCT_ID:'9',API_NAME:NONE}}"));
        assertEquals("Failed", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:1,ROW_DETAILS:{NO_SUCH_COLUMN:'1'}}"));
    }
}
