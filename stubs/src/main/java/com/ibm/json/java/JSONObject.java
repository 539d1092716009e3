/*
 * Stand-in for the maker's JSON library (com.ibm.json.java), which is not available here: a thin layer on
 * Jackson with only the members this project calls. Integers parse to Long, objects to JSONObject and arrays
 * to JSONArray.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON object: a map of names to String, Long, Double, Boolean, JSONObject, JSONArray or null values.
 */
public class JSONObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static JSONObject parse(String json) throws IOException {
        return (JSONObject) convert(MAPPER.readTree(json));
    }

    public static JSONObject parse(InputStream json) throws IOException {
        return (JSONObject) convert(MAPPER.readTree(json));
    }

    /**
     * Turns a parsed JSON tree into JSONObject, JSONArray, String, Long, Double, Boolean or null values.
     */
    static Object convert(JsonNode node) {
        if (node.isObject()) {
            JSONObject object = new JSONObject();
            node.fields().forEachRemaining(field -> object.put(field.getKey(), convert(field.getValue())));
            return object;
        }
        if (node.isArray()) {
            JSONArray array = new JSONArray();
            node.forEach(item -> array.add(convert(item)));
            return array;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        return node.isNull() ? null : node.asText();
    }

    /**
     * Returns the object as compact JSON text.
     */
    public String serialize() throws IOException {
        return MAPPER.writeValueAsString(this);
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
