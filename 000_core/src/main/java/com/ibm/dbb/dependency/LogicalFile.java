/*
 * Holds what a scan learns of one source file and the dependencies it finds, and renders it as
 * JSON. The four subsystem flags are nullable Booleans: the getters read null as false, but toJSON
 * writes the stored value as it is, so a flag set to null and one set to false read the same yet
 * serialize differently.
 */
package com.ibm.dbb.dependency;

import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * What a scan learns of a source file: its logical name, its path, its language, whether it uses CICS, SQL,
 * DL/I or MQ, and its logical dependencies.
 */
public class LogicalFile {

    private String lname;
    private String file;
    private String language;
    private Boolean cics;
    private Boolean sql;
    private Boolean dli;
    private Boolean mq;
    private final List<LogicalDependency> logicalDependencies = new ArrayList<>();

    /**
     * Starts with no language and all four flags false rather than null.
     */
    public LogicalFile(String lname, String file) {
        this(lname, file, null, false, false, false, false);
    }

    public LogicalFile(String lname, String file, String language, Boolean cics, Boolean sql, Boolean dli, Boolean mq) {
        this.lname = lname;
        this.file = file;
        this.language = language;
        this.cics = cics;
        this.sql = sql;
        this.dli = dli;
        this.mq = mq;
    }

    public String getLname() {
        return lname;
    }

    public String getFile() {
        return file;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Boolean.TRUE.equals lets a null flag count as false instead of throwing NullPointerException
     * on unboxing.
     */
    public boolean isCICS() {
        return Boolean.TRUE.equals(cics);
    }

    public void setCICS(Boolean cics) {
        this.cics = cics;
    }

    public boolean isSQL() {
        return Boolean.TRUE.equals(sql);
    }

    public void setSQL(Boolean sql) {
        this.sql = sql;
    }

    public boolean isDLI() {
        return Boolean.TRUE.equals(dli);
    }

    public void setDLI(Boolean dli) {
        this.dli = dli;
    }

    public boolean isMQ() {
        return Boolean.TRUE.equals(mq);
    }

    public void setMQ(Boolean mq) {
        this.mq = mq;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up in later calls and in
     * toJSON.
     */
    public List<LogicalDependency> getLogicalDependencies() {
        return logicalDependencies;
    }

    public void addLogicalDependency(LogicalDependency dependency) {
        logicalDependencies.add(dependency);
    }

    /**
     * Returns the logical file in the JSON form that the repository server and the metadata store keep.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("lname", lname);
        json.put("file", file);
        json.put("language", language);
        json.put("cics", cics);
        json.put("sql", sql);
        json.put("dli", dli);
        json.put("mq", mq);
        // Dependencies are written in the order they were added, each as an object of lname,
        // library and category, and duplicates are kept because the list allows them.
        JSONArray dependencies = new JSONArray();
        for (LogicalDependency dependency : logicalDependencies) {
            JSONObject jsonDependency = new JSONObject();
            jsonDependency.put("lname", dependency.getLname());
            jsonDependency.put("library", dependency.getLibrary());
            jsonDependency.put("category", dependency.getCategory());
            dependencies.add(jsonDependency);
        }
        json.put("logicalDependencies", dependencies);
        return json;
    }

    @Override
    public String toString() {
        // Builds a new JSON object on every call, so the string always shows the current fields
        // and dependencies.
        return toJSON().toString();
    }
}
