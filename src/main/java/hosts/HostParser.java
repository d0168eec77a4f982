/*
 * Pulls host and IP lists out of JSON text and returns an empty array instead of failing. The four
 * named parsers each read one array field of a top-level object through parseHostList, while
 * parseStringArray expects the whole text to be a bare array.
 */
package hosts;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostParser {
    private static String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new String[0];
        }
        String[] values = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            // optString keeps every index, so no element is skipped and the result has the same
            // length as the JSON array.
            values[i] = jsonArray.optString(i);
        }
        return values;
    }

    public static String[] parseDirectHosts(String json) {
        return parseHostList(json, "directHost");
    }

    public static String[] parseStringArray(String json) {
        if (json == null || json.isEmpty()) {
            return new String[0];
        }
        // Any exception here, such as malformed text, discards the values already read and yields
        // an empty array.
        try {
            JSONArray array = new JSONArray(json);
            String[] values = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                values[i] = array.getString(i);
            }
            return values;
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static String[] parseDnsHosts(String json) {
        return parseHostList(json, "dnsHost");
    }

    private static String[] parseHostList(String json, String key) {
        if (json == null || json.isEmpty()) {
            return new String[0];
        }
        try {
            // A missing key gives a null array, which toStringArray maps to an empty one. For
            // example, {"dnsHost":["a"]} read with key cfHost returns length 0.
            return toStringArray(new JSONObject(json).optJSONArray(key));
        } catch (Throwable e) {
            return new String[0];
        }
    }

    public static String[] parseCfHosts(String json) {
        return parseHostList(json, "cfHost");
    }

    public static String[] parseCfIps(String json) {
        return parseHostList(json, "cfIps");
    }
}
