package com.ibm.dbb.build;

/**
 * A DD statement of an MVS program or a TSO/ISPF command: its name and what it is allocated to (a data set, a
 * z/OS UNIX path, another DD, in-stream data, or a new temporary data set when none is given), with the
 * allocation options (e.g. {@code shr}, {@code cyl space(1,1) unit(vio) new}). A DD without a name is
 * concatenated to the DD before it.
 */
public class DDStatement {

    private String name;
    private String options;
    private String instreamData;
    private boolean pass;
    private boolean report;
    private boolean output;
    private String deployType;
    private String path;
    private String dsn;
    private String ddref;

    public DDStatement() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getInstreamData() {
        return instreamData;
    }

    public void setInstreamData(String instreamData) {
        this.instreamData = instreamData;
    }

    public boolean isPass() {
        return pass;
    }

    /** Keeps a temporary data set for the later steps of the same {@link MVSJob}. */
    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isReport() {
        return report;
    }

    /** Records the data set in the build report as an input of the step. */
    public void setReport(boolean report) {
        this.report = report;
    }

    public boolean isOutput() {
        return output;
    }

    /** Records the data set in the build report as an output of the step. */
    public void setOutput(boolean output) {
        this.output = output;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public String getDDref() {
        return ddref;
    }

    /** Allocates this DD to what the named DD, allocated before it, is allocated to. */
    public void setDDref(String ddref) {
        this.ddref = ddref;
    }
}
