package com.ibm.dbb.metadata.cli;

import com.ibm.dbb.build.BuildException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Runs a build described by the YAML build configuration: loads the configuration for a lifecycle,
 * then executes it.
 */
public interface YamlBuildProcessor {

    /**
     * @return the command line options: the default ones until a configuration is loaded, then with the lifecycle's own
     */
    Options getCliOptions();

    /**
     * @return the usage text of the loaded lifecycle, or null
     */
    String getCliUsage();

    /**
     * Loads the build configuration for a lifecycle and parses the command line arguments.
     *
     * @param lifecycle the lifecycle to run
     * @param sourceDir the application directory
     * @param args the command line arguments
     * @return false when help was asked for, true otherwise
     */
    boolean loadConfiguration(String lifecycle, File sourceDir, String[] args) throws BuildException, IOException, ParseException;

    /**
     * Executes the loaded lifecycle.
     *
     * @return the return code of the last task that ran
     */
    int execute() throws Exception;
}
