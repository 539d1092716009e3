package com.ibm.dbb.task.framework.execute;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.CopyToPDS;
import com.ibm.dbb.build.IExecute;
import com.ibm.dbb.task.TaskVariables;

import java.util.List;

/**
 * Runs a copy step's copy, then the copies of the file's dependencies, and returns the highest return code.
 */
public class CopyTaskExec implements IExecute {

    TaskVariables config;
    IExecute copy;
    List<CopyToPDS> dependencyCopies;

    protected CopyTaskExec(TaskVariables config, IExecute copy, List<CopyToPDS> dependencyCopies) {
        this.config = config;
        this.copy = copy;
        this.dependencyCopies = dependencyCopies;
    }

    @Override
    public int execute() throws BuildException {
        int rc = copy.execute();
        for (CopyToPDS dependencyCopy : dependencyCopies) {
            rc = Math.max(rc, dependencyCopy.execute());
        }
        return rc;
    }
}
