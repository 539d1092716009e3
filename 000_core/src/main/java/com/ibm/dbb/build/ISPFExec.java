package com.ibm.dbb.build;

/**
 * Runs an ISPF command with DD statements (see {@link AbstractCommandExec}).
 */
public class ISPFExec extends AbstractCommandExec {

    public ISPFExec() {}

    @Override
    boolean isISPF() {
        return true;
    }
}
