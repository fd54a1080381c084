/*
 * Stand-in for the monitoring server's REST API, which can't be had here. It answers the paths
 * that table ADSProductAPIS lists, with real state: customers in the shared database's
 * CustomerInfo (setting rmm.db.url), remote offices, users, the password policy, NAT settings and
 * personalization in memory. Each answer is the entity as it now stands; a failure answers
 * {"error":{"message":...}}. It prints one line per call.
 */
package standin;

import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.opm.util.OpmApiConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitoringServer implements OpmApiConstants {

    private static final List<String> CUSTOMER_FIELDS = List.of(CUSTOMER_NAME, ORGANIZATION, CONTACT_PERSON, CONTACT_EMAIL, REPORT_HEADER);
    private static final List<String> USER_FIELDS = List.of("password", "emailId", "privilege", "customerList");

    public final Map<String, JSONObject> remoteOffices = new LinkedHashMap<>();
    public final Map<Long, JSONObject> users = new LinkedHashMap<>();
    public final JSONObject passwordPolicy = new JSONObject(
            "{minLength:8,preventReuseFor:3,loginName_indepndt:true,badAttempt:5,lockPeriod:30,loginRestriction:false}");
    public final JSONObject natSettings = new JSONObject();
    public final JSONObject personalization = new JSONObject();

    private final Connection connection;
    private final HttpServer server;
    private long nextUserId = 1;

    private MonitoringServer(int port) throws Exception {
        connection = DriverManager.getConnection(System.getProperty("rmm.db.url", AdsCommonUtilExtn.DEFAULT_DB_URL));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/json/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port, or on a free one for port 0. */
    public static MonitoringServer start(int port) throws Exception {
        return new MonitoringServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        MonitoringServer monitoringServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8060);
        System.out.println("Monitoring stand-in listening on http://localhost:" + monitoringServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/api/json/".length());
        String form = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        params.remove(API_KEY_PARAM);
        Object answer;
        try {
            answer = answer(api, params);
        } catch (Exception e) {
            answer = new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
        }
        System.out.println(api + " " + params + " -> " + answer);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(String api, Map<String, String> params) throws Exception {
        switch (api) {
            case "addCustomer": {
                String name = required(params, CUSTOMER_NAME);
                update("INSERT INTO CustomerInfo (" + columns("") + ") VALUES (?, ?, ?, ?, ?)",
                        CUSTOMER_FIELDS.stream().map(field -> params.getOrDefault(field, "")).toArray());
                return customers("CUSTOMERNAME", name).get(0);
            }
            case "getCustomer":
                return customer(params.get(CUSTOMER_ID));
            case "updateCustomer": {
                Object id = customer(params.get(SEL_CUSTOMER_ID)).get(CUSTOMER_ID);
                List<Object> values = CUSTOMER_FIELDS.stream().map(params::get).collect(Collectors.toList());
                values.add(id);
                update("UPDATE CustomerInfo SET " + columns(" = COALESCE(?, %s)") + " WHERE CUSTOMERID = ?", values.toArray());
                return customer(id);
            }
            case "deleteCustomer": {
                JSONObject customer = customer(params.get(CUSTOMER_ID));
                update("DELETE FROM CustomerInfo WHERE CUSTOMERID = ?", customer.get(CUSTOMER_ID));
                return customer;
            }
            case "listCustomers":
                return customers(null, null);
            case "getRemoteOffice":
                return remoteOffice(params.get(RO_PROBE_NAME));
            case "addRemoteOffice":
                return putRemoteOffice(new JSONObject(), null, params);
            case "updateRemoteOffice":
                return putRemoteOffice(remoteOffice(params.get("displayName")), params.get("displayName"), params);
            case "deleteRemoteOffice":
                return remoteOffices.remove(remoteOffice(params.get(RO_PROBE_NAME)).getString(RO_PROBE_NAME));
            case "getPasswordPolicy":
                return passwordPolicy;
            case "savePasswordPolicy":
                return save(passwordPolicy, params, List.copyOf(passwordPolicy.keySet()));
            case "getUsers":
                return new JSONArray(users.values());
            case "addUser": {
                String name = required(params, "userName");
                if (users.values().stream().anyMatch(user -> user.get("uName").equals(name))) {
                    throw new IllegalArgumentException("user " + name + " already exists");
                }
                JSONObject user = new JSONObject().put("uID", nextUserId++).put("uName", name);
                users.put(user.getLong("uID"), user);
                return save(user, params, USER_FIELDS);
            }
            case "updateUser":
                return save(user(params), params, USER_FIELDS);
            case "deleteUser": {
                JSONObject user = users.remove(Long.valueOf(required(params, "userId")));
                if (user == null) {
                    throw new IllegalArgumentException("no user " + params.get("userId"));
                }
                return user;
            }
            case "updatePassword":
                return user(params).put("password", required(params, "newPwd"));
            case "changePassword": {
                JSONObject user = user(params);
                if (!required(params, "oldPassword").equals(user.optString("password"))) {
                    throw new IllegalArgumentException("the old password is wrong");
                }
                return user.put("password", required(params, "newPassword"));
            }
            case "saveNatSettings":
                required(params, NAT_ADDRESS);
                return save(natSettings, params, List.of(NAT_ADDRESS, NAT_PORT, NAT_PROTOCOL));
            case "updatePersonalize":
                return save(personalization, params, List.of(PERSONALIZE_LANG_SELECTED, PERSONALIZE_SESSION_TIMEOUT));
            default:
                throw new IllegalArgumentException("unknown API " + api);
        }
    }

    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
    }

    /** Sets each of the keys that the parameters hold. */
    private static JSONObject save(JSONObject entity, Map<String, String> params, List<String> keys) {
        keys.stream().filter(params::containsKey).forEach(key -> entity.put(key, JSONObject.stringToValue(params.get(key))));
        return entity;
    }

    /** Stores the office under its new probeName, in place of its old name. */
    private JSONObject putRemoteOffice(JSONObject office, String oldName, Map<String, String> params) {
        String name = required(params, RO_PROBE_NAME);
        if (!name.equals(oldName) && remoteOffices.containsKey(name)) {
            throw new IllegalArgumentException("remote office " + name + " already exists");
        }
        remoteOffices.remove(oldName);
        params.forEach(office::put);
        office.remove("displayName");
        remoteOffices.put(name, office);
        return office;
    }

    private JSONObject remoteOffice(String name) {
        JSONObject office = remoteOffices.get(name);
        if (office == null) {
            throw new IllegalArgumentException("no remote office " + name);
        }
        return office;
    }

    private JSONObject user(Map<String, String> params) {
        String name = required(params, "userName");
        return users.values().stream().filter(user -> user.get("uName").equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no user " + name));
    }

    private JSONObject customer(Object id) throws SQLException {
        JSONArray customers = customers("CUSTOMERID", id);
        if (customers.isEmpty()) {
            throw new IllegalArgumentException("no customer " + id);
        }
        return customers.getJSONObject(0);
    }

    /** The customers whose column holds the value, or all of them for no column. */
    private JSONArray customers(String column, Object value) throws SQLException {
        JSONArray customers = new JSONArray();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM CustomerInfo" + (column == null ? "" : " WHERE " + column + " = ?"))) {
            if (column != null) {
                statement.setObject(1, value);
            }
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                JSONObject customer = new JSONObject().put(CUSTOMER_ID, resultSet.getLong("CUSTOMERID"));
                for (String field : CUSTOMER_FIELDS) {
                    customer.put(field, resultSet.getString(field.toUpperCase()));
                }
                customers.put(customer);
            }
        }
        return customers;
    }

    private static String columns(String format) {
        return CUSTOMER_FIELDS.stream().map(field -> field.toUpperCase() + String.format(format, field.toUpperCase())).collect(Collectors.joining(", "));
    }

    private void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }
}
