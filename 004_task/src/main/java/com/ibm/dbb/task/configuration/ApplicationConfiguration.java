/*
 * Reads an application YAML file into a name, its source path and a map of task overrides keyed by
 * task name, following "include" entries recursively. Each included file is loaded into its own
 * instance and folded in through mergeConfiguration, so overrides for the same task from several
 * files combine into one entry. The public load starts an empty include stack, which the private
 * overload pushes and pops to detect cycles. A forFiles filter set at the top level is handed down
 * to every include.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.EnvVars;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.utils.FileSearchUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to represent the configuration of an application
 */
public class ApplicationConfiguration {
	
    private String fileSource; 
    
    private String name;
   
    /**
     * Keyed by task name; a later entry in the same file with the same name replaces the earlier
     * one.
     */
    private Map<String,TaskOverrideConfiguration> taskOverrides = new HashMap<String,TaskOverrideConfiguration>();
	    
    private static final Logger logger = LoggerFactory.getLogger(ApplicationConfiguration.class);
    
   /**
     * Load an Application Configuration from a yaml file
     * 
     * @param yamlFile
     * @throws IOException
     * @throws BuildException
     */
    public void load(File yamlFile) throws IOException, BuildException {
    	load(yamlFile, null, new ArrayList<File>());

    }
    
    /**
     * forFiles is null only at the top level; includedFiles is the chain of files currently being
     * loaded, not every file loaded so far.
     */
    private void load(File yamlFile, List<String> forFiles, List<File> includedFiles) throws IOException, BuildException {
    	if (includedFiles.contains(yamlFile)) {
    		throw new ConfigurationException(ZBuilderMessages.getMessage("Configuration_CIRCULAR_INCLUDE", includedFiles.get(includedFiles.size() - 1), "application"));
    	}
    	includedFiles.add(yamlFile);
    	
		if (yamlFile.getPath().contains("/../")) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("Configuration_DOT_DOT_DISALLOWED", yamlFile.getPath()));
		}
		logger.debug(ZBuilderMessages.getMessage("Configuration_START_LOAD", "application", yamlFile));
		Map<String, Object> applicationConfig = ConfigurationParser.getApplicationConfiguration(yamlFile.getPath());
		applicationConfig = (Map<String, Object>)applicationConfig.get("application");

		this.fileSource = yamlFile.getPath(); 
		this.name = (String)applicationConfig.get("name");
		
		Object yamlForFiles = applicationConfig.get("forFiles");

		// An included file may not declare its own forFiles once a parent has; at the top level a
		// single string is wrapped into a one-element list.
		if (forFiles != null && yamlForFiles != null) {
			throw new ConfigurationException(ZBuilderMessages.getMessage("ApplicationConfiguration_NESTED_FORFILES"));
		} else if (forFiles == null) {
			if (yamlForFiles instanceof String) {
				forFiles = Arrays.asList((String) yamlForFiles);
			} else {
				forFiles = (List<String>) yamlForFiles;
			}
		}
		
		//if there are task overrides
		if (applicationConfig.containsKey("tasks")) {
			List<Map<String, Object>> tasks = (List<Map<String, Object>>) applicationConfig.get("tasks");
			if (tasks == null) {
				tasks = new ArrayList<Map<String, Object>>();
			}
			for (Map<String, Object> taskConfig : tasks) {
				String name = (String) taskConfig.get("task");
				TaskOverrideConfiguration task = new TaskOverrideConfiguration(name, yamlFile.getPath());
				task.load(yamlFile.getPath(), taskConfig, forFiles);	
				// add the task override to a map
				taskOverrides.put(task.getName(), task);
			}
		}
		
		if (applicationConfig.containsKey("include")) {
			List<Map<String, Object>> includeList = (List<Map<String, Object>>) applicationConfig.get("include");
			if (includeList == null) {
				includeList = new ArrayList<Map<String, Object>>();
			}
			for (Map<String, Object> include : includeList) {
				String path = (String) include.get("file");
				// Relative include paths are resolved against EnvVars.getDBBBuild(), and the
				// resulting pattern may match several files or none.
				if (!new File(path).isAbsolute()) {
					path = new File(EnvVars.getDBBBuild(), path).getPath();
				}
				List<Path> includes = FileSearchUtils.getFilesFromPath(path);
				if (includes.isEmpty()) {
					logger.warn(ZBuilderMessages.getMessage("Configuration_BAD_PATTERN", "application", path));
				}
				for (Path file : includes) {
					ApplicationConfiguration configuration = new ApplicationConfiguration();
					configuration.load(file.toFile(), forFiles, includedFiles);
					mergeConfiguration(configuration);
				}
			}
		}
		
		// Popping here lets siblings include the same file: if A includes B and C and both include
		// D, the stack reads A,B,D and later A,C,D, so D never meets itself.
		includedFiles.remove(includedFiles.size() - 1);
		
		logger.debug(ZBuilderMessages.getMessage("Configuration_END_LOAD", "application", yamlFile));
	}

	/**
	 * Overrides for a task not yet present are adopted as is; overrides for a task already held
	 * are merged into the existing entry.
	 */
	public void mergeConfiguration(ApplicationConfiguration configuration) {
		for (Map.Entry<String, TaskOverrideConfiguration> entry : configuration.getTaskOverrides().entrySet()) {
			if (getTaskOverrides().containsKey(entry.getKey())) {
				getTaskOverrides().get(entry.getKey()).mergeConfiguration(entry.getValue());
			} else {
				getTaskOverrides().put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * get the path to the yaml file
	 * 
	 * @return fileSource
	 */
	public String getFileSource() {
		return fileSource;
	}
	
	/**
	 * get the configuration overrides for tasks 
	 * 
	 * @return taskOverrideConfigurations
	 */
	public Map<String, TaskOverrideConfiguration> getTaskOverrides() {
		return taskOverrides;
	}
	
	/**
	 * Get the name of the application
	 * @return application name
	 */
	public String getName() {
		return name;
	}
}
