package com.me.rmm.ads;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmmApiErrorHandling {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * No response, or a JSONObject that holds "error", is Failed; any other response is Success.
     */
    public static String apiResponseCheck(Long productId, Object response) {
        if (response == null) {
            return "Failed";
        }
        if (response instanceof JSONObject && ((JSONObject) response).has("error")) {
            logger.log(Level.SEVERE, "API error for product " + productId + " :: " + ((JSONObject) response).optQuery("/error/message"));
            return "Failed";
        }
        return "Success";
    }
}
