package com.ibm.dbb.metadata.cli;

import com.ibm.dbb.EnvVars;

import java.io.File;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command line start: {@code dbb build <lifecycle> [options] [build files]}, run in the application directory.
 * {@link #main(String[])} returns normally, so it can run inside a JVM that goes on; {@link Exit} ends the JVM with the rc.
 */
public class MetadataCLI {

    private static final Logger logger = LoggerFactory.getLogger(MetadataCLI.class);
    private static final String USAGE = "dbb build <lifecycle> [options] [build files]";
    private static final String PROCESSOR_CLASS = "com.ibm.dbb.task.framework.Orchestrator";

    public static void main(String[] args) {
        run(args);
    }

    /**
     * Runs a command and returns its rc: the rc of the last task that ran, 0 after help, 1 on an error.
     */
    public static int run(String[] args) {
        if (args.length < 2 || !"build".equals(args[0])) {
            System.err.println("Usage: " + USAGE);
            return 1;
        }
        if (EnvVars.getDBBBuild() == null) {
            System.err.println("DBB_BUILD is not set: it must name the directory of dbb-build.yaml.");
            return 1;
        }
        File sourceDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        YamlBuildProcessor processor = null;
        try {
            processor = (YamlBuildProcessor) Class.forName(PROCESSOR_CLASS).getDeclaredConstructor().newInstance();
            if (!processor.loadConfiguration(args[1], sourceDir, args)) {
                printHelp(processor);
                return 0;
            }
            return processor.execute();
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            printHelp(processor);
            return 1;
        } catch (Exception e) {
            logger.debug("The build failed.", e);
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            return 1;
        }
    }

    private static void printHelp(YamlBuildProcessor processor) {
        String usage = processor.getCliUsage();
        new HelpFormatter().printHelp(usage != null ? usage : USAGE, processor.getCliOptions());
    }

    /**
     * The launcher's start: runs the command, then exits with its rc.
     */
    public static class Exit {
        public static void main(String[] args) {
            System.exit(run(args));
        }
    }
}
