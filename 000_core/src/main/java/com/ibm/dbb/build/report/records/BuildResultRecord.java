package com.ibm.dbb.build.report.records;

import java.util.Map;

/**
 * A record pointing to a build result of the repository server: its group, its label and its URL.
 */
public class BuildResultRecord extends AbstractRecord {

    public static final String TYPE = "BUILD_RESULT";
    public static final String ID = "DBB.BuildResult";

    private String group;
    private String label;
    private String url;

    public BuildResultRecord() {
        super(TYPE, ID);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void addFields(Map<String, Object> map) {
        map.put("group", group);
        map.put("label", label);
        map.put("url", url);
    }
}
