package com.ibm.dbb.build;

/**
 * Runs a TSO command with DD statements (see {@link AbstractCommandExec}).
 */
public class TSOExec extends AbstractCommandExec {

    public TSOExec() {}

    @Override
    boolean isISPF() {
        return false;
    }
}
