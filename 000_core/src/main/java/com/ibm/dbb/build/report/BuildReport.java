package com.ibm.dbb.build.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.dbb.build.html.HtmlTransformer;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.records.AbstractRecord;

/**
 * The build report held in memory: a list of records, saved as JSON ({"records":[...]}) and rendered as HTML.
 */
public class BuildReport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<AbstractRecord> records = new ArrayList<>();

    public void addRecord(AbstractRecord record) {
        records.add(record);
    }

    /**
     * Writes the report's JSON to the file in UTF-8.
     */
    public void save(File file) throws IOException {
        Utils.createFile(file, toString(), StandardCharsets.UTF_8.name());
    }

    /**
     * Writes the HTML page of this report to the file in UTF-8, with the default templates. This report is
     * rendered as the one BuildReportFactory holds.
     */
    public void generateHTML(File file) throws IOException {
        try {
            HtmlTransformer.getInstance().transform(null, null, null, null, file, StandardCharsets.UTF_8.name());
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the report as compact JSON text.
     */
    @Override
    public String toString() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (AbstractRecord record : records) {
            list.add(record.toMap());
        }
        try {
            return MAPPER.writeValueAsString(Map.of("records", list));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
