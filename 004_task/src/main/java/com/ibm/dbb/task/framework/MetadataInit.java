/*
 * Opens the metadata store selected by the "type" variable, either a file store at fileLocation or
 * a Db2 store reached by URL or by a properties file with command-line credentials. It then finds
 * or creates the build group for the application and current Git branch, makes sure the group's
 * collections exist, and creates a build result labelled by resultLabel or by the build start
 * time. The group and result are stored in the context as BUILD_GROUP and BUILD_RESULT for the
 * tasks that follow. execute checks LIFECYCLE, APP_DIR and APPLICATION in the context with
 * verifyRequiredVariable, so earlier tasks must set them.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.metadata.BuildGroup;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.metadata.MetadataStore;
import com.ibm.dbb.metadata.MetadataStoreFactory;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskConstants;
import com.ibm.dbb.task.TaskVariables;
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
 * This task initializes the metadata store and associates a build result with the current build.
 */
public class MetadataInit extends AbstractTask {
	
	/**
	 * Names of the variables read from the task configuration; FILE and DB2 double as the accepted
	 * values of the TYPE variable.
	 */
	public static final String TYPE = "type";
	public static final String BUILD_GROUP = "buildGroup";
	public static final String RESULT_LABEL = "resultLabel";
	public static final String LOCATION = "fileLocation";
	public static final String MAIN_BUILD_BRANCH = "mainBuildBranch";
	public static final String FILE = "file";
	public static final String DB2 = "db2";
	public static final String DB2_CONFIG = "db2Conf";
	public static final String URL = "db2Url";
	
	/**
	 * Constructor.
	 * 
	 * @param context	 current build context
	 * @param config complete set of variable definitions in effect for this task
	 */
	public MetadataInit(BuildContext context, TaskVariables config) {
		super(context, config);
	}
	
	/*
	 * @see com.ibm.dbb.task.AbstractTask#execute()
	 */
	@Override
	public Integer execute() throws BuildException {
		// obtain required variables from the build context
		String lifecycle = context.getStringVariable("LIFECYCLE");
		verifyRequiredVariable(lifecycle, "LIFECYCLE");
		logger.trace("lifecycle: {}", lifecycle);

		// With no type set the file store is used, and lower-casing lets values such as "DB2" or
		// "File" match the switch cases.
		String storeType = config.getStringVariable(TYPE, FILE);
		storeType = storeType.toLowerCase();
		logger.debug("type: {}", storeType);

		logger.debug("type: {}", storeType);

		MetadataStore metadataStore;
		// determine which MetadataStore type has been requested
		switch (storeType) {
			case FILE :
				String location = config.getStringVariable(LOCATION);
				logger.debug("location: {}", location);
				metadataStore = MetadataStoreFactory.createFileMetadataStore(location);
				break;
			case DB2 :
				CommandLine commandLine = getCommandLine();
				verifyRequiredVariable(commandLine, "COMMAND_LINE");
				logger.trace("COMMAND_LINE: {}", commandLine);
				String id = commandLine.getOptionValue(TaskConstants.OPTION.DB2_ID);
				logger.trace("id: {}", id);
				String password = commandLine.getOptionValue(TaskConstants.OPTION.DB2_PASSWORD);
				String passwordFilePath = commandLine.getOptionValue(TaskConstants.OPTION.DB2_PASSWORD_FILE);
				logger.trace("passwordFilePath: {}", passwordFilePath);
				String db2Config = config.getStringVariable(DB2_CONFIG);
				logger.debug("db2Conf: {}", db2Config);
				// set password for metadata store
				File passwordFile = null;
				// A password file named on the command line must exist, and when it is given it is
				// used instead of the plain password option in both Db2 branches below.
				if (passwordFilePath != null) {
					passwordFile = new File(passwordFilePath);
					if (!passwordFile.exists()) {
						throw new BuildException(
								ZBuilderMessages.getMessage("Task_METADATA_INIT_DB2_PASSWORD_FILE_DNE", passwordFile
										.getAbsolutePath()));
					}
				}
				// Without db2Conf the store is opened from db2Url; with it, the connection
				// properties are loaded from that file instead.
				if (db2Config == null) {
					// create Db2 MetadataStore using URL
					String url = config.getStringVariable(URL);
					verifyRequiredVariable(url, URL);
					logger.debug("url: {}", url);
					if (passwordFile != null) {
						metadataStore = MetadataStoreFactory.createDb2MetadataStore(url, id, passwordFile);
					}
					else {
						// The plain password is required only here, when no password file was
						// supplied.
						verifyRequiredOption(password, TaskConstants.OPTION.DB2_PASSWORD);
						metadataStore = MetadataStoreFactory.createDb2MetadataStore(url, id, password);
					}
				}
				else {
					// create Db2 MetadataStore using a configuration file
					File configFile = new File(db2Config);
					if (!configFile.exists()) {
						throw new BuildException(ZBuilderMessages.getMessage("Task_METADATA_INIT_DB2_CONFIG_DNE", configFile
								.getAbsolutePath()));
					}
					// load properties from file
					Properties db2Properties = new Properties();
					// The stream is closed in the finally block whether or not loading succeeded;
					// an exception thrown by close is ignored, so only load failures surface as
					// BuildException.
					FileInputStream configFileStream = null;
					try {
						configFileStream = new FileInputStream(configFile);
						db2Properties.load(configFileStream);
					}
					catch (FileNotFoundException error) {
						throw new BuildException(ZBuilderMessages.getMessage("Task_METADATA_INIT_DB2_CONFIG_NOT_FOUND",
								configFile.getAbsolutePath()));
					}
					catch (IOException error) {
						throw new BuildException(ZBuilderMessages.getMessage("Task_METADATA_INIT_FAILED_TO_READ_DB2_CONFIG",
								configFile.getAbsolutePath()));
					}
					finally {
						if (configFileStream != null) {
							try {
								configFileStream.close();
							}
							catch (IOException e) {
							}
						}
					}
					if (passwordFile != null) {
						metadataStore = MetadataStoreFactory.createDb2MetadataStore(id, passwordFile, db2Properties);
					}
					else {
						verifyRequiredOption(password, TaskConstants.OPTION.DB2_PASSWORD);
						metadataStore = MetadataStoreFactory.createDb2MetadataStore(id, password, db2Properties);
					}
				}
				break;
			// Any other type value, after lower-casing, stops the task.
			default :
				throw new BuildException(ZBuilderMessages.getMessage("Task_METADATA_INIT_INVALID_TYPE"));
		}
		logger.debug("** {} MetadataStore initialized", storeType);

		// obtain a build group
		String definedGroupLabel = config.getStringVariable(BUILD_GROUP);
		String appDir = context.getStringVariable("APP_DIR");
		verifyRequiredVariable(appDir, "APP_DIR");
		
		// mainBuildBranch defaults to "main"; the current branch may come back null, which the
		// label logic below allows for.
		String mainBranch = config.getStringVariable(MAIN_BUILD_BRANCH, "main");
		String currentBranch = getCurrentGitBranch(appDir, mainBranch);
		
		String application = context.getStringVariable("APPLICATION");
		verifyRequiredVariable(application, "APPLICATION");
		logger.trace("application: {}", application);
		String groupLabel;
		// Example with application "app": on branch "feat" with no buildGroup the label is
		// "app-feat"; with buildGroup "grp" it is "grp-feat" on "feat" and plain "grp" on "main".
		// On "main" without buildGroup it is "app-main".
		if (definedGroupLabel == null) {
			groupLabel = application; 
			if (currentBranch != null) {
				groupLabel = groupLabel + "-" + currentBranch;
			}
		} else {
			groupLabel = definedGroupLabel;
		} 
		
		// A null current branch also counts as a topic branch, because equals against null is
		// false, but the null checks keep any suffix from being added.
		boolean isTopicBranch = !mainBranch.equals(currentBranch);
		// Add branch suffix if not the main branch
		if (isTopicBranch && definedGroupLabel != null && currentBranch != null) {
			groupLabel = groupLabel + "-" + currentBranch;
		}
		
		logger.debug("groupLabel: {}", groupLabel);
		BuildGroup buildGroup = metadataStore.getBuildGroup(groupLabel);
		// Create buildGroup if there is no main buildGroup. 
		// To create a topic branch buildGroup from the main branch
		if (buildGroup == null && isTopicBranch ) {
			String mainBranchBuildGroup = definedGroupLabel == null ?  application + "-" + mainBranch : definedGroupLabel;
			// Create a topic branch assuming we have a main branch that was already run
			if (metadataStore.buildGroupExists(mainBranchBuildGroup)) {	
				buildGroup = metadataStore.createTopicBuildGroup(mainBranchBuildGroup, groupLabel);
			}
		}
		// Reached on the main branch or when no main-branch group exists, so an empty group is
		// created.
		if (buildGroup == null) {
			buildGroup = metadataStore.createBuildGroup(groupLabel);
		}
		logger.trace("buildGroup: {}", buildGroup.getName());

		// create required collections of the build group
		if (context.getBooleanVariable("IS_PREVIEW_MODE", false)) {
			if (!buildGroup.collectionExists("preview")) {
				if (buildGroup.collectionExists("sources")) {
					buildGroup.copyCollection("sources", "preview");
				}
				else {
					buildGroup.createCollection("preview");
				}
			}
		}
		else {
			if (!buildGroup.collectionExists("sources")) {
				buildGroup.createCollection("sources");
			}

			if (!buildGroup.collectionExists("outputs")) {
				buildGroup.createCollection("outputs");
			}
		}

		// tag build result based on the build start time.
		String resultLabel = config.getStringVariable(RESULT_LABEL);
		// With no resultLabel, the label is "build-" plus START_TIME formatted with TIME_FORMAT or
		// the default pattern, year-month-day.hour-minute-second.millis; START_TIME must hold a
		// Date for the cast to work.
		if (resultLabel == null) {
			Date startTime = (Date) context.getVariable("START_TIME");
			logger.trace("START_TIME: {}", startTime);
			String timeFormat = context.getStringVariable("TIME_FORMAT");
			if (timeFormat == null) {
				timeFormat = "yyyyMMdd.HHmmss.SSS";
			}
			logger.trace("TIME_FORMAT: {}", timeFormat);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
			resultLabel = "build-" + simpleDateFormat.format(startTime);
		}
		logger.debug("resultLabel: {}", resultLabel);
		BuildResult buildResult = buildGroup.createBuildResult(resultLabel);

		// create required properties for the build result
		buildResult.setProperty("LIFECYCLE".toLowerCase(), lifecycle);
		
		// set the initial state of the build result
		buildResult.setState(1);
		
		// The "preview" property marks results produced in preview mode.
		if (context.getBooleanVariable("IS_PREVIEW_MODE", false)) {
			buildResult.setProperty("preview", "true");
		}
		logger.trace("buildResult: {}", buildResult);

		// set variables in the context
		context.setVariable("BUILD_GROUP", buildGroup);
		logger.trace("BUILD_GROUP: {}", buildGroup);
		context.setVariable("BUILD_RESULT", buildResult);
		logger.trace("BUILD_RESULT: {}", buildResult);

		// Success always returns 0; every failure path above throws BuildException.
		return 0;
	}
	
	/**
	 * Asks GitUtilities for the branch of the application directory and turns an IOException into
	 * a BuildException that names this class, the directory and the cause.
	 */
	protected String getCurrentGitBranch(String directory, String mainBranch) throws BuildException {
		try {
			return GitUtilities.getCurrentGitBranch(new File(directory), mainBranch);
		} catch (IOException error) {
			throw new BuildException(ZBuilderMessages.getMessage("Task_FAILED_FINDING_GIT_BRANCH", this.getClass().getSimpleName(), directory, error.getMessage()));
		}
	}
}
