package com.ibm.dbb.build.report.records;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record holding named properties, for example the properties of a build result.
 */
public class PropertiesRecord extends AbstractRecord {

    public static final String TYPE = "PROPERTIES";

    private final Map<String, String> properties = new LinkedHashMap<>();

    public PropertiesRecord(String id) {
        super(TYPE, id);
    }

    /**
     * Adds a property; a name added again takes the new value.
     */
    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    protected void addFields(Map<String, Object> map) {
        map.put("properties", properties);
    }
}
