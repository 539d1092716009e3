package com.ibm.dbb.build.report.records;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of a build command (an MVS program, a TSO, ISPF or z/OS UNIX command, a copy to a data set): what it
 * writes that is marked as build output, with its deploy type, and the inputs marked for the report. Each is named
 * by its data set ({@code DSN} or {@code DSN(MEMBER)}) or its file.
 */
public class ExecuteRecord extends AbstractRecord {

    public static final String TYPE = "EXECUTE";

    private final List<Map<String, String>> inputs = new ArrayList<>();
    private final List<Map<String, String>> outputs = new ArrayList<>();

    /**
     * @param id the program or command
     */
    public ExecuteRecord(String id) {
        super(TYPE, id);
    }

    public void addInput(String dataset, String file) {
        inputs.add(entry(dataset, file, null));
    }

    public void addOutput(String dataset, String file, String deployType) {
        outputs.add(entry(dataset, file, deployType));
    }

    public boolean isEmpty() {
        return inputs.isEmpty() && outputs.isEmpty();
    }

    private static Map<String, String> entry(String dataset, String file, String deployType) {
        Map<String, String> entry = new LinkedHashMap<>();
        if (dataset != null) {
            entry.put("dataset", dataset);
        }
        if (file != null) {
            entry.put("file", file);
        }
        if (deployType != null) {
            entry.put("deployType", deployType);
        }
        return entry;
    }

    @Override
    protected void addFields(Map<String, Object> map) {
        if (!inputs.isEmpty()) {
            map.put("inputs", inputs);
        }
        if (!outputs.isEmpty()) {
            map.put("outputs", outputs);
        }
    }
}
