package com.ibm.dbb.task.framework;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.BuildProperties;
import com.ibm.dbb.groovy.AbstractLoader;
import com.ibm.dbb.groovy.ScriptLoader;
import com.ibm.dbb.groovy.TaskScript;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.metadata.cli.YamlBuildProcessor;
import com.ibm.dbb.task.AbstractTask;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskConstants;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.AbstractTaskConfiguration;
import com.ibm.dbb.task.configuration.ApplicationConfiguration;
import com.ibm.dbb.task.configuration.BuildConfiguration;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.configuration.LifecycleStep;
import com.ibm.dbb.task.configuration.StageConfiguration;
import com.ibm.dbb.task.configuration.TaskConfiguration;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.model.LanguageModel;
import com.ibm.dbb.task.variables.AbstractVariables;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.lang.model.SourceVersion;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Orchestrator} handles the flow in which a build is performed.<br>
 * The orchestration of build tasks determines the actions used by the configuration to build an application.<br>
 * The class loads the build configuration, brings up the provided lifecycle, configures {@link TaskVariables},
 * and initializes and executes {@link LanguageTask}s specified within the build instructions.
 */

public class Orchestrator implements YamlBuildProcessor {
	private static final Logger logger = LoggerFactory.getLogger(Orchestrator.class);
	public static final String
		/**
		 * When true, requires the setup of an application configuration.<br><br>
		 * 
		 * Defaults to true when the variable is not set.
		 * <br><br>e.g.
		 * <br><br>
		 * <code>config.writeVariable(Orchestrator.REQUIRE_APPLICATION_CONFIGURATION, true);</code>
		 */
		REQUIRE_APPLICATION_CONFIGURATION = "requireApplicationConfiguration";
	/**
	 * The last executed task.
	 */
	private static String lastTask = null;
	/**
	 * The task executor.
	 * 
	 * @see Executor
	 */
	private Executor executor;
	/**
	 * The build configuration that stores information about the executing build. 
	 * Information includes details found in dbb-build.yaml, application.yaml, and others provided within the build instructions.
	 */
	private BuildConfiguration buildConfiguration;
	/**
	 * The build context that stores task outputs, command line arguments and general global variables.<br><br>
	 * The Orchestrator sets the following values in the {@link BuildContext}:
	 * <ul>
	 * <li> APP_DIR (string): the application directory (location of application.yaml and stages)
	 * <li> APPLICATION (string): the name of the application
	 * <li> APP_DIR_NAME (string): the name of the application directory
	 * <li> WORKSPACE(string): the parent directory of the application directory
	 * <li> LIFECYCLE(string): The name of the lifecycle being used by the dbb-build.yaml
	 * <li> START_TIME(date): the date & time that the build context was initially created by the Orchestrator
	 * <li> LANGUAGE_IS_CONFIGURED (Boolean): an indicator showing that a language block has been found and is configured for use within the configuration.
	 * <li> STATUS (int): the build status, initially 0 (or 4 in preview mode) and set to 1 when a task throws an exception.
	 * <li> IS_PREVIEW_MODE (Boolean): whether the build runs in preview mode.
	 * <li> EXCEPTION_TASK_LIST (String[]): the list of tasks designated to be executed during exception handling
	 * <li> COMMAND_LINE (org.apache.commons.cli.CommandLine): the command line object for parsing all supplied build script arguments.
	 * <li> ARGS (String[]): the supplied command line arguments.
	 * <li> DBB_HOME (string): Holds the path to the Dependency Based Build (DBB) toolkit directory.
	 * <li> DBB_CONF (string): Holds the path to the Dependency Based Build (DBB) .dbb directory.
	 * <li> DBB_BUILD (string): Holds the path to the build instructions directory.
	 * <li> LOGS (String): the location of the directory where logs are to be saved to.
	 * <li> HLQ (String): High-level qualifier used for all z/OS data sets created or deleted by the build.
	 * </ul>
	 */
	private BuildContext buildContext;
	/**
	 *  Options are used for parsing the command line arguments. Defaults to specified planned options if none are added.
	 *  
	 *  @see TaskConstants
	 */
	private Options cliOptions;
	/**
	 * Retrieves the cli options as specified by the planned options in TaskConstants.OPTION or the specified value of the var {@link Orchestrator#cliOptions}. 
	 * <br><br>
	 * @return
	 *     org.apache.commons.cli.Options - The set cli options.
	 */
	public Options getCliOptions() {
		// Before loadConfiguration runs, the default options are returned.
		if (cliOptions == null) {
			return TaskConstants.getDefaultOptions();
		}
		return cliOptions;
	}
	/**
	 * Retrieves the CLI Usage from the lifecycle configuration.
	 * <br><br>
	 * @return
	 *     String - The set cli usage at the lifecycle configuration level.
	 *      
	 */
	public String getCliUsage() {
		// Returns null until a lifecycle has been set.
		if (buildConfiguration != null && buildConfiguration.getLifecycle()!= null) {
			return buildConfiguration.getLifecycleConfiguration().getCliUsage();
		}
		return null;
	}
	/**
	 * Loads the build configuration properties to build the application.
	 * <br><br>
	 * @param lifecycle
	 *     java.lang.String - The lifecycle ID to run
	 * @param sourceDir
	 * 	   java.io.File - The application source directory
	 * @param args
	 *     java.lang.String[] - The CLI arguments passed to the Orchestrator
	 * @return
	 *     boolean - True if loaded successfully, false if help was prompted
	 * @throws BuildException
	 *     if an exception occurs
	 * @throws ClassSourceException 
	 * @throws IOException 
	 * @throws ParseException 
	 * 
	 * 
	 */
	public boolean loadConfiguration(String lifecycle, File sourceDir, String[] args) throws BuildException, ClassSourceException, IOException, ParseException {
		// The executor is kept across loads, so executors it has already loaded stay cached.
		if (executor == null) {
			executor = new Executor();
		}
		buildContext = new BuildContext();
		buildContext.setVariable("START_TIME", new Date());

		// Load the build and application configurations
		File buildConfigFile = new File(EnvVars.getDBBBuild(), "dbb-build.yaml");
		// Progress goes to standard output, but only when INFO logging is enabled.
		if (logger.isInfoEnabled()) {
			System.out.println(String.format("Loading build configuration at '%s'.", buildConfigFile));
		}
		buildConfiguration = new BuildConfiguration();
		buildConfiguration.load(buildConfigFile, sourceDir);
		
		/*
		 * Create new CLI Options for the Orchestrator using
		 * TaskConstants default options.
		 */
		cliOptions = TaskConstants.getDefaultOptions();
		// Lifecycle-specific options are added only for a known lifecycle. For an unknown one,
		// only the default options are parsed.
		if (buildConfiguration.getLifecycleConfigurations().containsKey(lifecycle)) {
			buildConfiguration.setLifecycle(lifecycle);
			buildConfiguration.getLifecycleConfiguration().getOptions().forEach((option) -> {
				cliOptions.addOption(option);
			});
		}
		logger.trace("LifecycleConfigurations: {}", buildConfiguration.getLifecycleConfigurations());
		// Parse the supplied CLI args & options
		CommandLine cli = new DefaultParser().parse(cliOptions, args, false);

		// Help returns before any application configuration is merged. Only START_TIME has been
		// set in the context at this point.
		if (cli.hasOption(TaskConstants.OPTION.HELP)) {
			return false;
		}

		// Load the applicable lifecycle configuration
		buildConfiguration.setLifecycle(lifecycle);
		
		// Load different application configurations into the pipeline build
		if (cli.hasOption(TaskConstants.OPTION.CONFIG)) {
			// --config overrides are rejected when dbb-build.yaml already includes an application
			// configuration.
			if (buildConfiguration.isAppConfigIncluded()) {
				throw new ConfigurationException("The cli '" + TaskConstants.OPTION.CONFIG.getLongOpt() + "' option cannot be used when an application configuration has been included by the build configuration.");
			}
			// Files are merged in the order given on the command line.
			for (String filePath : cli.getOptionValues(TaskConstants.OPTION.CONFIG)) {
				logger.debug("Parsing YAML filePath: {}", filePath);
				
				File yamlFile = new File(filePath);
				// A relative path is resolved against the DBB build directory, not the working
				// directory. For example, "app.yaml" becomes <DBB_BUILD>/app.yaml.
				if (!yamlFile.isAbsolute()) {
					yamlFile = new File(EnvVars.getDBBBuild(), yamlFile.getPath());
				}
				if (logger.isInfoEnabled()) {
					System.out.println(String.format("Loading application configuration overrides at '%s'.", yamlFile));
				}
				
				// A missing override file only produces a warning. The build goes on without it.
				if (yamlFile.isFile()) {
					ApplicationConfiguration applicationConfiguration =  new ApplicationConfiguration();
					applicationConfiguration.load(yamlFile);
					buildConfiguration.mergeApplicationConfiguration(applicationConfiguration);
				} else {
					logger.warn(ZBuilderMessages.getMessage("Configuration_BAD_PATTERN", "application", yamlFile));
				}
			}
		} 
		if (logger.isInfoEnabled()) {
			System.out.println();
		}
		
		// Add any basic variables needed to all build contexts
		buildContext.setVariable("APP_DIR", sourceDir.getPath());				
		buildContext.setVariable("APP_DIR_NAME", sourceDir.getName());
		ApplicationConfiguration applicationConfiguration = buildConfiguration.getApplicationConfiguration();
		// Without an application name, the directory name is used. For example, /u/ws/myapp gives
		// APPLICATION "myapp".
		if (applicationConfiguration != null && applicationConfiguration.getName() != null) {
			buildContext.setVariable("APPLICATION", applicationConfiguration.getName());
		} else {
			buildContext.setVariable("APPLICATION", sourceDir.getName());
		}
		// This is null when sourceDir has no parent directory.
		buildContext.setVariable("WORKSPACE", sourceDir.getParent());
		buildContext.setVariable("LIFECYCLE", lifecycle);
		buildContext.setVariable("COMMAND_LINE", cli);
		buildContext.setVariable("ARGS", args);

		// Set the preview mode setting in the BuildContext
		int resultStartState = 0;
		boolean isPreviewMode = false;
		if (cli.hasOption(TaskConstants.OPTION.PREVIEW)) {
			// In preview mode STATUS starts at 4 instead of 0.
			resultStartState = 4;
			isPreviewMode = true;
		}
		buildContext.setVariable("IS_PREVIEW_MODE", isPreviewMode);
		buildContext.setVariable("STATUS", resultStartState);
		
		// Set exception handling variable as an empty list
		buildContext.setVariable("EXCEPTION_TASK_LIST", new ArrayList<>());

		// Set the DBB directory variables
		buildContext.setVariable("DBB_HOME", EnvVars.getDBBHome());
		buildContext.setVariable("DBB_CONF", EnvVars.getDBBConf());
		buildContext.setVariable("DBB_BUILD", EnvVars.getDBBBuild());
		
		// Set default setting of LOGS directory
		File defaultLogDir = new File(sourceDir, "logs/");		
		buildContext.setVariable("LOGS", defaultLogDir.getPath());
		
		// Set the HLQ setting in the BuildContext
		String hlq = EnvVars.getUserName();
		if (cli.hasOption(TaskConstants.OPTION.HLQ)) {
			hlq = cli.getOptionValue(TaskConstants.OPTION.HLQ);
		}
		if (hlq != null) {
			hlq = hlq.toUpperCase();
		}
		buildContext.setVariable("HLQ", hlq);

		// Validate class paths for tasks with class sources & Gather source files for groovy script tasks
		BuildConfiguration.LifecycleIterator it = buildConfiguration.iterator(buildContext);
		while (it.hasNext()) {
			LifecycleStep lifecycleStep = it.next();
			if (lifecycleStep.isStageEmpty()) {
				continue;
			}
			while (lifecycleStep.hasNext()) {
				TaskVariables variables = lifecycleStep.next();
				// Validate the restricted fields of the task variables
				variables.validateRestrictedFields();
				// Validate the source of tasks
				if (lifecycleStep.getTask().getType().equals("task")) {
					TaskConfiguration task = (TaskConfiguration)lifecycleStep.getTask();
					logger.debug("Validating Task Source: {}", task.getName());
					executor.validateTaskSource(task, variables, task.getName());
				}
				// If task type is a language, then add the "LANGUAGE_IS_CONFIGURED" variable
				if (lifecycleStep.getTask().getType().equals("language")) {
					// This is only ever set to true. When no language block exists, the variable
					// stays unset rather than false.
					buildContext.setVariable("LANGUAGE_IS_CONFIGURED", true);
				}
			}
		}

		return true;
	}
	/**
	 * Executes the build process. <br>
	 * When a task throws an exception, only the tasks in the exception task list are executed afterwards.
	 * 
	 * <br><br>
	 * @return
	 *     int - The return code of the last executed task
	 * @throws Exception
	 *     if an exception is encountered
	 */
	public int execute() throws Exception {
		// lastTask is static and shared by every Orchestrator. It is reset at the start of each
		// execute.
		lastTask = null;
		
		// loadConfiguration must succeed before execute is called.
		if (buildConfiguration == null || buildContext == null) {
			throw new ConfigurationException("No build configuration has been loaded.");
		}
		TaskVariables lifecycleVariables = buildConfiguration.getLifecycleVariables(buildContext);
		
		// Abort build if no application configuration has been brought in & requireApplicationConfiguration is true.
		// When not set, requireApplicationConfiguration defaults to true.
		if (buildConfiguration.getApplicationConfiguration() == null
			&& lifecycleVariables.getBooleanVariable(REQUIRE_APPLICATION_CONFIGURATION, true)) {
			String defaultOrSet = "set"; 
			if (lifecycleVariables.getVariable(REQUIRE_APPLICATION_CONFIGURATION) == null) {
				defaultOrSet = "defaulted";
			}
			throw new ConfigurationException(ZBuilderMessages.getMessage("Orchestrator_NO_APPLICATION_CONFIG", REQUIRE_APPLICATION_CONFIGURATION, defaultOrSet));
		}
		
		// Set build properties
		BuildProperties.setProperty("dbb.file.tagging", "true");
		BuildProperties.setProperty("dbb.command.reportOnly", buildContext.getBooleanVariable("IS_PREVIEW_MODE").toString());
		
		System.out.println(String.format("Lifecycle: %s", buildConfiguration.getLifecycle()));
		if (buildConfiguration.getLifecycleConfiguration().getComment() != null) {
			System.out.println(lifecycleVariables.replaceReferences(buildConfiguration.getLifecycleConfiguration().getComment()));
		}

		if (buildContext.getBooleanVariable("IS_PREVIEW_MODE") == true) {
			System.out.println("Mode: Preview");
		}

		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("context", buildContext);

		boolean exceptionOccurred = false;
		int lastRc = 0;
		
		BuildConfiguration.LifecycleIterator it = buildConfiguration.iterator(buildContext);
		while (it.hasNext()) {
			LifecycleStep lifecycleStep = it.next();
			// Evaluate the stage conditional check (only displays stage name & comment when the stage condition is met)
			if (lifecycleStep.isStage()) {
				StageConfiguration stage = lifecycleStep.getStage();
				if (evaluateCondition(stage, lifecycleVariables) == false) {
					logger.debug(ZBuilderMessages.getMessage("Orchestrator_SKIPPED_STAGE", stage.getName()));
					continue;
				}
				
				System.out.println(String.format("Stage: %s", stage.getName()));
				logger.debug("Stage source: '{}'", stage.getFileSource());
				if (stage.getComment() != null) {
					System.out.println(String.format("> %s", lifecycleVariables.replaceReferences(stage.getComment())));
				}
			}
			// The empty-stage check comes after the condition, so a skipped stage prints nothing.
			if (lifecycleStep.isStageEmpty()) {
				System.out.println("> The stage has no tasks associated with it. Skipping...");
				continue;
			}
			while (lifecycleStep.hasNext()) {
				TaskVariables variables = lifecycleStep.next();
				AbstractTaskConfiguration task = lifecycleStep.getTask();
				
				// After an exception, skip every task that is not in the exception task list
				if (exceptionOccurred && !buildContext.getListStringVariable("EXCEPTION_TASK_LIST").contains(task.getName())) {
					logger.debug(ZBuilderMessages.getMessage("Orchestrator_EXCEPTION_SKIPPED_TASK", task.getName()));
					continue;
				}
				// Determine if the task is to be skipped via the task condition
				if (evaluateCondition(task, variables) == false) {				
					logger.debug(ZBuilderMessages.getMessage("Orchestrator_SKIPPED_TASK", task.getName()));
					continue;
				}
				// Print the task name and comment
				printNameAndComment(task, variables);

				input.put("config", variables);
				// Execute it
				Object returnValue;
				try {
					returnValue = executor.executeTask(task, input);
				} catch (Exception error) {
					// End the build instead of allowing exception handling if the exception is triggered by an exception handler task
					if (exceptionOccurred) {
						throw error;
					}
					// Set the status to one
					buildContext.setVariable("STATUS", 1);
					// Add the exception information to the BuildResult
					if (error.getMessage() != null) {
						BuildResult buildResult = buildContext.getBuildResult("BUILD_RESULT");
						if (buildResult != null) {
							buildResult.addProperty("error", error.getMessage());
						}
					}
					// Catch the exception in order to let exception handling tasks run afterwards
					System.out.println(String.format("> An Exception occurred in the '%s' task: %s", task.getName(), error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()));
					Throwable parentError = error;
					// The full cause chain is printed, one line per cause, using the class name
					// when there is no message.
					while ((parentError = parentError.getCause()) != null) {		
						System.out.println(String.format(">> Caused by: %s", parentError.getMessage() != null ? parentError.getMessage() : parentError.getClass().getSimpleName()));
					}
					System.out.println();
					// A failed task records -1. If no later task runs, execute returns -1.
					returnValue = -1;
					exceptionOccurred = true;
				}
				// Check the return code
				if (!(returnValue instanceof Integer)) {
					logger.warn(ZBuilderMessages.getMessage("Orchestrator_BAD_TASK_RETURN", task.getName(), returnValue != null ? returnValue.getClass() : null));
					returnValue = 0;
				}
				lastRc = ((Integer) returnValue).intValue();
				// The return code is stored under the task's name. This replaces any context
				// variable with the same name and lets later conditions read it.
				buildContext.setVariable(task.getName(), returnValue);
			}
		}
		// This is the return code of the last task that ran, not the worst one. A handler task
		// that returns 0 after a failure makes execute return 0, while STATUS stays 1.
		return lastRc;
		
	}
	
	/**
	 * Evaluates the condition of a task, language or stage.
	 * 
	 * @param task
	 *     the task configuration object
	 * @param config
	 *     the variables for the task
	 * @return Boolean
	 *     the evaluated condition or True if no condition exists
	 * @throws BuildException 
	 */
	private Boolean evaluateCondition(AbstractTaskConfiguration task, TaskVariables config) throws BuildException  {
		// Any type other than task, language or stage, and any missing condition, counts as true.
		if ("task".equals(task.getType())) {
			TaskConfiguration taskObj = (TaskConfiguration)task;
			if (taskObj.getCondition() != null) {
				return Evaluate.eval(config, taskObj.getCondition());
			}
		} else if ("language".equals(task.getType())) {
			LanguageModel taskObj = (LanguageModel)task;
			if (taskObj.getCondition() != null) {
				return Evaluate.eval(config, taskObj.getCondition());
			}
		} else if ("stage".equals(task.getType())) {
			StageConfiguration stageObj = (StageConfiguration)task;
			if (stageObj.getCondition() != null) {
				return Evaluate.eval(config, stageObj.getCondition());
			}
		}
		return true;
	}
	/**
	 * Prints the name and comment of the executing task.
	 * 
	 * @param task
	 *     the task configuration object
	 * @param config
	 *     the variables for the task
	 * @throws BuildException 
	 * 
	 */
	private void printNameAndComment(AbstractTaskConfiguration task, TaskVariables config) throws BuildException {
		// Only class and script tasks print a header here. Language tasks print nothing in this
		// method.
		if (task instanceof TaskConfiguration) {
			TaskConfiguration taskObj = (TaskConfiguration)task;
			System.out.println(String.format("Task: %s", task.getName()));
			if (taskObj.getComment() != null) {
				System.out.println(String.format("> %s", config.replaceReferences(taskObj.getComment())));
			}
		}
	}
	/**
	 * Retrieves the last executed task
	 * 
	 * @return
	 *     java.lang.String - The name of the last task executed, or null
	 */
	public static String getLastExecutedTask() {
		return lastTask;
	}
	
	/**
	 * A class that executes class or script tasks when invoked by the orchestrator to perform build operations.
	 */
	public static class Executor {
		/**
		 * These keys must match the keys execute puts into the input map.
		 */
		public static final String
			CONTEXT_KEY = "context",
			CONFIG_KEY = "config";
		/**
		 * The cache is keyed by the class name or script path exactly as configured. The same
		 * loader spelled differently gets a separate entry.
		 */
		private Map<String, AbstractLoader> executors = new HashMap<String, AbstractLoader>();
		Logger logger = LoggerFactory.getLogger(Executor.class);
		
		/**
		 * Creates an executor with the default script loader registered.
		 * 
		 * @throws ClassSourceException
		 *     if the script loader cannot be loaded
		 * @throws BuildException
		 */
		public Executor() throws ClassSourceException, BuildException {
			// ScriptLoader must be registered first, because addExecutor loads every .groovy
			// executor through it.
			addExecutor(ScriptLoader.class.getName());
		}
		
		/**
		 * Executes the provided task.
		 * 
		 * @param task
		 *     the task configuration object
		 * @param input
		 *     the input containing the context and configuration
		 * 
		 * @throws Exception
		 *     if any run errors occur
		 * @return
		 *     java.lang.Object - The return code from the executed task, or null
		 */		
		public Object executeTask(AbstractTaskConfiguration task, Map<String, Object> input) throws Exception {
			// lastTask is set before the task runs, so after an exception it names the task that
			// threw.
			lastTask = task.getName();
			if (task.getType().equals("task")) {
				TaskConfiguration taskObj = (TaskConfiguration)task;
				if (taskObj.isSourceClass()) {
					logger.debug(ZBuilderMessages.getMessage("Orchestrator_EXECUTE_TASK", "java", taskObj.getName(), taskObj.getFileSource(), taskObj.getSource()));
					return runClass(task, input);
				}
				logger.debug(ZBuilderMessages.getMessage("Orchestrator_EXECUTE_TASK", "groovy", taskObj.getName(), taskObj.getFileSource(), taskObj.getSource()));
				return runScript(taskObj, input);
			}
			// Execute the language class
			LanguageModel languageObj = (LanguageModel)task;
			LanguageTask languageTask = new LanguageTask(languageObj, (BuildContext)input.get(CONTEXT_KEY), (TaskVariables)input.get(CONFIG_KEY));
			logger.debug(ZBuilderMessages.getMessage("Orchestrator_EXECUTE_LANGUAGE", languageObj.getName(), languageObj.getFileSource()));
			return languageTask.execute();
			
		}

		/**
		 * Initializes and executes a class task.
		 * 
		 * @param task
		 *     the task configuration object
		 * @param input
		 *     the input object containing the context and non-environment/predefined configuration variables
		 * @throws Exception
		 *     if any run errors occur or if the task cannot be found
		 * 
		 * @return the task return value
		 */
		public Object runClass(AbstractTaskConfiguration task, Map<String, Object> input) throws Exception {
			String source = ((TaskConfiguration)task).getSource();
			Class<?> clazz;
			Object taskObj;
			Object returnValue;
			boolean isJavaTask = true;
			
			// Load the class
			try {
				clazz = loadClass(source);
				returnValue = null;
			} catch (ClassNotFoundException e) {
				throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_CANT_LOAD_SOURCE", task.getName(), source), e);
			}
			
			// Instantiate the class
			try {
				// Subclasses of AbstractTask need a (BuildContext, TaskVariables) constructor. Any
				// other class needs a no-argument constructor and must be an AbstractLoader, or
				// the cast below fails. validateTaskSource only lets through classes of one of
				// these two kinds.
				if (AbstractTask.class.isAssignableFrom(clazz)) {
					taskObj = clazz.getDeclaredConstructor(BuildContext.class, TaskVariables.class).newInstance(input.get(CONTEXT_KEY), input.get(CONFIG_KEY));
				} else {
					isJavaTask = false;
					taskObj = clazz.getDeclaredConstructor().newInstance();
				}
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_CANT_INSTANTIATE_SOURCE", task.getName(), source), e);
			}
			
			if (isJavaTask) {
				// Run AbstractTask methods
				returnValue = ((AbstractTask)taskObj).execute();
			} else {
				// Run AbstractLoader method
				returnValue = ((AbstractLoader)taskObj).execute(input);
			}
			return returnValue;
		}
		/**
		 * Initializes and executes a groovy script task.
		 * 
		 * @param task
		 *     the task configuration object
		 * @param input
		 *     the configuration
		 * @return the task code
		 * @throws Exception
		 *     if any run errors occur
		 */
		public Object runScript(TaskConfiguration task, Map<String, Object> input) throws Exception {
			// Load the script via the executor
			Class<AbstractLoader> clazz = (Class<AbstractLoader>)loadScript(task.getExecutor(), new File(task.getSource()));
			
			// Instantiate the script
			AbstractLoader taskObj;
			try {
				taskObj = clazz.getDeclaredConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_CANT_INSTANTIATE_SOURCE", task.getName(), task.getSource()), e);
			}
			return taskObj.execute(input);
		}
		/**
		 * Loads a script by retrieving a provided defined executor and applying the script path on the executor.
		 * 
		 * @param executor
		 * 	   java.lang.String - the fully qualified executor class, or null for the default
		 * @param taskFile
		 *     java.io.File - the script source file
		 * @return
		 *     java.lang.Class - class of the loaded script
		 * @throws ClassSourceException
		 * @throws BuildException
		 */
		public Class<?> loadScript(String executor, File taskFile) throws ClassSourceException, BuildException {
			// Without an executor, TaskScript is used. Its key is not ScriptLoader's, so the first
			// use creates it by reflection in addExecutor.
			if (executor == null) {
				executor = TaskScript.class.getName();
			}
			AbstractLoader executorObj = executors.get(executor);
			if (executorObj == null) {
				addExecutor(executor);
				executorObj = executors.get(executor);
			}
			// Only the class of the loaded script object is returned. runScript builds a fresh
			// instance from it for every execution.
			return executorObj.loadScript(taskFile).getClass();
		}
		/**
		 * Loads a Java class using the connected ClassLoader.
		 * 
		 * @param className
		 *     java.lang.String - The fully qualified class name
		 * @return
		 *     java.lang.Class - The loaded class
		 * @throws ClassNotFoundException
		 *     if the class was not found or unable to load
		 */
		public Class<?> loadClass(String className) throws ClassNotFoundException {
			return loadClass(className, true);
		}
		/**
		 * Loads a Java class using the connected ClassLoader.
		 * 
		 * @param className
		 *     java.lang.String - The fully qualified class name
		 * @param staticLoad
		 * 	   boolean - false when used for validation purposes
		 * @return
		 *     java.lang.Class - The loaded class
		 * @throws ClassNotFoundException
		 *     if the class was not found or unable to load
		 */
		public Class<?> loadClass(String className, boolean staticLoad) throws ClassNotFoundException {
			// Validation passes staticLoad false, so the class is loaded without running its
			// static initializers. Execution passes true, which initializes it.
			return Class.forName(className, staticLoad, this.getClass().getClassLoader());
		}
		/**
		 * Validates the class source of a task.
		 * 
		 * @param task
		 *     TaskConfiguration - the task configuration to insert the source
		 * @param variables
		 *     AbstractVariables - the variables used to resolve the source
		 * @param taskName
		 *     java.lang.String - the task name used in messages
		 * @throws ClassSourceException
		 *     if source is not found, invalid or cannot be loaded
		 * @throws BuildException
		 */
		public void validateTaskSource(TaskConfiguration task, AbstractVariables variables, String taskName) throws ClassSourceException, BuildException {
			File buildDir = new File(EnvVars.getDBBBuild());

			// isSourceClass is a three-state Boolean. True means the source names a Java class.
			// Null means the source is looked up, first as a prebuilt class and then as a Groovy
			// file. False means the source is a script path. The next branch can only be reached
			// with null, because true is taken here.
			if (task.isSourceClass() != null && task.isSourceClass()) {
				Class<?> clazz = null;
				try {
					task.setSource((String)variables.replaceReferences(task.getSource()));
					clazz = loadClass(task.getSource(), false);
				} catch (ClassNotFoundException e) {
					throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_NOT_ON_CLASSPATH", taskName, task.getSource()), e);
				}
				if (!AbstractTask.class.isAssignableFrom(clazz) && !(AbstractLoader.class.isAssignableFrom(clazz))) {
					throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_DOES_NOT_EXTEND", taskName));
				}
			} else if (task.isSourceClass() == null || task.isSourceClass() == true) {
				
				// Try get a prebuilt task
				String classSource = "com.ibm.dbb.task.framework." + task.getName();
				Class<?> clazz = null;
				try {
					clazz = loadClass(classSource, false);
				} catch (ClassNotFoundException e) {
					// Do Nothing
				}
				// Set classSource if a prebuilt task is found
				if (clazz != null) {
					if (!AbstractTask.class.isAssignableFrom(clazz) && !(AbstractLoader.class.isAssignableFrom(clazz))) {
						throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_DOES_NOT_EXTEND", taskName));
					}
					// The resolved class is written back to the configuration, so execution does
					// not repeat the lookup.
					task.setIsSourceClass(true);
					task.setSource(classSource);
					return;
				}
				
				// Task "Foo" falls back to <DBB_BUILD>/groovy/Foo.groovy. Load errors are
				// swallowed and end in Orchestrator_BAD_TASK_FORMAT below.
				File fileSource = new File(buildDir, "groovy/" + task.getName() + ".groovy");
				if (fileSource.isFile()) {
					try {
						clazz = loadScript(task.getExecutor(), fileSource);					
					} catch (Exception e) {
						// Do Nothing
					}
				}
				// Set fileSource if a Groovy source file with the same name is found
				if (clazz != null) {
					if (!AbstractLoader.class.isAssignableFrom(clazz)) {
						throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_DOES_NOT_EXTEND", taskName));
					}
					task.setIsSourceClass(false);
					task.setSource(fileSource.getPath());
					return;
				}
				// Reached when neither a prebuilt class nor a loadable Groovy file exists for the
				// task name.
				throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_BAD_TASK_FORMAT", taskName));
			} else {
				// Resolve source file, relative path if necessary
				File source = new File((String)variables.replaceReferences(task.getSource()));
				if (!source.isAbsolute()) {
					source = new File(buildDir, source.getPath());
				}
				task.setSource(source.getPath());
				// Checks for a file on the system
				if (!source.isFile()) {
					throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_BAD_SOURCE", taskName, source.getPath()));
				}
				
				Class<?> clazz = loadScript(task.getExecutor(), source);
				if (!AbstractLoader.class.isAssignableFrom(clazz)) {
					throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_DOES_NOT_EXTEND", taskName));
				}
			}
			
		}
		/**
		 * Loads a custom task executor class.
		 * 
		 * @param executor java.lang.String - the fully qualified executor class name or the path of a groovy executor script
		 * @throws ClassSourceException
		 *     if the executor is not a valid name or path, does not extend AbstractLoader, or cannot be loaded
		 * @throws BuildException
		 */
		private void addExecutor(String executor) throws ClassSourceException, BuildException {
			Object executorObj;
			// The .groovy suffix is tested first, so a script path containing dots is not taken as
			// a class name.
			if (executor.endsWith(".groovy")) {
				File executorFile = new File(executor);
				if (!executorFile.isAbsolute()) {
					executorFile = new File(EnvVars.getDBBBuild(), executor);
				}
				if (!executorFile.isFile()) {
					throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_EXECUTOR_BAD_PATH", executorFile.getPath()));
				}
				// Groovy executors are loaded through the ScriptLoader registered by the
				// constructor. The cache key is the string as given, not the resolved path.
				executorObj = executors.get(ScriptLoader.class.getName()).loadScript(executorFile);
			} else if (SourceVersion.isName(executor)) {
				try {
					executorObj = Class.forName(executor).getDeclaredConstructor().newInstance();
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
					throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_EXECUTOR_CANT_INSTANTIATE_SOURCE", executor), e);
				}
			} else {
				throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_EXECUTOR_BAD_FORMAT", executor));
			}
			addExecutor(executor, executorObj);
		}
		private void addExecutor(String executor, Object executorObj) throws ClassSourceException {
			// An object that does not extend AbstractLoader is rejected before it is cached. This
			// guarantees every map entry can be cast.
			if (!AbstractLoader.class.isAssignableFrom(executorObj.getClass())) {
				throw new ClassSourceException(ZBuilderMessages.getMessage("Orchestrator_EXECUTOR_DOES_NOT_EXTEND", executor));
			}
			executors.put(executor, (AbstractLoader)executorObj);
		}
	}
	
}
