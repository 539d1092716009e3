/*
 * Declares the values a step can hold across all step types, and build code reads a StepModel
 * through this interface once ModelUtils.proxyObject wraps it. Each call on that proxy runs the
 * StepModel getter and then resolves references in a String, List or Map result. A Boolean or
 * number from an Object getter, the Condition and the CopyMode all come back unresolved. A String
 * held behind an Object getter is still resolved, because the proxy checks the runtime type. Each
 * method declares BuildException, which the proxy may rethrow as the cause of a failed call.
 */
package com.ibm.dbb.task.model;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.DBBConstants;
import com.ibm.dbb.task.configuration.Condition;

import java.util.List;

/**
 * A step of a language as read through {@link ModelUtils#proxyObject}, with its references resolved for the
 * file being built. Which values a step uses depends on its type (mvs, tso, ispf, job, unix, copy or task).
 * The Object getters keep the YAML type of booleans and integers.
 */
public interface IStepModel {

    public String getName() throws BuildException;

    public String getType() throws BuildException;

    public String getComment() throws BuildException;

    /**
     * A Condition is not a String, List or Map, so the proxy returns it as it is.
     */
    public Condition getCondition() throws BuildException;

    public Object getMaxRc() throws BuildException;

    public String getFileSource() throws BuildException;

    // mvs, tso, ispf
    public String getPgm() throws BuildException;

    public String getParm() throws BuildException;

    public String getDdnameSubstitution() throws BuildException;

    /**
     * Object rather than boolean, so a missing key stays null instead of becoming false.
     */
    public Object isFree() throws BuildException;

    public String getFile() throws BuildException;

    public List<StepModel.DDModel> getDds() throws BuildException;

    public String getCommand() throws BuildException;

    /**
     * The same options key is also offered by getOptionsList, as one string here and as a list of
     * arguments there.
     */
    public String getOptions() throws BuildException;

    public String getLog() throws BuildException;

    public String getLogEncoding() throws BuildException;

    public Object getLogLevel() throws BuildException;

    public String getProcedure() throws BuildException;

    public String getAccount() throws BuildException;

    public String getGroup() throws BuildException;

    public String getRegion() throws BuildException;

    public Object isReuse() throws BuildException;

    public String getConfDir() throws BuildException;

    // job
    public String getSource() throws BuildException;

    public String getText() throws BuildException;

    public String getVolser() throws BuildException;

    public String getSourceEncoding() throws BuildException;

    public Object getTimeout() throws BuildException;

    public List<StepModel.JobLog> getJobLogs() throws BuildException;

    // unix, copy
    public List<String> getOptionsList() throws BuildException;

    public String getErrorLog() throws BuildException;

    public String getErrorEncoding() throws BuildException;

    public Object getMergeErrors() throws BuildException;

    public String getWorkingDirectory() throws BuildException;

    public String getInput() throws BuildException;

    public List<StepModel.OutputModel> getOutputs() throws BuildException;

    public String getTarget() throws BuildException;

    public Object isAppend() throws BuildException;

    public String getTargetEncoding() throws BuildException;

    /**
     * An enum, so the proxy returns it as StepModel built it, with no reference resolution.
     */
    public DBBConstants.CopyMode getMode() throws BuildException;

    public String getDeployType() throws BuildException;

    public List<StepModel.DependencyCopy> getDependencyCopies() throws BuildException;

    // task
    public String getTaskName() throws BuildException;

    /**
     * Read from the class key, just as getTaskName reads from the task key.
     */
    public String getTaskClass() throws BuildException;

    public String getScript() throws BuildException;
}
