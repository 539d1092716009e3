package com.ibm.dbb.build.report.records;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of the build report: a type, an id and the fields of its kind.
 */
public abstract class AbstractRecord {

    private final String type;
    private final String id;

    protected AbstractRecord(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Returns the record as JSON-ready values: "type", "id", then the fields of its kind.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("id", id);
        addFields(map);
        return map;
    }

    protected abstract void addFields(Map<String, Object> map);
}
