/*
 * Fetches one customer from the monitoring server through the current product's GET_CUSTOMER API.
 */
package com.me.rmm.opm.util;

import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.Properties;

import org.json.JSONObject;

public class OpmUtil implements OpmApiConstants {

    /**
     * Returns the customer as GET_CUSTOMER answers it, or null when the answer is not a customer.
     */
    public static JSONObject getCustomerInfo(Object customerId, Properties properties) throws Exception {
        Properties customerProps = new Properties();
        customerProps.putAll(properties);
        // The id is sent under both the selection key and the customer-id key and overrides any
        // caller property of the same name; the caller's Properties object itself is not changed.
        customerProps.put(SEL_CUSTOMER_ID, customerId);
        customerProps.put(CUSTOMER_ID, customerId);
        Long productId = AdsCommonUtilExtn.getProductId();
        Object response = new RestAPI().execute(productId, "GET_CUSTOMER", customerProps, new Properties());
        // No answer, an error object, or an answer that is not a JSON object (an array, for
        // example) gives null; a failed request still throws.
        return RmmApiErrorHandling.apiResponseCheck(productId, response).equals("Success") && response instanceof JSONObject ? (JSONObject) response : null;
    }
}
