/*
 * Holds the name, type and source file shared by every task-like configuration entry, and offers
 * static helpers that read an entry's name and kind from its parsed YAML map. Both helpers check
 * the keys "task", "stage" and "language" in that order, so the first key present decides both the
 * name and the type.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.Map;

/**
 * Abstract class to represent the configuration of a task element in the YAML file
 */
public abstract class AbstractTaskConfiguration implements IAbstractTaskConfiguration {
	
	private String name;
	private String type;
	private String fileSource;
	
	protected AbstractTaskConfiguration(String name, String type, String fileSource) {
		this.name = name;
		this.type = type;
		this.fileSource = fileSource;
	}
	
	/**
	 * Throws when the name in the map differs from the one given at construction; a null map
	 * yields a null name and so also throws.
	 */
	protected void compareTaskNames(Map<String, Object> taskConfig) {
		String name = getTaskName(taskConfig);
		
		if (! getName().equals(name)) 
			throw new IllegalArgumentException(ZBuilderMessages.getMessage("Configuration_MISMATCHED_NAME", name, getName()));
	}

	protected static String getTaskName(Map<String, Object> taskConfig) {
		if(taskConfig == null) return null;
		
		Object name = taskConfig.get("task");
		
		if (name == null) {
			name = taskConfig.get("stage");
		}
		
		if (name == null) {
			name = taskConfig.get("language");
		}
			
		return (String) name;
	}
	
	protected static String getTaskType(Map<String, Object> taskConfig) {
		if(taskConfig == null) return null;
		
		if (taskConfig.get("task") != null) {
			return "task";
		} else if (taskConfig.get("stage") != null) {
			return "stage";
		} else if (taskConfig.get("language") != null) {
			return "language";
		}
		
		return null;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public String getFileSource() {
		return this.fileSource;
	}
}
