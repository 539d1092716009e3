package com.ibm.dbb.build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.dbb.build.internal.Messages;

import standin.zos.ZosHost;

/**
 * Runs an MVS program (e.g. a compiler or the binder) with a parameter, its DD statements and an optional DD name
 * substitution list, and after the run copies the DDs registered with {@link #copy(CopyToHFS)} to files.
 */
public class MVSExec extends AbstractExec {

    private String pgm;
    private String parm;
    private String ddnames;
    private boolean freePgmAllocatedDDs;
    private final List<CopyToHFS> copies = new ArrayList<>();

    public MVSExec() {}

    public void setPgm(String pgm) {
        this.pgm = pgm;
    }

    public void setParm(String parm) {
        this.parm = parm;
    }

    /**
     * Sets the DD name substitution list: comma separated DD names that replace, by position, the standard DD
     * names of the program (an empty position keeps the standard name).
     */
    public void setDdnames(String ddnames) {
        this.ddnames = ddnames;
    }

    /** Frees the DDs the program allocates itself when it ends. */
    public void setFreePgmAllocatedDDs(boolean freePgmAllocatedDDs) {
        this.freePgmAllocatedDDs = freePgmAllocatedDDs;
    }

    /** Registers a copy of a DD (named with {@link CopyToHFS#ddName(String)}) to a file after the run. */
    public MVSExec copy(CopyToHFS copy) {
        copies.add(copy);
        return this;
    }

    /**
     * Allocates the DDs, calls the program, copies the registered DDs to their files and frees the DDs.
     *
     * @return the program's return code; 0 in preview, where nothing is run
     */
    @Override
    public int execute() throws BuildException {
        reportDDs(pgm);
        if (isReportOnly("MVSExec " + pgm)) {
            return 0;
        }
        requireNonNull(pgm, "pgm");
        List<ZosHost.Allocation> owned = new ArrayList<>();
        try {
            Map<String, List<ZosHost.Allocation>> dds = allocate(owned);
            List<String> substitutions = new ArrayList<>();
            if (ddnames != null) {
                for (String ddname : ddnames.split(",", -1)) {
                    substitutions.add(ddname.trim().toUpperCase(Locale.ROOT));
                }
            }
            int rc = ZosHost.attach(pgm, parm, substitutions, dds);
            for (CopyToHFS copy : copies) {
                List<ZosHost.Allocation> dd = dds.get(copy.getDdName().toUpperCase(Locale.ROOT));
                if (dd == null) {
                    throw new BuildException(Messages.getMessage("MVSExec_COPY_DD_NOT_FOUND", copy.getDdName(), pgm));
                }
                copy.copyFrom(dd.get(0));
            }
            return rc;
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("MVSExec_FAILED", pgm, getFile(), e.getMessage()), e);
        } finally {
            free(owned);
        }
    }
}
