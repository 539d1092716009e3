/*
 * Stand-in for the maker's JSON library (com.ibm.json.java), which is not available here: a thin layer on
 * Jackson with only the members this project calls. See JSONObject.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A JSON array of String, Long, Double, Boolean, JSONObject, JSONArray or null values.
 */
public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public static JSONArray parse(String json) throws IOException {
        return (JSONArray) JSONObject.convert(JSONObject.MAPPER.readTree(json));
    }

    /**
     * Returns the array as compact JSON text.
     */
    public String serialize() throws IOException {
        return JSONObject.MAPPER.writeValueAsString(this);
    }

    @Override
    public String toString() {
        try {
            return serialize();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
