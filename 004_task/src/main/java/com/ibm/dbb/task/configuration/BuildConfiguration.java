/*
 * Loads a build YAML file into named task definitions, lifecycles and global variables, following
 * includes, and lets callers walk a chosen lifecycle step by step. The public load runs the
 * recursive private load with a fresh include stack, then falls back to the application file in
 * the source directory if no include supplied one. Callers pick the active lifecycle with
 * setLifecycle before using iterator(), iterator(BuildContext) or getLifecycleVariables. The
 * iterator resolves each "reference" entry against lookupTasks when it is reached and wraps it in
 * a LifecycleStep that points back to this configuration.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.framework.Orchestrator;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.model.LanguageModel;
import com.ibm.dbb.task.model.LanguageModelFactory;
import com.ibm.dbb.task.variables.internal.VariableGroup;
import com.ibm.dbb.utils.FileSearchUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildConfiguration implements Iterable<LifecycleStep> {
	
	private static final Logger logger = LoggerFactory.getLogger(BuildConfiguration.class);

	/**
	 * Every task, stage and language definition by name; lifecycle entries of type "reference" are
	 * resolved against this map.
	 */
	private Map<String,AbstractTaskConfiguration> lookupTasks = new HashMap<String,AbstractTaskConfiguration>();				
	private Map<String,LifecycleConfiguration> lifecycleConfigurations = new HashMap<String,LifecycleConfiguration>();
	private VariableGroup globalVariables = new VariableGroup(new HashMap<>(), new HashMap<>());
	private ApplicationConfiguration applicationConfiguration;
	private String lifecycle;
	/**
	 * Set only when the application configuration came from an include entry naming this
	 * application, not from the fallback file.
	 */
	private boolean isAppConfigIncluded = false;
	
	/**
	 * Load a Build Configuration from a yaml file
	 * @param yamlFile
	 * @throws IOException
	 * @throws BuildException 
	 */
	public void load(File yamlFile, File sourceDir) throws IOException, BuildException {
		
		this.load(yamlFile, sourceDir, new ArrayList<File>());
		
		// The fallback runs only after all includes are processed, so an application include takes
		// priority over the file in sourceDir.
		File appConfigPath = new File(sourceDir, "dbb-app.yaml");
		if (applicationConfiguration == null && appConfigPath.isFile()) {
			final Logger logger = LoggerFactory.getLogger(Orchestrator.class);
			// The message goes to standard output, but only when the Orchestrator logger has info
			// enabled.
			if (logger.isInfoEnabled()) {
				System.out.println(String.format("Loading application configuration at '%s'.", appConfigPath));
			}
			ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration();
			applicationConfiguration.load(appConfigPath);
			this.applicationConfiguration = applicationConfiguration;
		}
	}
	
	private void load(File yamlFile, File sourceDir, List<File> includedFiles) throws IOException, BuildException {
		if (includedFiles.contains(yamlFile)) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("Configuration_CIRCULAR_INCLUDE", includedFiles.get(includedFiles.size() - 1), "build"));
		}
		includedFiles.add(yamlFile);

		if (yamlFile.getPath().contains("/../")) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("Configuration_DOT_DOT_DISALLOWED", yamlFile.getPath()));
		}
		logger.debug(ZBuilderMessages.getMessage("Configuration_START_LOAD", "build", yamlFile));
		Map<String, Object> buildConfig = ConfigurationParser.getBuildConfiguration(yamlFile.getPath());
		
		// Only this instance's own file is loaded here; variables from included build files arrive
		// later through mergeConfiguration.
		if (buildConfig.containsKey("variables")) {
			globalVariables.load(yamlFile.getPath(), (List<Map<String, Object>>) buildConfig.get("variables"));
		}
		
		if (buildConfig.containsKey("tasks")) {
			List<Map<String, Object>> tasks = (List<Map<String, Object>>) buildConfig.get("tasks");
			if (tasks == null) {
				tasks = new ArrayList<Map<String, Object>>();
			}
			// The entry kind comes from whichever of "task", "stage" or "language" is found first
			// in that order; an entry with none of them stops the whole load.
			for (Map<String, Object> taskConfig : tasks) {
				String name = AbstractTaskConfiguration.getTaskName(taskConfig);
				String type = AbstractTaskConfiguration.getTaskType(taskConfig);
				if ("task".equals(type)) { // if given a 'task'
					TaskConfiguration task = new TaskConfiguration(name, yamlFile.getPath());
					task.load(yamlFile.getPath(), taskConfig);
					lookupTasks.put(task.getName(), task);	
				} else if ("stage".equals(type)) { // if given a 'stage'
					StageConfiguration taskList = new StageConfiguration(name, yamlFile.getPath());
					taskList.load(yamlFile.getPath(), taskConfig);
					lookupTasks.put(taskList.getName(), taskList);
				} else if ("language".equals(type)) { // if given a 'language'
					LanguageModel language = LanguageModelFactory.createModel(yamlFile.getPath(), taskConfig);
					lookupTasks.put(language.getName(), language);
				} else {
					throw new ConfigurationException("No task type matched.");
				}
			}
		}
	
		if (buildConfig.containsKey("lifecycles")) {
			List<Map<String, Object>> lifecycles = (List<Map<String, Object>>) buildConfig.get("lifecycles");
			if (lifecycles == null) {
				lifecycles = new ArrayList<Map<String, Object>>();
			}
			// A lifecycle with the same name as an earlier one in this file replaces it in the
			// map.
			for (Map<String, Object> lifecycleConfig : lifecycles) {
				String name = (String) lifecycleConfig.get("lifecycle");
				LifecycleConfiguration lifecycle = new LifecycleConfiguration(name, yamlFile.getPath());
				lifecycle.load(yamlFile.getPath(), lifecycleConfig);	
				lifecycleConfigurations.put(lifecycle.getName(),lifecycle);
			}
		}
		
		if (buildConfig.containsKey("include")) {
			List<Map<String, Object>> includeList = (List<Map<String, Object>>) buildConfig.get("include");
			if (includeList == null) {
				includeList = new ArrayList<Map<String, Object>>();
			}
			// An entry holding only "file" names another build file; an entry with more keys is
			// treated as an application file, used only when its "application" value equals the
			// source directory's name. For example {file: a.yaml} is merged as build
			// configuration, while {file: b.yaml, application: app1} is loaded only when sourceDir
			// ends in app1.
			for (Map<String, Object> include : includeList) {
				String path = (String) include.get("file");
				if (!new File(path).isAbsolute()) {
					path = new File(EnvVars.getDBBBuild(), path).getPath();
				}
				List<Path> includes = FileSearchUtils.getFilesFromPath(path);
				if (includes.isEmpty()) {
					logger.warn(ZBuilderMessages.getMessage("Configuration_BAD_PATTERN", include.size() == 1 ? "build" : "application", path));
				}
				for (Path file : includes) {
					if (include.size() == 1) {
						BuildConfiguration configuration = new BuildConfiguration();
						configuration.load(file.toFile(), sourceDir, includedFiles);
						mergeConfiguration(configuration);
					} else {
						if (!sourceDir.getName().equals(include.get("application"))) {
							continue;
						}
						// Only one application configuration may come from includes; a second
						// match fails the load.
						if (this.applicationConfiguration != null) {
							throw new ConfigurationException(ZBuilderMessages.getMessage("BuildConfiguration_ONE_INCLUDE"));
						}
						final Logger logger = LoggerFactory.getLogger(Orchestrator.class);
						if (logger.isInfoEnabled()) {
							System.out.println(String.format("Loading application configuration at '%s'.", file.toFile()));
						}
						ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration();
						applicationConfiguration.load(file.toFile());
						this.applicationConfiguration = applicationConfiguration;
						this.isAppConfigIncluded = true;
					}
				}
			}
		}
		
		// Popping the current file lets sibling includes reuse a shared file without a false cycle
		// report.
		includedFiles.remove(includedFiles.size() - 1);
		
		logger.debug(ZBuilderMessages.getMessage("Configuration_END_LOAD", "build", yamlFile));
	}

	/**
	 * Included definitions are merged after the including file's own, so putAll lets an included
	 * task or lifecycle replace one of the same name defined above it. An included build file may
	 * not carry an application configuration of its own.
	 */
	private void mergeConfiguration(BuildConfiguration configuration) throws ConfigurationException {
		this.globalVariables.mergeVariables(configuration.getVariables());
		this.lookupTasks.putAll(configuration.getLookupTasks());
		this.lifecycleConfigurations.putAll(configuration.getLifecycleConfigurations());
		if (configuration.getApplicationConfiguration() != null) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("BuildConfiguration_INCLUDED_CANNOT_INCLUDE"));
		}
	}
	
	/**
	 * Adopts the given configuration when none is held, otherwise folds its task overrides into
	 * the held one.
	 */
	public void mergeApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
		if (getApplicationConfiguration() == null) {
			this.applicationConfiguration = applicationConfiguration;
		} else {
			getApplicationConfiguration().mergeConfiguration(applicationConfiguration);
		}
	}

	public Map<String,AbstractTaskConfiguration> getLookupTasks() {
		return lookupTasks;
	}

	public Map<String,LifecycleConfiguration> getLifecycleConfigurations() {
		return lifecycleConfigurations;
	}

	public VariableGroup getVariables() {
		return this.globalVariables;
	}

	public ApplicationConfiguration getApplicationConfiguration() {
		return applicationConfiguration;
	}
	
	public String getLifecycle() {
		return lifecycle;
	}

	/**
	 * Only names already in the lifecycle map are accepted, so a name set here was present in the
	 * map when it was set.
	 */
	public void setLifecycle(String lifecycle) throws ConfigurationException {
		if (!getLifecycleConfigurations().containsKey(lifecycle)) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("BuildConfiguration_MISSING_LIFECYCLE", lifecycle));
		}
		this.lifecycle = lifecycle;
	}
	
	/*
	 * Returns the active lifecycle
	 */
	public LifecycleConfiguration getLifecycleConfiguration() { 
		if (lifecycle == null) {
			return null;
		}
		return getLifecycleConfigurations().get(lifecycle);
	}

	/**
	 * Needs an active lifecycle from setLifecycle; combines that lifecycle's variables with the
	 * global group in one TaskVariables for the given context.
	 */
	public TaskVariables getLifecycleVariables(BuildContext context) {
		TaskVariables variables = new TaskVariables(true, true, context, getLifecycleConfiguration().getVariables(), getVariables());
		return variables;
	}
	
	/**
	 * Entries of type "reference" name a definition in lookupTasks and are swapped for it; an
	 * unknown name is a runtime error, and any other type is returned unchanged.
	 */
	protected AbstractTaskConfiguration resolveTask(AbstractTaskConfiguration task) {
		AbstractTaskConfiguration resolvedTask = task;
		if (resolvedTask.getType().equals("reference")) {
			String taskName = resolvedTask.getName();
			resolvedTask = getLookupTasks().get(taskName);
			if (resolvedTask == null) {
				throw new RuntimeException(ZBuilderMessages.getMessage("BuildConfiguration_LOOKUP_TASK_MISSING", taskName));
			}
		}
		return resolvedTask;
	}
	
	public boolean isAppConfigIncluded() {
		return isAppConfigIncluded;
	}
	
	/**
	 * Return an iterator to execute all the tasks in the active lifecycle.
	 * @return the Configuration Lifecycle Iterator
	 */
	@Override
	public LifecycleIterator iterator() {
		return iterator(getLifecycle());
	}
	
	/**
	 * Return an iterator to execute all the tasks within the specified lifecycle.
	 * @param lifecycle name
	 * @return the Configuration Lifecycle Iterator
	 */
	public LifecycleIterator iterator(String lifecycle) {
		return iterator(lifecycle, null);
	}
	
	/**
	 * Return an iterator to execute all the tasks in the active lifecycle.
	 * @return the Configuration Lifecycle Iterator
	 */
	public LifecycleIterator iterator(BuildContext buildContext) {
		return iterator(getLifecycle(), buildContext);
	}
	
	/**
	 * Return an iterator to execute all the tasks within the specified lifecycle.
	 * @param lifecycle name
	 * @return the Configuration Lifecycle Iterator
	 */
	public LifecycleIterator iterator(String lifecycle, BuildContext buildContext) {
		// Checked here so a LifecycleIterator is only built for a name present in the map; a null
		// name, as when no lifecycle was set, fails the same way.
		if (lifecycle==null || !getLifecycleConfigurations().containsKey(lifecycle)){
			throw new RuntimeException(ZBuilderMessages.getMessage("BuildConfiguration_MISSING_LIFECYCLE", lifecycle));
		}
		return new LifecycleIterator(lifecycle, buildContext);
	}
	
	/**
	 * An iterator to traverse the tasks within a lifecycle.
	 */
	public class LifecycleIterator implements Iterator<LifecycleStep> {
		
		private BuildContext buildContext;
		private LifecycleConfiguration lifecycleConfiguration;
		/**
		 * Index of the next task in the lifecycle's list; hasNext compares it with the list size
		 * on every call.
		 */
		private int position = 0;
		
		private LifecycleIterator(String lifecycle, BuildContext buildContext) {
			this.lifecycleConfiguration = getLifecycleConfigurations().get(lifecycle);
			this.buildContext = buildContext;
		}
		
		public String getLifecycle() {
			return this.lifecycleConfiguration.getName();
		}
		
		@Override
		public boolean hasNext() {
			int size = lifecycleConfiguration.getTasks().size();
			return position < size;
		}

		@Override
		public LifecycleStep next() {
			// get the task
			AbstractTaskConfiguration task = lifecycleConfiguration.getTasks().get(position);
			// Resolving at each step means a reference is looked up only when reached, so a
			// missing definition fails at that step rather than when the iterator is made.
			task = resolveTask(task);

			position++;
			
			// The build context is null when the iterator was obtained without one.
			return new LifecycleStep(BuildConfiguration.this, lifecycleConfiguration, buildContext, task);
		}
		
	}
}
