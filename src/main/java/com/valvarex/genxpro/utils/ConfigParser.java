package com.valvarex.genxpro.utils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the app configuration sent by the server as key/value text.
 */
public class ConfigParser {

    private static Map<String, String> config = new LinkedHashMap<>();

    /**
     * Replaces the kept configuration with the keys of data, or, when data is null, leaves it as
     * it is. Returns the kept configuration either way.
     */
    public static Map<String, String> getConfig(JSONObject data) {
        if (data != null) {
            Map<String, String> parsed = new LinkedHashMap<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parsed.put(key, data.optString(key));
            }
            config = parsed;
        }
        return config;
    }
}
