/*
 * Runs sync rows through OpMExecutorImpl end to end, against the database at rmm.db.url and a
 * MonitoringServer running in the same JVM. Each test then checks the effect with SQL on that
 * database or by reading the server's public fields. startMonitoringServer has to run first,
 * because RestAPI reads opm.url on every call. All tests share one server and one database that
 * nothing resets, so each test works on names of its own: state left by one test is visible to the
 * next.
 */
package com.me.rmm.opm.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MonitoringServer;

class OpMExecutorImplTest {

    private static MonitoringServer server;

    @BeforeAll
    static void startMonitoringServer() throws Exception {
        // Port 0 lets the server take a free port, which is then published as opm.url.
        server = MonitoringServer.start(0);
        System.setProperty("opm.url", "http://localhost:" + server.getPort());
    }

    private final OpMExecutorImpl executor = new OpMExecutorImpl();

    private String execute(String row) {
        return executor.execute(new JSONObject(row));
    }

    /** The first column of the first row that the query finds, or null. */
    private static String value(String sql, Object... params) throws Exception {
        // rmm.db.url is read here without a default, so the tests need it set; DriverManager
        // rejects a null URL.
        try (Connection connection = DriverManager.getConnection(System.getProperty("rmm.db.url"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            // Only the first row is read; null stands for both "no row" and a SQL NULL in the
            // first column.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    @Test
    void buildNumberIsAddedThenUpdatedInPlace() throws Exception {
        // Joining PARAM_VALUE and MODIFIED_TIME with a space lets one query check both columns, as
        // in 100 1.
        String build = "SELECT PARAM_VALUE || ' ' || MODIFIED_TIME FROM RMMPARAMS WHERE PARAM_NAME = 'DC_RMM_FW_BUILDNUMBER'";
        assertEquals("Success", execute("{MODULE_NAME:RMMBuildHistory,OPERATION:1,ROW_DETAILS:{PARAM_NAME:DC_RMM_FW_BUILDNUMBER,PARAM_VALUE:'100',MODIFIED_TIME:'1'}}"));
        assertEquals("100 1", value(build));
        // This update carries no OLD_ROW_DETAILS, and the generic matching would have nothing to
        // match. The test therefore expects the existing row to be found from ROW_DETAILS alone.
        assertEquals("Success", execute("{MODULE_NAME:RMMBuildHistory,OPERATION:2,ROW_DETAILS:{PARAM_NAME:DC_RMM_FW_BUILDNUMBER,PARAM_VALUE:'101',MODIFIED_TIME:'2'}}"));
        assertEquals("101 2", value(build));
        // A count of 1 after the add and the update shows that the update did not insert a second
        // row; it also needs RMMPARAMS to hold no other rows.
        assertEquals("1", value("SELECT COUNT(*) FROM RMMPARAMS"));
    }

    @Test
    void otherModulesGoToTheGenericExecutor() throws Exception {
        String url = "SELECT API_URL FROM ADSProductAPIS WHERE PRODUCT_ID = 2 AND API_NAME = 'PING'";
        // PRODUCT_ID is sent as the string 2, while the query compares it with the number 2.
        assertEquals("Success", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:1,ROW_DETAILS:{PRODUCT_ID:'2',API_NAME:PING,HTTP_METHOD:GET,API_URL:'/ping'}}"));
        assertEquals("/ping", value(url));
        // OLD_ROW_DETAILS picks the row by product and name, and ROW_DETAILS changes only API_URL.
        assertEquals("Success", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:2,ROW_DETAILS:{API_URL:'/ping2'},OLD_ROW_DETAILS:{PRODUCT_ID:'2',API_NAME:PING}}"));
        assertEquals("/ping2", value(url));
        assertEquals("Success", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:3,ROW_DETAILS:{PRODUCT_ID:'2',API_NAME:PING}}"));
        assertNull(value(url));
    }

    @Test
    void genericExecutorFailsOnRowsItCannotApply() {
        // An unmapped module, an update whose old values match no row, and an insert into an
        // unknown column must each come back as Failed rather than throw.
        assertEquals("Failed", execute("{MODULE_NAME:NoSuchModule,OPERATION:1,ROW_DETAILS:{A:'1'}}"));
        assertEquals("Failed", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:2,ROW_DETAILS:{API_URL:'/x'},OLD_ROW_DETAILS:{PRODUCT_ID:'9',API_NAME:NONE}}"));
        assertEquals("Failed", execute("{MODULE_NAME:ADSProductAPIS,OPERATION:1,ROW_DETAILS:{NO_SUCH_COLUMN:'1'}}"));
    }

    private String addCustomer(String name) {
        // The company is the name plus Corp and the account head is always Ann; the remote-office
        // test relies on that Ann.
        return execute("{MODULE_NAME:CustomerManagement,OPERATION:1,ROW_DETAILS:{CUSTOMER_NAME:'" + name + "',COMPANY_NAME:'" + name + " Corp',ACCOUNT_HEAD_NAME:Ann}}");
    }

    private String addUser(String name, String customers, String role) {
        // Every user starts with the password first, which later assertions compare against.
        return execute("{MODULE_NAME:UserManagement,OPERATION:1,ROW_DETAILS:{NAME:" + name + ",CUSTOMERS:'" + customers + "',UM_ROLE_NAME:" + role + ",EMAILID:'" + name + "@a.test',LANDLINE:'',PASSWORD:first}}");
    }

    private static JSONObject user(String name) {
        // Looks the user up by uName in the server's memory; null when there is none, which the
        // delete and failure tests assert.
        return server.users.values().stream().filter(user -> user.get("uName").equals(name)).findFirst().orElse(null);
    }

    private static String customerValue(String column, String name) throws Exception {
        // The column text is spliced into the SQL, so callers pass fixed expressions; the name is
        // a bound parameter.
        return value("SELECT " + column + " FROM CustomerInfo WHERE CUSTOMERNAME = ?", name);
    }

    @Test
    void customerIsAdded() throws Exception {
        assertEquals("Success", addCustomer("Alpha"));
        // COMPANY_NAME lands in ORGANISATION and ACCOUNT_HEAD_NAME in CONTACTPERSON.
        assertEquals("Alpha Corp Ann", customerValue("ORGANISATION || ' ' || CONTACTPERSON", "Alpha"));
    }

    @Test
    void storedCustomerIsRenamedAndKeepsItsOtherFields() throws Exception {
        addCustomer("Beta");
        // The old name selects the customer, and only the new name and the email are sent.
        assertEquals("Success", execute("{MODULE_NAME:CustomerManagement,OPERATION:2,ROW_DETAILS:{CUSTOMER_NAME:'Beta 2',CUSTOMER_EMAIL:'b@beta.test'},OLD_ROW_DETAILS:{CUSTOMER_NAME:Beta}}"));
        // Beta Corp survives although the row sends no company name, because the server keeps any
        // field that the request leaves out.
        assertEquals("Beta Corp b@beta.test", customerValue("ORGANISATION || ' ' || CONTACTEMAIL", "Beta 2"));
        // No customer remains under the old name, so the row was renamed, not copied.
        assertNull(customerValue("CUSTOMERID", "Beta"));
    }

    @Test
    void customerIsDeleted() throws Exception {
        addCustomer("Gamma");
        assertEquals("Success", execute("{MODULE_NAME:CustomerManagement,OPERATION:3,ROW_DETAILS:{CUSTOMER_NAME:Gamma}}"));
        assertNull(customerValue("CUSTOMERID", "Gamma"));
    }

    @Test
    void customerAddressUpdatesAStoredCustomer() throws Exception {
        addCustomer("Delta");
        // An update without old values finds the customer by CUSTOMER_NAME, and
        // HEADER_DISPLAY_NAME ends up in REPORTHEADER.
        assertEquals("Success", execute("{MODULE_NAME:CustomerAddress,OPERATION:2,ROW_DETAILS:{CUSTOMER_NAME:Delta,HEADER_DISPLAY_NAME:'Delta, Pune'}}"));
        assertEquals("Delta, Pune", customerValue("REPORTHEADER", "Delta"));
        // An unknown customer name has to fail rather than create a customer.
        assertEquals("Failed", execute("{MODULE_NAME:CustomerAddress,OPERATION:2,ROW_DETAILS:{CUSTOMER_NAME:Nobody,HEADER_DISPLAY_NAME:x}}"));
    }

    @Test
    void remoteOfficeIsAddedThenRenamed() {
        addCustomer("Epsilon");
        assertEquals("Success", execute("{MODULE_NAME:RemoteOffice,OPERATION:1,ROW_DETAILS:{CUSTOMER_NAME:Epsilon,REMOTE_OFFICE_NAME:Pune}}"));
        // The server keys remoteOffices by office name, so containsKey checks its state directly.
        assertTrue(server.remoteOffices.containsKey("Pune"));
        assertEquals("Success", execute("{MODULE_NAME:RemoteOffice,OPERATION:2,ROW_DETAILS:{CUSTOMER_NAME:Epsilon,REMOTE_OFFICE_NAME:'Pune West',IS_PROXY_ENABLED:'true',PROXY_HOST:proxy},OLD_ROW_DETAILS:{REMOTE_OFFICE_NAME:Pune}}"));
        // The rename has to drop the old key, not leave a copy behind.
        assertFalse(server.remoteOffices.containsKey("Pune"));
        // PROXY_HOST comes from the row, but Ann does not: the test expects the contact person to
        // be taken from customer Epsilon.
        assertEquals("proxy Ann", server.remoteOffices.get("Pune West").get("proxyHost") + " " + server.remoteOffices.get("Pune West").get("contactPerson"));
        // This office has no customer and its add is not asserted; the next update finds it by
        // REMOTE_OFFICE_NAME alone.
        execute("{MODULE_NAME:RemoteOffice,OPERATION:1,ROW_DETAILS:{REMOTE_OFFICE_NAME:Kochi}}");
        assertEquals("Success", execute("{MODULE_NAME:RemoteOffice,OPERATION:2,ROW_DETAILS:{REMOTE_OFFICE_NAME:Kochi,IS_PROXY_ENABLED:'true',PROXY_HOST:proxy}}"));
        assertEquals("proxy", server.remoteOffices.get("Kochi").get("proxyHost"));
    }

    @Test
    void remoteOfficeIsDeleted() {
        execute("{MODULE_NAME:RemoteOffice,OPERATION:1,ROW_DETAILS:{REMOTE_OFFICE_NAME:Nagpur}}");
        // Deletion goes through the separate RemoteOfficeDelete module, not through
        // CustomerManagement-style operation 3 on RemoteOffice.
        assertEquals("Success", execute("{MODULE_NAME:RemoteOfficeDelete,OPERATION:3,ROW_DETAILS:{REMOTE_OFFICE_NAME:Nagpur}}"));
        assertFalse(server.remoteOffices.containsKey("Nagpur"));
    }

    @Test
    void passwordPolicyTakesTheRowsValuesAndKeepsTheRest() {
        // Worked mapping: MIN_LENGTH 10 to minLength, NUMOF_OLDPASSWD 4 to preventReuseFor,
        // ALLOWED_BADLOGIN 3 to badAttempt and UPDATE_INTERVAL 20 to lockPeriod, with
        // loginRestriction turning true. loginName_indepndt keeps the server's starting value of
        // true.
        assertEquals("Success", execute("{MODULE_NAME:AaaPasswordRule,OPERATION:2,ROW_DETAILS:{MIN_LENGTH:'10',NUMOF_OLDPASSWD:'4',ALLOWED_BADLOGIN:'3',UPDATE_INTERVAL:'20'}}"));
        // similar compares as JSON, so key order does not matter; the values are numbers because
        // the server parses each form value.
        assertTrue(server.passwordPolicy.similar(new JSONObject("{minLength:10,preventReuseFor:4,loginName_indepndt:true,badAttempt:3,lockPeriod:20,loginRestriction:true}")));
        // From AaaAccAdminProfile, UPDATE_INTERVAL 0 only switches loginRestriction off, while
        // lockPeriod stays 20 from the step before, so this step depends on that one.
        assertEquals("Success", execute("{MODULE_NAME:AaaAccAdminProfile,OPERATION:2,ROW_DETAILS:{UPDATE_INTERVAL:'0'}}"));
        assertTrue(server.passwordPolicy.similar(new JSONObject("{minLength:10,preventReuseFor:4,loginName_indepndt:true,badAttempt:3,lockPeriod:20,loginRestriction:false}")));
    }

    @Test
    void userIsAddedThenUpdated() throws Exception {
        addCustomer("Zeta");
        assertEquals("Success", addUser("zoe", "Zeta", "Operator"));
        // customerList holds the customer's numeric id, and the Operator role becomes privilege 2.
        assertEquals(customerValue("CUSTOMERID", "Zeta") + " 2", user("zoe").get("customerList") + " " + user("zoe").get("privilege"));
        assertEquals("Success", execute("{MODULE_NAME:UserManagement,OPERATION:2,ROW_DETAILS:{NAME:zoe,CUSTOMERS:'-1',UM_ROLE_NAME:Administrator,EMAILID:'z@z.test',LANDLINE:'',PASSWORD:other}}"));
        // After the update, Administrator becomes privilege 1 and -1 passes through as the
        // customer list. The password stays first, because the PASSWORD in an update row is
        // expected to leave it alone.
        assertEquals("-1 1 z@z.test first", user("zoe").get("customerList") + " " + user("zoe").get("privilege") + " " + user("zoe").get("emailId") + " " + user("zoe").get("password"));
    }

    @Test
    void userIsDeleted() {
        addUser("yan", "-1", "Operator");
        // The server deletes only by userId, so Success requires the name to be resolved to that
        // id.
        assertEquals("Success", execute("{MODULE_NAME:DeleteUser,OPERATION:3,ROW_DETAILS:{NAME:yan}}"));
        assertNull(user("yan"));
    }

    @Test
    void passwordIsSetThenChanged() {
        addUser("xi", "-1", "Operator");
        // Without OLD_PASSWORD the password is set outright.
        assertEquals("Success", execute("{MODULE_NAME:PasswordUpdate,OPERATION:2,ROW_DETAILS:{NAME:xi,PASSWORD:second}}"));
        assertEquals("second", user("xi").get("password"));
        // With OLD_PASSWORD it changes only if the old one matches the stored password.
        assertEquals("Success", execute("{MODULE_NAME:PasswordUpdate,OPERATION:2,ROW_DETAILS:{NAME:xi,OLD_PASSWORD:second,PASSWORD:third}}"));
        assertEquals("third", user("xi").get("password"));
    }

    @Test
    void natSettingsAreSaved() {
        assertEquals("Success", execute("{MODULE_NAME:NatSettings,OPERATION:2,ROW_DETAILS:{NAT_ADDRESS:nat.test,MONITORING_PORT:'8443'}}"));
        // NAT_ADDRESS becomes natname and MONITORING_PORT 8443 becomes natport; natprotocol https
        // is expected even though the row sends no protocol.
        assertTrue(server.natSettings.similar(new JSONObject("{natname:nat.test,natport:8443,natprotocol:https}")));
    }

    @Test
    void personalizationIsSaved() {
        assertEquals("Success", execute("{MODULE_NAME:UserPersonalization,OPERATION:2,ROW_DETAILS:{SESSION_TIMEOUT:'45',LANGUAGE_SELECTED:en_US}}"));
        // SESSION_TIMEOUT 45 becomes sessiontimeout and LANGUAGE_SELECTED becomes
        // languageSelected.
        assertTrue(server.personalization.similar(new JSONObject("{sessiontimeout:45,languageSelected:en_US}")));
    }

    @Test
    void restJobsFailWhenTheStoreOrTheServerRefuses() {
        // Each refusal comes from a different place: no stored customer, no remote office, an
        // unknown role, an unknown customer name, a wrong old password and an unknown user. Every
        // one must map to Failed.
        assertEquals("Failed", execute("{MODULE_NAME:CustomerManagement,OPERATION:3,ROW_DETAILS:{CUSTOMER_NAME:Nobody}}"));
        assertEquals("Failed", execute("{MODULE_NAME:RemoteOfficeDelete,OPERATION:3,ROW_DETAILS:{REMOTE_OFFICE_NAME:Nowhere}}"));
        assertEquals("Failed", addUser("wu", "-1", "NoSuchRole"));
        assertEquals("Failed", addUser("wu", "Nobody", "Operator"));
        // Neither failed add may leave a user behind.
        assertNull(user("wu"));
        addUser("vi", "-1", "Operator");
        assertEquals("Failed", execute("{MODULE_NAME:PasswordUpdate,OPERATION:2,ROW_DETAILS:{NAME:vi,OLD_PASSWORD:wrong,PASSWORD:second}}"));
        // The wrong old password leaves the starting password in place.
        assertEquals("first", user("vi").get("password"));
        assertEquals("Failed", execute("{MODULE_NAME:DeleteUser,OPERATION:3,ROW_DETAILS:{NAME:nobody}}"));
    }
}
