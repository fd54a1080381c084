/*
 * Converts a JSONObject into nested Java maps and lists through org.json's toMap.
 */
package com.me.rmm.util;

import java.util.Map;

import org.json.JSONObject;

public class CommonUtil {

    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
        return jsonObject.toMap();
    }
}
