package com.ibm.dbb.task;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/** Provides ZBuilder related constants */
public class TaskConstants {

    //Global constants names
    public static final String APP_DIR = "APP_DIR";
    /**
     * These strings are lookup keys shared between tasks through the BuildContext and
     * configuration. Changing a value breaks every reader still using the old text.
     */
    public static final String APP_DIR_NAME = "APP_DIR_NAME";
    public static final String APPLICATION = "APPLICATION";
    public static final String WORKSPACE = "WORKSPACE";
    /**
     * AbstractTask.getCommandLine reads the BuildContext through this key.
     */
    public static final String COMMAND_LINE = "COMMAND_LINE";
    public static final String LIFECYCLE = "LIFECYCLE";
    public static final String ARGS = "ARGS"; //Used to override default args for a task
    public static final String STATUS = "STATUS";
    public static final String LANGUAGE_IS_CONFIGURED= "LANGUAGE_IS_CONFIGURED";
    public static final String EXCEPTION_TASK_LIST= "EXCEPTION_TASK_LIST";
    
    //ZBuilder engine variable constants
    public static final String DBB_HOME = "DBB_HOME";
    public static final String DBB_CONF = "DBB_CONF";
    public static final String DBB_BUILD = "DBB_BUILD";
    public static final String IS_PREVIEW_MODE = "IS_PREVIEW_MODE";
    public static final String TIME_FORMAT = "TIME_FORMAT";
    public static final String START_TIME = "START_TIME";
    public static final String HLQ = "HLQ";
    public static final String LOGS = "LOGS"; //Used to store the location of the logs
    public static final String SOURCE_LIST = "SOURCE_LIST"; //Used to store the sources sent to the engine from the CLI
    public static final String BUILD_LIST = "BUILD_LIST"; //Used to store the updated sources sent to the engine from the CLI
    public static final String SOURCE_DIRS = "SOURCE_DIRS"; //Used to store source directories for the build
    public static final String COPIED_FILE_CACHE = "COPIED_FILE_CACHE"; //Used to store the file names and paths that have been copied to the workspace
    public static final String LOG_ENCODING = "LOG_ENCODING"; //Used to store the selected log encoding
    /**
     * AbstractTask.getBuildGroup and getBuildResult read the BuildContext through these two keys.
     */
    public static final String BUILD_GROUP = "BUILD_GROUP"; // Used to store the buildGroup in the BuildContext
    public static final String BUILD_RESULT = "BUILD_RESULT"; // Used to store the buildResult in the BuildContext

    //Variable values for logical file attributes
    public static final String SOURCES = "sources";
    /**
     * Unlike most keys here, this value and SOURCES are lower case. Lookups compare the exact
     * text.
     */
    public static final String OUTPUTS = "outputs";
    public static final String LOGICAL_FILE = "LOGICAL_FILE";
    public static final String FILE = "FILE";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String FILE_DIR = "FILE_DIR";
    public static final String FILE_EXT = "FILE_EXT";
    
    //Variable values for dependency and impact specific attributes
    public static final String LANGUAGE = "LANGUAGE";
    public static final String MEMBER = "MEMBER";
    public static final String STEP = "STEP";
    public static final String RC = "RC";
    public static final String IS_CICS = "IS_CICS";
    public static final String IS_DLI = "IS_DLI";
    public static final String IS_MQ = "IS_MQ";
    public static final String IS_SQL = "IS_SQL";
    
    //Git repository for user and baseline builds
    public static final String SYSNAME = "sysname";
    public static final String USER_BUILD = "userbuild";
    
    //Variable values changed by user in workspace
    public static final String CHANGED_FILES = "CHANGED_FILES";
    public static final String DELETED_FILES = "DELETED_FILES";
    public static final String RENAMED_FILES = "RENAMED_FILES";

    //Git hash code and url reference
    public static final String HASH_PREFIX = ":githash:";
    public static final String URL_PREFIX = ":giturl:";
    
	//Link edit linkage editor task constants
	public static final String LINK_EDIT_EXCLUDE_FILTER = "LINK_EDIT_EXCLUDE_FILTER";

    /**
     * Camel case, unlike the neighbouring keys. The exact text is what gets matched.
     */
    public static final String CONTINUE_ON_SCAN_FAILURE = "continueOnScanFailure";

    /**
     * Every Option here has a null short name, so each one is only reachable by its long form. The
     * third argument states whether the option takes a value: preview, help and debug are plain
     * flags.
     */
    public final static class OPTION {

        public final static Option HLQ               = new Option(null, "hlq",            true, "The dataset high level qualifier for the user executing the build.");
        public final static Option DB2_ID            = new Option(null, "dbid",           true, "The Db2 Metadata store user id.");
        public final static Option DB2_PASSWORD      = new Option(null, "dbpw",           true, "The Db2 Metadata store encrypted password.");
        public final static Option DB2_PASSWORD_FILE = new Option(null, "dbpf",           true, "The Db2 Metadata store password file.");
        public final static Option CONFIG            = new Option(null, "config",         true, "File path to an application configuration YAML file.");
        public final static Option PREVIEW           = new Option(null, "preview",       false, "Run the DBB build in preview mode which generates reports but does not build anything.");
        public final static Option LOG_ENCODING      = new Option(null, "log-encoding",   true, "The output encoding for log files generated by the zBuilder.");
        public final static Option HELP              = new Option(null, "help",          false, "Print the CLI help.");

        /**
         * This nested class shares its name with the USER_BUILD string constant. It is only
         * reached as OPTION.USER_BUILD, so the two do not clash.
         */
        public final static class USER_BUILD {
            
            /**
             * getDefaultOptions never adds the USER_BUILD or IMPACT_ANALYSIS options. A caller
             * that needs them must add them to the returned Options itself.
             */
            public final static Option DEPENDENCY_FILE = new Option(null, "dependencyFile", true, "JSON dependency file provided by an IDE used to skip the execution of the DBB scanner.");
            public final static Option ERROR_PREFIX    = new Option(null, "errPrefix",      true, "Error prefix for writing error feedback to the Remote Error List view.");
            public final static Option DEBUG           = new Option(null, "debug",         false, "Enables the debug options on load modules.");
        }

        public final static class IMPACT_ANALYSIS {
            
            public final static Option BASELINE_REF    = new Option(null, "baselineRef",    true, "Overrides the baseline reference to measure changes from.");
        }
    }

    public static Options getDefaultOptions() {
        // A new Options is built on every call. A caller can add options to its copy without
        // affecting others, while the Option instances themselves stay shared static objects.
        Options result = new Options();
        
        result.addOption(OPTION.HLQ);
        result.addOption(OPTION.DB2_ID);
        result.addOption(OPTION.DB2_PASSWORD);
        result.addOption(OPTION.DB2_PASSWORD_FILE);
        result.addOption(OPTION.CONFIG);
        result.addOption(OPTION.PREVIEW);
        result.addOption(OPTION.LOG_ENCODING);
        result.addOption(OPTION.HELP);
        
        return result;
    }
}
