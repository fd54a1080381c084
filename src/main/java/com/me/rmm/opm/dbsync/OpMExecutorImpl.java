/*
 * Replays synced database rows into the monitoring product as REST actions, and hands any module
 * it does not handle to the parent executor. execute reads MODULE_NAME and OPERATION, resets the
 * shared properties and response fields, and then branches. Customer, remote office, NAT, build
 * number and personalization rows are handled inline, while password policy, user and password
 * rows go to helper methods. Most branches fill properties, sometimes after reading CustomerInfo
 * or AaaRole through the persistence layer or making a lookup REST call, then send a write action
 * and turn the reply into a result string through apiResponseCheck. The helpers read and write the
 * same two fields, so they rely on execute having reset them first.
 */
package com.me.rmm.opm.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.dbsync.RmmExecutorImpl;
import com.me.rmm.opm.util.OpmUtil;
import com.me.rmm.util.CommonUtil;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * moduleTableMap, getRowDetails, getOldRowDetails and the fallback execute are not declared here
 * and come from RmmExecutorImpl.
 */
public class OpMExecutorImpl extends RmmExecutorImpl {

   private static Logger logger = Logger.getLogger("RmmLogger");

   /**
    * Each action goes through this client's execute, with the product id, the request properties
    * and an empty second Properties.
    */
   private RestAPI restAPI = new RestAPI();

   /**
    * Holds the latest REST reply for the current row. Every call overwrites it, including lookups
    * inside helpers, so the failure logs show the last call made rather than necessarily the
    * write.
    */
   private Object response;

   /**
    * Read once when the executor is created, then passed with every REST action and every response
    * check.
    */
   private Long productId = AdsCommonUtilExtn.getProductId();

    /**
     * Request parameters for the current row. execute replaces the object for each row, and the
     * helpers add to it in place.
     */
    Properties properties;

    @Override
    public String execute(JSONObject jsonRow) {
        String result = "Success";
        String moduleTable;
        Object customerId, contactPerson = null, contactEmail = null, branchOfficeName;
        // getString and getInt throw JSONException when the key is absent. Because they run before
        // the try, that exception leaves this method instead of becoming Failed.
        String moduleName = jsonRow.getString("MODULE_NAME");
        int operation = jsonRow.getInt("OPERATION");

        try {
            moduleTable = moduleTableMap.get(moduleName);
            JSONObject rowDetails = getRowDetails(jsonRow);
            JSONObject oldRowDetails = getOldRowDetails(jsonRow);

            if(moduleName != null && !(moduleName.equalsIgnoreCase("ADSProductAPIS"))){
                logger.log(Level.INFO, "OPM executor executing for module - " + moduleName + " for an operation - " + operation);
            }

            // These are fresh for each row so no values carry over, and a row that makes no call
            // has no response. The helper methods below read and write these fields, so they must
            // only run from execute.
            response = null;
            properties = new Properties();

            // The acting user's name and domain go in first, so later requests and the lookup
            // copies made from properties carry them. If EVENT_USER is present but
            // EVENT_USER_DOMAIN is not, get throws and the row fails.
            if(rowDetails.has("EVENT_USER")){
                properties.put("EVENT_USER", rowDetails.get("EVENT_USER"));
                properties.put("EVENT_USER_DOMAIN", rowDetails.get("EVENT_USER_DOMAIN"));
            }

            if(moduleName.equalsIgnoreCase("CustomerManagement")){

                // optString returns an empty string for a missing key, so the old name wins when
                // present. For example, a rename from Acme to AcmeCorp looks up Acme, the name
                // still stored.
                String customerName = oldRowDetails.optString("CUSTOMER_NAME").equals("")?rowDetails.optString("CUSTOMER_NAME"):oldRowDetails.optString("CUSTOMER_NAME");

                // Operation 3 deletes. Every other operation either updates an existing customer
                // or adds one, so even an operation 2 row for an unknown name leads to
                // ADD_CUSTOMER.
                if(operation == 3){

                    Criteria customerCrit = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
                    DataObject dataObject = AdsCommonUtilExtn.getPersistence().get(moduleTable,customerCrit);

                    // With no matching customer there is no first row, and the resulting exception
                    // lands in the catch below, so the row reports Failed.
                    customerId = dataObject.getFirstRow(moduleTable).get("CUSTOMERID");

                    properties.put("selCustomerID",customerId);
                    properties.put("CustomerID",customerId);
                    response = restAPI.execute(productId, "DELETE_CUSTOMER",properties,new Properties());

                }else{
                    Criteria criteria = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
                    DataObject dataObject = AdsCommonUtilExtn.getPersistence().get(moduleTable,criteria);

                    if (dataObject.isEmpty()) {
                        constructAddUpdateCustomerProps(operation, rowDetails, properties);
                        // This is set after constructAddUpdateCustomerProps, so -1 replaces any
                        // selCustomerID taken from a CUSTOMER_ID in the row.
                        properties.put("selCustomerID","-1");
                        response = restAPI.execute(productId,"ADD_CUSTOMER",properties,new Properties());
                    }else{
                        customerId = dataObject.getFirstRow(moduleTable).get("CUSTOMERID");

                        // When this returns null, no request is sent and response stays null for
                        // the check below.
                        JSONObject customerInfo = OpmUtil.getCustomerInfo(customerId,properties);

                        if(customerInfo != null){
                            properties.put("selCustomerID",customerId);
                            // The current settings are merged first and the row's values are
                            // written over them, so fields the row lacks keep their existing
                            // values in the update.
                            properties.putAll(CommonUtil.jsonObjectToMap(customerInfo));
                            constructAddUpdateCustomerProps(operation, rowDetails, properties);
                            response = restAPI.execute(productId,"UPDATE_CUSTOMER",properties,new Properties());
                        }
                    }
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId, response);
            }else if(moduleName.equalsIgnoreCase("CustomerAddress")){

                // Unlike CustomerManagement, only the current name is used and a missing customer
                // is never added. With no match, response stays null for the check.
                String customerName = rowDetails.optString("CUSTOMER_NAME");

                Criteria criCustomerName = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
                DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("CustomerInfo",criCustomerName);

                if(!dataObject.isEmpty()){
                    customerId = dataObject.getFirstRow("CustomerInfo").get("CUSTOMERID");

                    JSONObject customerInfo = OpmUtil.getCustomerInfo(customerId, properties);
                    if(customerInfo != null){
                        properties.put("selCustomerID", customerId);
                        properties.putAll(CommonUtil.jsonObjectToMap(customerInfo));
                        constructAddUpdateCustomerProps(operation, rowDetails, properties);
                        response = restAPI.execute(productId, "UPDATE_CUSTOMER",properties,new Properties());
                    }
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId, response);
            }else if(moduleName.equalsIgnoreCase("RemoteOffice") && (operation == 1 || operation == 2)){

                // Only adds and updates reach this branch. RemoteOffice rows with other operations
                // fall through to super.execute at the end.
                customerId = null;
                String customerName = rowDetails.optString("CUSTOMER_NAME");

                Criteria custNameCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
                DataObject customerDO = AdsCommonUtilExtn.getPersistence().get("CustomerInfo",custNameCriteria);
                if (!customerDO.isEmpty()) {
                    // The customer's contact person and email are kept and, on the update path,
                    // copied into the request.
                    customerId = customerDO.getRow("CustomerInfo").get("CUSTOMERID");
                    contactPerson = customerDO.getRow("CustomerInfo").get("CONTACTPERSON");
                    contactEmail = customerDO.getRow("CustomerInfo").get("CONTACTEMAIL");
                }

                // The old office name is preferred, as with customers, so a renamed office is
                // found under its previous name.
                branchOfficeName = oldRowDetails.optString("REMOTE_OFFICE_NAME").equals("")?rowDetails.optString("REMOTE_OFFICE_NAME"):oldRowDetails.optString("REMOTE_OFFICE_NAME");
                // -1 stands in for the customer id when no CustomerInfo row matches the name, and
                // the lookup and the write both use it.
                customerId = customerId != null ? customerId : -1;

                // The lookup uses a copy, so probeName for GET_REMOTE_OFFICE is not added to
                // properties at this point.
                Properties probeProps = new Properties();
                probeProps.putAll(properties);
                properties.put("selCustomerID",customerId);
                probeProps.put("selCustomerID",customerId);
                probeProps.put("probeName", branchOfficeName);

                response = restAPI.execute(productId, "GET_REMOTE_OFFICE", probeProps, new Properties());
                // A map is built only when the check returns Success and the reply is a
                // JSONObject. A failed lookup, or a reply of any other type, leaves roDetails null
                // and the row goes to ADD_REMOTE_OFFICE.
                Map roDetails = RmmApiErrorHandling.apiResponseCheck(productId, response).equals("Success") && response instanceof JSONObject ? CommonUtil.jsonObjectToMap((JSONObject) response) : null;

                if(roDetails != null && !roDetails.isEmpty()){

                    if(contactPerson != null){ properties.put("contactPerson",contactPerson);}
                    // displayName holds the preferred old name, while constructAddUpdateROProps
                    // sets probeName from the row's current REMOTE_OFFICE_NAME.
                    properties.put("displayName",branchOfficeName);
                    if(contactEmail != null){ properties.put("contactEmail",contactEmail);}

                    constructAddUpdateROProps(rowDetails, properties);

                    response = restAPI.execute(productId, "UPDATE_REMOTE_OFFICE",properties,new Properties());
                }else{
                    constructAddUpdateROProps(rowDetails, properties);
                    // CustomerID is sent only when adding. Updates carry the id as selCustomerID
                    // alone.
                    properties.put("CustomerID", customerId);
                    response = restAPI.execute(productId, "ADD_REMOTE_OFFICE",properties,new Properties());
                }
                result = RmmApiErrorHandling.apiResponseCheck(productId, response);
            }else if(moduleName.equals("RemoteOfficeDelete") && operation == 3){
                // Only rows named exactly RemoteOfficeDelete with operation 3 reach this branch.
                // selCustomerID is set only when the customer exists, and a missing
                // REMOTE_OFFICE_NAME makes get throw, which ends as Failed.
                String customerName = rowDetails.optString("CUSTOMER_NAME");

                Criteria custNameCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMERNAME"), customerName, 0);
                DataObject customerDO = AdsCommonUtilExtn.getPersistence().get("CustomerInfo",custNameCriteria);

                if(customerDO != null && !customerDO.isEmpty() ) properties.put("selCustomerID",customerDO.getFirstRow("CustomerInfo").get("CUSTOMERID"));

                properties.put("probeName", rowDetails.get("REMOTE_OFFICE_NAME"));
                properties.put("serverMode","PRIMARY");

                response = restAPI.execute(productId, "DELETE_REMOTE_OFFICE",properties, new Properties());
                result = RmmApiErrorHandling.apiResponseCheck(productId, response);
            }else if(Arrays.asList("AaaPasswordRule", "AaaPasswordProfile", "AaaAccAdminProfile").contains(moduleName)){
                result = syncPasswordPolicyData(getRowDetails(jsonRow));

            }else if(moduleName.equals("UserManagement") || moduleName.equals("DeleteUser")){
                // Both module names share one helper, and the operation chooses between add,
                // update and delete.
                result = userManagement(rowDetails, operation);
            }else if(moduleName.equals("PasswordUpdate")){
                result = updatePassword(rowDetails);
            }else if(moduleName.equals("NatSettings")){
                String natAddress = rowDetails.optString("NAT_ADDRESS");
                String monitoringPort = rowDetails.optString("MONITORING_PORT");

                // NAT settings are saved with no customer selected (-1) and a fixed https
                // protocol. Missing fields arrive as empty strings.
                properties.put("selCustomerID","-1");
                properties.put("natname",natAddress);
                properties.put("natport",monitoringPort);
                properties.put("natprotocol","https");

                response = restAPI.execute(productId, "SAVE_NAT_SETTINGS",properties,new Properties());
                result = RmmApiErrorHandling.apiResponseCheck(productId, response);

            }
            else if(moduleName.equals("RMMBuildHistory")){
                // Only the firmware build number parameter is handled. Rows for any other
                // PARAM_NAME do nothing, and the result stays Success.
                if(rowDetails.optString("PARAM_NAME").equalsIgnoreCase("DC_RMM_FW_BUILDNUMBER")){
                   Criteria criteria = new Criteria(new Column("RMMPARAMS", "PARAM_NAME"), "DC_RMM_FW_BUILDNUMBER", 0);
                   DataObject dataObject = AdsCommonUtilExtn.getPersistence().get("RMMPARAMS", criteria);

                   if(!dataObject.isEmpty()){
                       Row row = dataObject.getFirstRow("RMMPARAMS");
                       // The existing RMMPARAMS row is changed and written back through the
                       // persistence layer, with no REST call.
                       row.set("PARAM_VALUE",rowDetails.optString("PARAM_VALUE"));
                       row.set("MODIFIED_TIME",rowDetails.optString("MODIFIED_TIME"));
                       dataObject.updateRow(row);
                       AdsCommonUtilExtn.getPersistence().update(dataObject);
                   }else{
                       // When no such row exists yet, the parent executor handles the row.
                       result = super.execute(jsonRow);
                   }
                }
            }else if(moduleName.equals("UserPersonalization")){

                // optInt gives 0 and optString an empty string when a field is missing, and those
                // defaults are sent as they are.
                Integer sessionTimeout = rowDetails.optInt("SESSION_TIMEOUT");
                String langSelected = rowDetails.optString("LANGUAGE_SELECTED");

                properties.put("selCustomerID","-1");
                properties.put("languageSelected",langSelected);
                properties.put("sessiontimeout",sessionTimeout);

                response = restAPI.execute(productId, "UPDATE_PERSONALIZE",properties,new Properties());
                result = RmmApiErrorHandling.apiResponseCheck(productId, response);
            }
            else{
                // Modules with no branch here, and RemoteOffice rows with delete operations, go to
                // the parent executor.
                result = super.execute(jsonRow);
            }

        } catch ( Exception e) {
            // Any exception from a branch or helper maps to Failed. The logged response is
            // whatever this row's last REST call stored.
            logger.log(Level.SEVERE, "Error in OPM executor for module - " + moduleName + " :: Operation - " + operation + " :: Response :: " + response, e);
            result = "Failed";
        }

        // This runs for every Failed result, whether it came from the catch, from apiResponseCheck
        // or from a helper. A row that throws is therefore logged twice.
        if(result.equalsIgnoreCase("Failed")){
            logger.log(Level.SEVERE, "Sync event failed in monitoring for module - {0} :: Operation - {1} :: Response :: {2}", new Object[]{moduleName, operation, response});
        }
        return result;
    }

    /**
     * Whether OLD_PASSWORD is present decides the action. Without it, UPDATE_PASSWORD sets newPwd;
     * with it, CHANGE_PASSWORD sends both passwords. A JSONException, such as a missing PASSWORD,
     * returns Failed here, while other exceptions rise to execute's catch.
     */
    private String updatePassword(JSONObject rowDetails) throws Exception {
        try {
            properties.put("userName", rowDetails.optString("NAME"));
            if(!rowDetails.has("OLD_PASSWORD")){
                properties.put("newPwd", rowDetails.get("PASSWORD"));
               response = restAPI.execute(productId, "UPDATE_PASSWORD",properties, new Properties());
            }
            else{
                properties.put("oldPassword", rowDetails.get("OLD_PASSWORD"));
                properties.put("newPassword", rowDetails.get("PASSWORD"));

                response = restAPI.execute(productId,"CHANGE_PASSWORD", properties, new Properties());
            }

            return RmmApiErrorHandling.apiResponseCheck(productId, response);

        } catch ( JSONException e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM Executor while constructing user data",e);
            return "Failed";
        }
    }

    /**
     * For any operation other than 3, builds the full user request: customer names are turned into
     * ids, and the role name is turned into a ROLE_ID. It then adds on 1, updates on 2 and deletes
     * otherwise. Only JSONException is caught here; any other exception rises to execute.
     */
    private String userManagement(JSONObject rowDetails, int operation) throws Exception {

        Long userID;
        try {

        String name = rowDetails.optString("NAME");
        Criteria criteria;
        DataObject dataObject;

        if(operation != 3){
            properties.put("userName", name);

            // CUSTOMERS is a comma-separated list of customer names, or -1. getCustomers turns it
            // into the ids the product expects.
            String customers = rowDetails.get("CUSTOMERS").toString();
            customers = getCustomers(customers, properties);

            String privilege = (String) rowDetails.get("UM_ROLE_NAME");
            criteria = new Criteria(new Column("AaaRole", "NAME"), privilege, 0);
            dataObject = AdsCommonUtilExtn.getPersistence().get("AaaRole",criteria);
            // A role name with no AaaRole row yields no first row, and the row ends as Failed
            // through execute's catch.
            Object roleID = dataObject.getFirstRow("AaaRole").get("ROLE_ID");

            properties.put("privilege",roleID);
            properties.put("emailId", rowDetails.get("EMAILID"));
            properties.put("landLine", rowDetails.get("LANDLINE"));
            // These are fixed defaults sent with every add and update, whatever the row holds.
            properties.put("mobileNo", "");
            properties.put("sipenabled","true");
            properties.put("tZone","Asia/Calcutta");
            properties.put("authentication","local");
            properties.put("fwaresources","");
            properties.put("DevGroupId", "");
            properties.put("IPGroupId", "");
            properties.put("InterfaceGroupId", "");
            properties.put("accessPointGroupId", "");
            properties.put("customerList", customers);
            properties.put("SSIDGroupId", "");

            // Inside this block the operation is not 3, so this test sends a password for any
            // operation except 2. Updates never change the password through this call.
            if (rowDetails.has("PASSWORD") && operation != 2) {
                properties.put("password", rowDetails.get("PASSWORD"));
            }
            properties.put("ncmallDevices", "");
            properties.put("profileImg", "undefined");
            properties.put("selCustomerID","-1");
        }

        if(operation == 1){
            response = restAPI.execute(productId, "ADD_USER", properties,new Properties());
        }else if(operation == 2){
            response = restAPI.execute(productId, "UPDATE_USER",properties,new Properties());
        }else{
            // The user id is found by listing users and matching the name. A name with no match
            // gives null here, and the row fails in execute's catch.
            JSONObject userDetail = getUserDetail(name);
            userID = userDetail.getLong("uID");
            properties.put("userId",userID);
            response = restAPI.execute(productId, "DELETE_USER",properties,new Properties());
        }

        return RmmApiErrorHandling.apiResponseCheck(productId, response);

        } catch ( JSONException e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM Executor while constructing user data",e);
            return "Failed";
        }
    }

    /**
     * Lists users with a copy of the current properties and returns the first entry whose uName
     * equals the name exactly, case included. It returns null when none matches or a JSONException
     * occurs. A reply that is not a JSONArray throws ClassCastException, which rises to the
     * caller.
     */
    private JSONObject getUserDetail(String name) throws Exception {
        Properties userProperties = new Properties();
        userProperties.putAll(properties);
       response = restAPI.execute(productId, "GET_USERS",userProperties,new Properties());

        try {
            JSONArray users = (JSONArray) response;
            for(int i = 0; i < users.length(); i++){
                JSONObject user = users.getJSONObject(i);
                if(user.get("uName").equals(name)){
                return user;
                }
            }
        } catch ( JSONException e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM executor while getting user details");
        }
        return null;
    }

    /**
     * -1 passes through unchanged. Otherwise each name is matched exactly against LIST_CUSTOMERS.
     * For example, "Acme,Beta" with Acme as id 5 and Beta as id 7 gives "5,7", while "Acme, Beta"
     * misses Beta because of the space.
     */
    private String getCustomers(String mappedCustomer, Properties properties) {
        if(mappedCustomer.equals("-1")) return "-1";

        List mappedCustomerList = Arrays.asList(mappedCustomer.split(","));
        try {
            // The listing is sent with only the event user fields, not the full user request being
            // built in properties.
            Properties listCustomerProps = new Properties();
            if(properties.containsKey("EVENT_USER")){
                listCustomerProps.put("EVENT_USER", properties.get("EVENT_USER"));
                listCustomerProps.put("EVENT_USER_DOMAIN", properties.get("EVENT_USER_DOMAIN"));
            }
            response = restAPI.execute(productId, "LIST_CUSTOMERS",listCustomerProps, new Properties());

            StringBuilder customers = new StringBuilder();
            JSONArray customerList = (JSONArray) response;

            for(int i = 0; i < customerList.length(); i++){
                JSONObject customer = customerList.getJSONObject(i);
               if(mappedCustomerList.contains(customer.get("CustomerName"))){
                customers.append(',').append(customer.get("CustomerID"));
               }
            }
            // substring drops the leading comma. When no name matches, the builder is empty and
            // substring throws, so the catch returns null and customerList carries null.
            return customers.substring(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in OPM executor while getting customer details", e);
        }
        return null;
    }

    /**
     * Fetches the current policy, then writes into properties a value for each known key found in
     * it. The value comes from the row when the row has the matching column, otherwise from the
     * fetched policy. Then it saves.
     */
    private String syncPasswordPolicyData(JSONObject jsonRow) throws Exception {
        Properties passwordPolicyData = new Properties();
        Properties pwdPolicyProps = new Properties();
        pwdPolicyProps.putAll(properties);
        // The lookup uses a copy with no customer selected, so selCustomerID is not added to the
        // properties sent to SAVE_PWD_POLICY.
        pwdPolicyProps.put("selCustomerID","-1");

        response = restAPI.execute(productId, "GET_PWD_POLICY", pwdPolicyProps,new Properties());

        // Fallback values are turned into strings below through String.valueOf, so unchanged
        // fields are sent back as strings.
        passwordPolicyData.putAll(CommonUtil.jsonObjectToMap((JSONObject) response));
        try {
            Map map = CommonUtil.jsonObjectToMap(jsonRow);
            Enumeration<String> passwordPolicy = (Enumeration<String>) passwordPolicyData.propertyNames();

            while (passwordPolicy.hasMoreElements()){
                String key = passwordPolicy.nextElement();
                String value = String.valueOf(passwordPolicyData.get(key));

                // Only keys returned by GET_PWD_POLICY are visited. A row column whose key the
                // fetch did not return is never sent.
                switch (key) {
                    case "minLength":
                        properties.put(key, Optional.ofNullable(map.get("MIN_LENGTH")).orElse(value));
                        break;

                    case "preventReuseFor":
                        properties.put(key,Optional.ofNullable(map.get("NUMOF_OLDPASSWD")).orElse(value));
                        break;

                    case "loginName_indepndt":
                        properties.put(key,Optional.ofNullable(map.get("LOGINNAME_INDEPNDT")).orElse(value));
                        break;

                    case "badAttempt":
                        properties.put(key, Optional.ofNullable(map.get("ALLOWED_BADLOGIN")).orElse(value));
                        break;

                    case "lockPeriod":
                        // A non-zero interval replaces lockPeriod; zero or absent keeps the
                        // fetched value. For example, UPDATE_INTERVAL "30" sends 30, and "0" keeps
                        // the current lock period. A non-numeric value throws
                        // NumberFormatException, which rises to execute.
                        int lockPeriod =Integer.parseInt(Optional.ofNullable((String)map.get("UPDATE_INTERVAL")).orElse("0"));
                        if(lockPeriod != 0){
                        properties.put(key, Optional.ofNullable(map.get("UPDATE_INTERVAL")).orElse(value));
                        }
                        else{
                            properties.put(key, value);
                        }
                        break;

                    case "loginRestriction":

                        if(map.containsKey("UPDATE_INTERVAL")){
                            // The restriction is derived from the same interval: "30" gives true,
                            // "0" gives false, and an absent column keeps the fetched value.
                            properties.put(key, Integer.parseInt(map.get("UPDATE_INTERVAL").toString()) != 0);
                        }
                        else {
                            properties.put(key, value);
                        }
                        break;

                    // Any other fetched key is not copied, so SAVE_PWD_POLICY receives only the
                    // six mapped keys plus any event user fields.
                    default:
                        break;



                }


            }
            response = restAPI.execute(productId, "SAVE_PWD_POLICY",properties, new Properties());

            return RmmApiErrorHandling.apiResponseCheck(productId, response);
        }
        catch (JSONException ex){
            logger.log(Level.SEVERE,"JSON Exception occurred in executing password sync");
            return "Failed";
        }
    }

    /**
     * Fills the remote office name and proxy settings from the row into the given properties, and
     * returns that same object. A JSONException is logged, and any fields not yet set are skipped.
     */
    private Properties constructAddUpdateROProps(JSONObject jsonRow, Properties properties) {
        try {

            if(jsonRow.has("REMOTE_OFFICE_NAME")){ properties.put("probeName",jsonRow.get("REMOTE_OFFICE_NAME"));}

            // The value is read as a string, so only "true", in any case, enables the proxy. A
            // missing column means false.
            if(jsonRow.has("IS_PROXY_ENABLED")) {properties.put("proxyEnabled",Boolean.valueOf(jsonRow.get("IS_PROXY_ENABLED").toString()));}
            else properties.put("proxyEnabled",false);

            // Proxy host, port and credentials are sent only when the proxy is enabled, and each
            // one only if the row has it.
            if(properties.get("proxyEnabled").equals(true)){

                if(jsonRow.has("PROXY_HOST")){ properties.put("proxyHost",jsonRow.get("PROXY_HOST"));}

                if(jsonRow.has("PROXY_PORT")){ properties.put("proxyPort",jsonRow.get("PROXY_PORT"));}

                if(jsonRow.has("PROXY_USERNAME")){ properties.put("proxyUserName",jsonRow.get("PROXY_USERNAME"));}

                if(jsonRow.has("PROXY_PASSWORD")){ properties.put("proxyPassword",jsonRow.get("PROXY_PASSWORD"));}
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception occurred in OPM executor in remote office");
        }
        return properties;
    }

    /**
     * Copies customer fields from the row into the given properties, so any row field overrides a
     * value already there, including merged customer info.
     */
    private void constructAddUpdateCustomerProps(int operation, JSONObject jsonRow, Properties properties) {
        try {
            // On the update paths, a CUSTOMER_ID in the row overrides the selCustomerID set from
            // the lookup.
            if(jsonRow.has("CUSTOMER_ID")) { properties.put("selCustomerID",jsonRow.get("CUSTOMER_ID"));}

            if(jsonRow.has("CUSTOMER_NAME")) {properties.put("CustomerName",jsonRow.get("CUSTOMER_NAME"));}

            // Organisation takes COMPANY_NAME, or the customer name on an add. An update without
            // COMPANY_NAME keeps any Organisation from the merged info. On an add with no
            // CUSTOMER_NAME, get throws and the fields below are skipped.
            if(jsonRow.has("COMPANY_NAME")){
                properties.put("Organisation",jsonRow.get("COMPANY_NAME"));
            }
            else if(operation == 1){ properties.put("Organisation",jsonRow.get("CUSTOMER_NAME"));}

            if(jsonRow.has("CUSTOMER_EMAIL")){ properties.put("ContactEmail",jsonRow.get("CUSTOMER_EMAIL"));}
            if(jsonRow.has("ACCOUNT_HEAD_NAME")){ properties.put("ContactPerson",jsonRow.get("ACCOUNT_HEAD_NAME"));}
            if(jsonRow.has("HEADER_DISPLAY_NAME")) {properties.put("reportHeader",jsonRow.get("HEADER_DISPLAY_NAME"));}

            // repImgForUpload is taken out whether it came from merged customer info or from
            // earlier, so it is never sent with the add or update.
            if(properties.containsKey("repImgForUpload")) properties.remove("repImgForUpload");

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception occurred in OPM executor in constructing customer data");
        }
    }
}
