package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.metadata.MetadataStore;
import com.ibm.dbb.metadata.MetadataStoreFactory;
import com.ibm.dbb.task.configuration.BuildContext;
import com.ibm.dbb.task.configuration.TaskVariables;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.utils.GitUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * Create and initialize a MetadataStore instance. Sets the BuildGroup and
 * BuildResult instances to be used by the BuildContext.
 * 
 * configuration
 * <ul>
 * <li><b>MetadataStoreType</b> - (Optional) The type of metadata store to
 * create. Can be either <b>file</b> or <b>db2</b>. Defaults to <b>file</b>.</li>
 * <li><b>buildGroup</b> - (Optional) The name of the BuildGroup instance to
 * create or use. If not found, then the BuildGroup instance will be created
 * with the default name <b>&lt;APPLICATION&gt;-&lt;GIT BRANCH&gt;</b>. If a
 * Git repository is not found, the BuildGroup instance name will be built from
 * <b>&lt;APPLICATION&gt;</b>.</li>
 * <li><b>resultLabel</b> - (Optional) The name of the BuildResult instance to
 * create. If not found, the BuildResult instance will be created with the
 * default name <b>build-&lt;START DATE&gt;.</b></li>
 * <li><br/>
 * <li>MetadataStore type <b>file</b>:</li>
 * <li><b>fileLocation</b> - (Optional) The path to the directory to store the
 * metadata.</li>
 * <li><br/>
 * <li>MetadataStore type <b>db2</b>:</li>
 * <li><b>db2Url</b> - The JDBC URL of the DB2 database (i.e.
 * ibm.db2.j2ee.DB2SimpleDataSource(databaseName)).</li>
 * <li><b>db2Conf</b> - (Optional) A properties file containing the DB2 database
 * connection information.</li>
 * </ul>
 * 
 * command line
 * <ul>
 * <li><b>{@code TaskConstants.OPTION.DB2_ID}</b> - The database connection user id.
 * Required for MetadataStore type <b>db2</b>.</li>
 * <li><b>{@code TaskConstants.OPTION.DB2_PASSWORD}</b> - The database connection user
 * password. Required for MetadataStore type <b>db2</b> if no password file is
 * given.</li>
 * <li><b>{@code TaskConstants.OPTION.DB2_PASSWORD_FILE}</b> - Path to a file that stores
 * the database connection user password. Required for MetadataStore type
 * <b>db2</b> if no password is given.</li>
 * </ul>
 * 
 * variables
 * <ul>
 * <li><b>BUILD_GROUP</b> - The BuildGroup instance to be used by the
 * BuildContext.</li>
 * <li><b>BUILD_RESULT</b> - The BuildResult instance to be used by the
 * BuildContext.</li>
 * </ul>
 * 
 */
public class MetadataInit extends AbstractTask {

    /**
     * Configuration variable for the MetadataStore type.
     */
    public static final String TYPE = "MetadataStoreType";

    /**
     * Configuration variable for the BuildGroup name.
     */
    public static final String BUILD_GROUP = "buildGroup";

    /**
     * Configuration variable for the BuildResult name.
     */
    public static final String RESULT_LABEL = "resultLabel";

    /**
     * Configuration variable for the location of the metadata files.
     */
    public static final String LOCATION = "fileLocation";

    /**
     * Configuration variable for the main build branch name.
     */
    public static final String MAIN_BUILD_BRANCH = "mainBuildBranch";

    public static final String FILE = "file";

    public static final String DB2 = "db2";

    /**
     * Configuration variable for the DB2 configuration file.
     */
    public static final String DB2_CONFIG = "db2Conf";

    /**
     * Configuration variable for the DB2 database url.
     * <p>
     * E.g. jdbc:db2j:net://localhost:446/application
     */
    public static final String URL = "db2Url";


    public MetadataInit(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    /**
     * Opens the metadata store, then finds or creates the build group and creates a new build
     * result in it. WORKSPACE and LIFECYCLE are checked first, so a missing variable fails the
     * task before any store is opened.
     */
    @Override
    public Integer execute() throws BuildException {

        // Get the application build directory
        String workspace = context.getStringVariable("WORKSPACE");
        verifyRequiredVariable(workspace, "WORKSPACE");
        logger.debug("workspace: {}", workspace);

        // Get the lifecycle
        String lifecycle = context.getStringVariable("LIFECYCLE");
        verifyRequiredVariable(lifecycle, "LIFECYCLE");
        logger.debug("lifecycle: {}", lifecycle);

        // Final metadata store type
        String storeType = config.getStringVariable(MetadataInit.TYPE, MetadataInit.FILE);
        // Lower case the given metadata store type
        storeType = storeType.toLowerCase();
        logger.debug("storeType: {}", storeType);

        // Final metadata store
        MetadataStore metadataStore;

        // Matching uses the lower-cased value, so 'DB2' or 'File' select the same branch. Any
        // other value, including an empty string, reaches the default case and fails the build.
        switch (storeType) {
            case MetadataInit.FILE:

                // Final location
                String location = config.getStringVariable(LOCATION);
                logger.debug("location: {}", location);

                // location is passed on unchecked and is null when fileLocation is not configured.
                metadataStore = MetadataStoreFactory.createFileMetadataStore(location);

                break;
            case MetadataInit.DB2:

                CommandLine commandLine = getCommandLine();
                // Only the db2 branch needs the command line, so a file store builds without one.
                verifyRequiredVariable(commandLine, "COMMAND_LINE");

                // Get id, password, and password file from the given command line
                String id = commandLine.getOptionValue(TaskConstants.OPTION.DB2_ID);
                logger.debug("id: {}", id);

                // Final password
                String password = commandLine.getOptionValue(TaskConstants.OPTION.DB2_PASSWORD);

                // Final password file
                String passwordFilePath = commandLine.getOptionValue(TaskConstants.OPTION.DB2_PASSWORD_FILE);
                logger.debug("passwordFilePath: {}", passwordFilePath);

                // Get the DB2 configuration file location
                String db2Config = config.getStringVariable(MetadataInit.DB2_CONFIG);
                logger.debug("db2Config: {}", db2Config);

                // Create the password file and make sure it exists
                File passwordFile = null;
                // The password file is checked before the configuration is read, so a wrong path
                // fails even when a password option is also given. When both are given, the file
                // takes precedence, and the password option is required only when no file was
                // given.
                if (passwordFilePath != null) {
                    passwordFile = new File(passwordFilePath);
                    if (!passwordFile.exists()) {
                        throw new BuildException(ZBuilderMessages.getMessage(
                                "Task_METADATA_INITIALIZATION_DB2_PASSWORD_FILE_DNE",
                                passwordFile.getAbsolutePath()));
                    }
                }

                // Check if a DB2 configuration file was supplied
                if (db2Config == null) {
                    // Required DB2 configuration variable
                    String url;

                    // DB2 configuration file not specified, check for DB2 database url
                    url = config.getStringVariable(MetadataInit.URL);
                    // db2Url is required only when no db2Conf file is given. When both are set,
                    // the configuration file wins and the URL is never read.
                    verifyRequiredVariable(url, MetadataInit.URL);
                    logger.debug("url: {}", url);

                    // Create the MetadataStore instance with the supplied DB2 properties
                    if (passwordFile != null) {
                        //password file specfied
                        metadataStore = MetadataStoreFactory.createDb2MetadataStore(url, id, passwordFile);
                    } else {
                        //password specified
                        verifyRequiredOption(password, TaskConstants.OPTION.DB2_PASSWORD);
                        metadataStore = MetadataStoreFactory.createDb2MetadataStore(url, id, password);
                    }

                } else {
                    // DB2 configuration file specified, check if exists
                    File configFile = new File(db2Config);
                    if (!configFile.exists()) {
                        throw new BuildException(
                                ZBuilderMessages.getMessage("Task_METADATA_INITIALIZATION_DB2_CONFIG_DNE", configFile.getAbsolutePath()));
                    }

                    // Create new properties instance
                    Properties db2Properties = new Properties();
                    FileInputStream configFileStream = null;

                    // Load properties from configuration file
                    try {
                        configFileStream = new FileInputStream(configFile);
                        db2Properties.load(configFileStream);
                    } catch (FileNotFoundException error) {
                        // FileInputStream raises this for a path that exists but cannot be opened,
                        // such as a directory or an unreadable file, so the exists() check above
                        // does not rule it out.
                        throw new BuildException(ZBuilderMessages.getMessage(
                                "Task_METADATA_INITIALIZATION_DB2_CONFIG_NOT_FOUND", configFile.getAbsolutePath()));
                    } catch (IOException error) {
                        throw new BuildException(ZBuilderMessages.getMessage(
                                "Task_METADATA_INITIALIZATION_FAILED_TO_READ_DB2_CONFIG",
                                configFile.getAbsolutePath()));
                    } finally {
                        // Make sure to close the file to prevent resource leak
                        if (configFileStream != null) {
                            try {
                                // A failure on close is ignored because the properties have
                                // already been loaded by then, and a load failure has already
                                // become a BuildException.
                                configFileStream.close();
                            } catch (IOException error) {
                                // Ignore close error
                            }
                        }
                    }

                    // Create the MetadataStore instance with the DB2 properties
                    if (passwordFile != null) {
                        // Same precedence as the URL branch: a given password file wins over the
                        // password option.
                        metadataStore = MetadataStoreFactory.createDb2MetadataStore(id, passwordFile, db2Properties);
                    } else {
                        //password specified
                        verifyRequiredOption(password, TaskConstants.OPTION.DB2_PASSWORD);
                        metadataStore = MetadataStoreFactory.createDb2MetadataStore(id, password, db2Properties);
                    }
                }

                break;
            default:
                // Reached for any type other than file or db2 after lower-casing.
                throw new BuildException(ZBuilderMessages.getMessage("Task_METADATA_INITIALIZATION_INVALID_TYPE"));
        }

        logger.debug("** {} MetadataStore initialized", storeType);

        // Final build group label
        String groupLabel = config.getStringVariable(MetadataInit.BUILD_GROUP);

        // Current Git branch
        String currentBranch = getCurrentGitBranch(workspace);

        // The Git branch is looked up even when buildGroup is configured, so a failing lookup
        // stops the build in both cases. For the default label, APPLICATION 'app' on branch 'main'
        // gives 'app-main', and a null branch gives just 'app'.
        if (groupLabel == null) {

            // Application name
            String application = context.getStringVariable("APPLICATION");
            verifyRequiredVariable(application, "APPLICATION");
            logger.debug("application: {}", application);

            // Build group label is <APPLICATION>
            groupLabel = application;
            if (currentBranch != null)
                // Build label is <APPLICATION>-<BRANCH>
                groupLabel += "-" + currentBranch;
        }

        logger.debug("groupLabel: {}", groupLabel);

        // Find the existing build group or create a new one
        BuildGroup buildGroup = metadataStore.getBuildGroup(groupLabel);
        // Build groups persist in the store across builds. An existing group with this label is
        // reused, and only the first build creates it.
        if (buildGroup == null) {
            buildGroup = metadataStore.createBuildGroup(groupLabel);
        }

        
        logger.debug("buildGroup: {}", buildGroup);

        // Add default collections (sources and outputs)
        if (!buildGroup.collectionExists("sources")) {
            // Each collection is created only when absent, so a reused group keeps the collection
            // it already has. The same applies to outputs below.
            buildGroup.createCollection("sources");
        }
        if (!buildGroup.collectionExists("outputs")) {
            buildGroup.createCollection("outputs");
        }

        // See if the user has provided a build label to use, if not use the build start time
        String resultLabel = config.getStringVariable(MetadataInit.RESULT_LABEL);
        // START_TIME must already hold a Date in the context. TIME_FORMAT is normally published by
        // Start, and the fallback here is the same default pattern Start uses.
        if (resultLabel == null) {
            // Get the build start time
            Date startTime = (Date) context.getVariable("START_TIME");
            String timeFormat = context.getStringVariable("TIME_FORMAT");
            if (timeFormat == null)
                timeFormat = "yyyyMMdd.HHmmss.SSS";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
            // Build the default result label
            resultLabel = "build-" + simpleDateFormat.format(startTime);
        }

        logger.debug("resultLabel: {}", resultLabel);

        // Create a new build result
        BuildResult buildResult = buildGroup.createBuildResult(resultLabel);
        // The property key is the lower-cased name, 'lifecycle'.
        buildResult.setProperty("LIFECYCLE".toLowerCase(), lifecycle);
        buildResult.setState(1);
  
        logger.debug("buildResult: {}", buildResult);

        // Set the build group and results variables
        context.setVariable("BUILD_GROUP", buildGroup);
        context.setVariable("BUILD_RESULT", buildResult);

        return 0;
    }

    /**
     * Utility method to get the current Git branch for the specified repository.
     * <p>
     * Wraps the GitUtilities method getCurrentGitBranch() and will throw a
     * BuildException if the IOException or NullPointerException are thrown.
     * 
     * @param workspace
     * @return String Name of the branch in which the HEAD is currently pointing
     *         to.
     * @throws BuildException
     */
    protected String getCurrentGitBranch(String workspace) throws BuildException {
        // NullPointerException is caught alongside IOException, so a failure inside the Git
        // lookup, or a null workspace passed to new File, surfaces as a BuildException naming the
        // task and workspace. A null branch is returned as is, and execute then leaves it out of
        // the default group label.
        try {
            return GitUtilities.getCurrentGitBranch(new File(workspace));
        } catch (IOException | NullPointerException error) {
            throw new BuildException(ZBuilderMessages.getMessage(
                "Task_FAILED_FINDING_GIT_BRANCH", this.getClass().getSimpleName(), workspace, error.getMessage()));
        }
    }
}
