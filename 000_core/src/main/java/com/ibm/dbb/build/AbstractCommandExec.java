package com.ibm.dbb.build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.internal.Utils;

import standin.zos.ZosHost;

/**
 * Base of the TSO and ISPF commands: a command (e.g. a REXX exec) with options, run with the DD statements in a
 * TSO session (procedure, account, group, region) and its session log written to a file.
 */
public abstract class AbstractCommandExec extends AbstractExec {

    private String command;
    private String options;
    private File logFile;
    private String logEncoding;
    private int logLevel;
    private boolean reuseIspfSession;
    private String procedureName;
    private String accountNumber;
    private String groupId;
    private String regionSize;
    private String confDir;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    public void setLogEncoding(String logEncoding) {
        this.logEncoding = logEncoding;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setReuseIspfSession(boolean reuseIspfSession) {
        this.reuseIspfSession = reuseIspfSession;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setRegionSize(String regionSize) {
        this.regionSize = regionSize;
    }

    public void setConfDir(String confDir) {
        this.confDir = confDir;
    }

    /** True when the command runs under ISPF, false for plain TSO. */
    abstract boolean isISPF();

    /**
     * Allocates the DDs, runs the command, writes the session log to the log file and frees the DDs.
     *
     * @return the command's return code; 0 in preview, where nothing is run
     */
    @Override
    public int execute() throws BuildException {
        String commandLine = options == null ? command : command + " " + options;
        reportDDs(command);
        if (isReportOnly(getClass().getSimpleName() + " " + commandLine)) {
            return 0;
        }
        requireNonNull(command, "command");
        List<ZosHost.Allocation> owned = new ArrayList<>();
        try {
            Map<String, List<ZosHost.Allocation>> dds = allocate(owned);
            StringBuilder log = new StringBuilder();
            int rc = ZosHost.command(commandLine, isISPF(), dds, log);
            if (logFile != null) {
                if (logFile.getAbsoluteFile().getParentFile() != null) {
                    logFile.getAbsoluteFile().getParentFile().mkdirs();
                }
                Files.write(logFile.toPath(), log.toString().getBytes(hfsEncoding(logEncoding)));
                Utils.tagFile(logFile.getPath(), hfsEncoding(logEncoding));
            }
            return rc;
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("CommandExec_FAILED", commandLine, e.getMessage()), e);
        } finally {
            free(owned);
        }
    }
}
