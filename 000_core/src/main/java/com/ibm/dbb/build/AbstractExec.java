package com.ibm.dbb.build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.build.report.records.ExecuteRecord;

import standin.zos.ZosHost;

/**
 * Base of the commands that run on the z/OS host with DD statements: MVS programs and TSO/ISPF commands. It
 * allocates the DD statements before the run and frees them after it.
 */
public abstract class AbstractExec implements IExecute {

    /** BuildProperties key: when "true", commands only report what they would do (preview). */
    static final String REPORT_ONLY = "dbb.command.reportOnly";
    /** Default encoding of text in data sets. */
    static final String PDS_ENCODING = "IBM-1047";

    private static final Logger logger = LoggerFactory.getLogger(AbstractExec.class);

    private String file;
    private final List<DDStatement> ddStatements = new ArrayList<>();

    /** Sets the build file the command is run for. */
    public void setFile(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void addAllDDStatements(List<DDStatement> dds) {
        ddStatements.addAll(dds);
    }

    public List<DDStatement> getDDStatements() {
        return ddStatements;
    }

    /**
     * Adds a record of the command's DDs marked as output or as report input to the build report; in preview too,
     * where the command does not run.
     */
    void reportDDs(String command) {
        ExecuteRecord record = new ExecuteRecord(command);
        for (DDStatement dd : ddStatements) {
            if (dd.isOutput()) {
                record.addOutput(dd.getDsn(), dd.getPath(), dd.getDeployType());
            }
            if (dd.isReport()) {
                record.addInput(dd.getDsn(), dd.getPath());
            }
        }
        report(record);
    }

    /** Adds the record to the build report when it names anything. */
    static void report(ExecuteRecord record) {
        if (!record.isEmpty()) {
            BuildReportFactory.getBuildReport().addRecord(record);
        }
    }

    /** True in preview, when the command must not act; the command named is logged as skipped. */
    static boolean isReportOnly(String command) {
        boolean reportOnly = "true".equalsIgnoreCase(BuildProperties.getProperty(REPORT_ONLY));
        if (reportOnly) {
            logger.info(Messages.getMessage("Exec_REPORT_ONLY", command));
        }
        return reportOnly;
    }

    /** The encoding of z/OS UNIX files when none is given. */
    static String hfsEncoding(String encoding) {
        return encoding != null ? encoding : Utils.retrieveEncoding();
    }

    static String pdsEncoding(String encoding) {
        return encoding != null ? encoding : PDS_ENCODING;
    }

    static void requireNonNull(Object value, String name) throws BuildException {
        if (value == null) {
            throw new BuildException(Messages.getMessage("INVALID_NULL_PARAMETER", name));
        }
    }

    /**
     * Allocates the DD statements in order: a DD without a name joins the concatenation of the DD before it, a
     * DD reference takes the allocation of the named DD (of this step, or passed by an earlier step of the
     * current MVSJob), a path allocates a file, in-stream data goes into a new temporary data set, and otherwise
     * the data set (a new temporary one when none is named) is allocated with the DD's options.
     *
     * @param owned receives the allocations this step made, to be freed by {@link #free(List)}
     * @return the concatenation of each DD name
     */
    Map<String, List<ZosHost.Allocation>> allocate(List<ZosHost.Allocation> owned) throws BuildException {
        Map<String, List<ZosHost.Allocation>> dds = new LinkedHashMap<>();
        MVSJob job = MVSJob.current();
        String name = null;
        for (DDStatement dd : ddStatements) {
            if (dd.getName() != null) {
                name = dd.getName().toUpperCase(Locale.ROOT);
            } else if (name == null) {
                throw new BuildException(Messages.getMessage("INVALID_NULL_PARAMETER", "DDStatement name"));
            }
            ZosHost.Allocation allocation;
            try {
                if (dd.getDDref() != null) {
                    String ref = dd.getDDref().toUpperCase(Locale.ROOT);
                    List<ZosHost.Allocation> refs = dds.get(ref);
                    allocation = refs != null ? refs.get(0) : job != null ? job.passed(ref) : null;
                    if (allocation == null) {
                        throw new BuildException(Messages.getMessage("DDStatement_REF_NOT_FOUND", name, ref));
                    }
                } else if (dd.getPath() != null) {
                    allocation = ZosHost.allocatePath(name, dd.getPath());
                } else {
                    allocation = ZosHost.allocate(job != null ? job.getScope() : null, name, dd.getDsn(),
                            dd.getOptions(), dd.isPass());
                    owned.add(allocation);
                    if (dd.getInstreamData() != null) {
                        ZosHost.write(allocation.dsn, allocation.member,
                                dd.getInstreamData().getBytes(PDS_ENCODING), false);
                    }
                    if (dd.isPass() && job != null) {
                        job.pass(name, allocation);
                    }
                }
            } catch (IOException e) {
                throw new BuildException(Messages.getMessage("DDStatement_ALLOCATION_FAILED", name, e.getMessage()), e);
            }
            dds.computeIfAbsent(name, k -> new ArrayList<>()).add(allocation);
        }
        return dds;
    }

    /** Frees the allocations a step made; a failure is only logged, as the step's result stands. */
    static void free(List<ZosHost.Allocation> owned) {
        for (ZosHost.Allocation allocation : owned) {
            try {
                ZosHost.free(allocation);
            } catch (IOException e) {
                logger.warn(Messages.getMessage("DDStatement_FREE_FAILED", allocation.ddname, e.getMessage()));
            }
        }
    }
}
