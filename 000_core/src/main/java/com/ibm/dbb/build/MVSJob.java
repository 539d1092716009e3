package com.ibm.dbb.build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.ibm.dbb.build.internal.Messages;

import standin.zos.ZosHost;

/**
 * Groups the MVS steps run for one build file, as the steps of one job: temporary data sets passed by a step
 * stay allocated for the later steps until {@link #stop()}.
 */
public class MVSJob {

    private static MVSJob current;

    private String scope;
    private final Map<String, ZosHost.Allocation> passed = new HashMap<>();

    public MVSJob() {}

    /** Starts the job; the steps run from now on belong to it. */
    public void start() throws BuildException {
        if (AbstractExec.isReportOnly("MVSJob")) {
            return;
        }
        scope = ZosHost.startJob();
        current = this;
    }

    /** Stops the job, deleting the temporary data sets its steps passed. */
    public void stop() throws BuildException {
        if (scope == null) {
            return;
        }
        if (current == this) {
            current = null;
        }
        try {
            ZosHost.endJob(scope);
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("MVSJob_STOP_FAILED", e.getMessage()), e);
        } finally {
            scope = null;
            passed.clear();
        }
    }

    static MVSJob current() {
        return current;
    }

    String getScope() {
        return scope;
    }

    void pass(String ddname, ZosHost.Allocation allocation) {
        passed.put(ddname, allocation);
    }

    ZosHost.Allocation passed(String ddname) {
        return passed.get(ddname);
    }
}
