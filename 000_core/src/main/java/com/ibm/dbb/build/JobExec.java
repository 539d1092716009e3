package com.ibm.dbb.build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;

import standin.zos.ZosHost;

/**
 * Submits a job whose JCL is given as text, in a z/OS UNIX file or in a data set member, waits for its end and
 * saves its output (the whole job or one DD) to files.
 */
public class JobExec {

    private static final Logger logger = LoggerFactory.getLogger(JobExec.class);

    private String text;
    private File file;
    private String dataset;
    private String member;
    private long timeout = -1;
    private TimeUnit timeoutUnit = TimeUnit.SECONDS;
    private String volser;
    private String jclEncoding;
    private String submittedJobId;

    public JobExec() {}

    public JobExec text(String text) {
        this.text = text;
        return this;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public void setMember(String member) {
        this.member = member;
    }

    /** Sets how long to wait for the job's end; without it the wait has no limit. */
    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.timeoutUnit = unit;
    }

    /** Sets the volume of a JCL data set that is not cataloged. */
    public void setVolser(String volser) {
        this.volser = volser;
    }

    /** Sets the encoding of the JCL file or member. */
    public void setJclEncoding(String jclEncoding) {
        this.jclEncoding = jclEncoding;
    }

    /** Returns the id of the submitted job, or null before a job was submitted. */
    public String getSubmittedJobId() {
        return submittedJobId;
    }

    /**
     * Submits the job and waits for its end.
     *
     * @return the job's highest return code (negative for a JCL error); 0 in preview, where nothing is submitted
     */
    public int execute() throws BuildException {
        if (AbstractExec.isReportOnly("JobExec " + (file != null ? file : dataset != null ? dataset : "text"))) {
            return 0;
        }
        try {
            String jcl;
            if (text != null) {
                jcl = text;
            } else if (file != null) {
                jcl = new String(Files.readAllBytes(file.toPath()), AbstractExec.hfsEncoding(jclEncoding));
            } else if (dataset != null) {
                jcl = new String(ZosHost.read(dataset, member), AbstractExec.pdsEncoding(jclEncoding));
            } else {
                throw new BuildException(Messages.getMessage("JobExec_NO_JCL"));
            }
            submittedJobId = ZosHost.submit(jcl);
            int rc = ZosHost.waitFor(submittedJobId, timeout < 0 ? -1 : timeoutUnit.toMillis(timeout));
            logger.debug("Job {} ended with RC {}", submittedJobId, rc);
            return rc;
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("JobExec_FAILED", e.getMessage()), e);
        }
    }

    /** Writes the whole output of the job to a file in the encoding given (the default when null). */
    public void saveOutput(File output, String encoding) throws BuildException {
        if (AbstractExec.isReportOnly("JobExec.saveOutput " + output) || !submitted()) {
            return;
        }
        try {
            write(output, ZosHost.output(submittedJobId), null, encoding);
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("Error_CREATING_FILE", output, e), e);
        }
    }

    /**
     * Writes one DD of the job's output to a file, converting it from the source encoding (the host's text
     * encoding when null) to the log encoding (the default when null).
     */
    public void saveOutput(String ddname, File output, String sourceEncoding, String logEncoding)
            throws BuildException {
        if (AbstractExec.isReportOnly("JobExec.saveOutput " + ddname) || !submitted()) {
            return;
        }
        try {
            byte[] data = ZosHost.output(submittedJobId, ddname);
            if (data == null) {
                throw new BuildException(Messages.getMessage("JobExec_DD_NOT_FOUND", submittedJobId, ddname));
            }
            write(output, data, sourceEncoding, logEncoding);
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("Error_CREATING_FILE", output, e), e);
        }
    }

    private boolean submitted() {
        if (submittedJobId == null) {
            logger.warn(Messages.getMessage("JobExec_NOT_SUBMITTED"));
        }
        return submittedJobId != null;
    }

    private static void write(File output, byte[] data, String sourceEncoding, String logEncoding) throws IOException {
        File parent = output.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String text = new String(data, AbstractExec.pdsEncoding(sourceEncoding));
        Files.write(output.toPath(), text.getBytes(AbstractExec.hfsEncoding(logEncoding)));
        Utils.tagFile(output.getPath(), AbstractExec.hfsEncoding(logEncoding));
    }
}
