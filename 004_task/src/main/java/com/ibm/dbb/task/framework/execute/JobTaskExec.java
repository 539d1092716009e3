/*
 * Runs the wrapped JobExec and then goes through the configured job logs in list order. Each log
 * is proxied against the task variables and build file, and its DD output is saved to the named
 * file with the given encodings.
 */
package com.ibm.dbb.task.framework.execute;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.IExecute;
import com.ibm.dbb.build.JobExec;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.model.IStepModel;
import com.ibm.dbb.task.model.ModelUtils;
import com.ibm.dbb.task.model.StepModel;

import java.io.File;
import java.util.List;

/**
 * Wraps a JobExec and saves the configured job logs after execution,
 * throwing a configuration error when a log has no ddname or file.
*/
public class JobTaskExec implements IExecute {

    TaskVariables config;
    IStepModel stepModel;
    JobExec jobExec;
    List<StepModel.JobLog> jobLogs;
    String buildFile;
    
    protected JobTaskExec(TaskVariables config, IStepModel stepModel, JobExec jobExec, List<StepModel.JobLog> jobLogs, String buildFile) {
        this.config = config;
        this.stepModel = stepModel;
        this.jobExec = jobExec;
        this.jobLogs = jobLogs;
        this.buildFile = buildFile;
    }
    
    @Override
    public int execute() throws BuildException {
        // The job runs before any log is checked. A log lacking a ddname or file therefore fails
        // only after the job has finished, and later logs are not saved. When every log saves, the
        // job's return code is returned unchanged.
        int rc = jobExec.execute();
        for (StepModel.JobLog log : jobLogs) {
            StepModel.IJobLog iLog = (StepModel.IJobLog) ModelUtils.proxyObject(log, StepModel.JobLog.class, config, buildFile);
            
            String ddname = iLog.getDdname();
            
            // Both a ddname and a target file are required for every log. A log missing either one
            // raises a ConfigurationException naming the step.
            if(ddname != null && iLog.getFile() != null) {
                File file = new File(iLog.getFile());
                String sourceEncoding = iLog.getSourceEncoding();
                String logEncoding = iLog.getLogEncoding();

                jobExec.saveOutput(
                    ddname,
                    file,
                    sourceEncoding,
                    logEncoding);
            } else {
                throw new ConfigurationException(ZBuilderMessages.getMessage("LanguageTask_NO_LOG_TARGET", stepModel.getName()));
            }
        }
        return rc;
    }
    
}
