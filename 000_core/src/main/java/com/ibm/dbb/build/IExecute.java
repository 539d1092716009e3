package com.ibm.dbb.build;

/**
 * A build command that can be run: an MVS program, a TSO or ISPF command, a job, a Unix command or a copy.
 */
public interface IExecute {

    /**
     * Runs the command.
     *
     * @return the return code of the command
     * @throws BuildException when the command cannot be run
     */
    int execute() throws BuildException;
}
