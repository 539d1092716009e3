package com.ibm.dbb.build;

import java.io.IOException;

import com.ibm.dbb.build.internal.Messages;

import standin.zos.ZosHost;

/**
 * Creates a partitioned data set with allocation options (e.g.
 * {@code cyl space(1,1) lrecl(80) dsorg(PO) recfm(F,B) dsntype(library)}) unless it exists.
 */
public class CreatePDS implements IExecute {

    private final String name;
    private final String options;

    public CreatePDS(String name, String options) {
        this.name = name;
        this.options = options;
    }

    /**
     * @return 0, also when the data set exists already; nothing is created in preview
     */
    @Override
    public int execute() throws BuildException {
        if (AbstractExec.isReportOnly("CreatePDS " + name)) {
            return 0;
        }
        AbstractExec.requireNonNull(name, "name");
        if (!ZosHost.exists(name)) {
            try {
                ZosHost.create(name, options, true);
            } catch (IOException e) {
                throw new BuildException(Messages.getMessage("CreatePDS_FAILED", name, e.getMessage()), e);
            }
        }
        return 0;
    }
}
