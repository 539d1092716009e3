package com.ibm.dbb.task.configuration;

import com.ibm.dbb.build.BuildException;

/**
 * A build or application configuration that cannot be used as written.
 */
public class ConfigurationException extends BuildException {
	private static final long serialVersionUID = 0L;

	public ConfigurationException(String message) {
		super(message);
	}
}
