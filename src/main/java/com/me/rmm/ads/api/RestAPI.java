/*
 * Sends one request to the monitoring server for a product's named API and returns the parsed
 * answer. execute looks up the API's HTTP method and URL path in ADSProductAPIS through the shared
 * Persistence. It form-encodes the caller's parameters plus the API key, and sends them as the
 * query string for GET or as a form body for any other method. The answer text goes through
 * JSONTokener.nextValue, so the result may be a JSONObject, a JSONArray or a plain value.
 */
package com.me.rmm.ads.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.opm.util.OpmApiConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringJoiner;

import org.json.JSONTokener;

/**
 * Calls an API of the monitoring server. The API's HTTP method and path are read from table
 * ADSProductAPIS; the server is at setting opm.url (default http://localhost:8060) and the API key
 * is setting opm.apikey.
 */
public class RestAPI {

    public Object execute(Long productId, String apiName, Properties params, Properties headers) throws Exception {
        Criteria criteria = new Criteria(new Column("ADSProductAPIS", "PRODUCT_ID"), productId, 0)
                .and(new Criteria(new Column("ADSProductAPIS", "API_NAME"), apiName, 0));
        // The product id and API name together pick the row; only the first matching row is used.
        Row api = AdsCommonUtilExtn.getPersistence().get("ADSProductAPIS", criteria).getFirstRow("ADSProductAPIS");
        String method = (String) api.get("HTTP_METHOD");

        StringJoiner form = new StringJoiner("&");
        params.forEach((key, value) -> form.add(encode(key) + "=" + encode(value)));
        // The key is added after the caller's parameters, and an unset opm.apikey sends it with an
        // empty value.
        form.add(encode(OpmApiConstants.API_KEY_PARAM) + "=" + encode(System.getProperty("opm.apikey", "")));

        String url = System.getProperty("opm.url", "http://localhost:8060") + api.get("API_URL");
        boolean get = method.equalsIgnoreCase("GET");
        // For GET the form follows a '?' in the URL and no body is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + form : url).openConnection();
        connection.setRequestMethod(method);
        // Headers must be set before getOutputStream connects, since HttpURLConnection rejects
        // request properties once connected.
        headers.forEach((key, value) -> connection.setRequestProperty(key.toString(), value.toString()));
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an HTTP error status, so such answers reach the caller as an
        // IOException, not as a value.
        try (InputStream in = connection.getInputStream()) {
            return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
        }
    }

    /**
     * Encodes as UTF-8 form data, so a space becomes + and & becomes %26.
     */
    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
