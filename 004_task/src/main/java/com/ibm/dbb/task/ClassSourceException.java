/*
 * Build exception type with the four usual constructor forms, each passing its arguments unchanged
 * to the BuildException superclass.
 */
package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;

public class ClassSourceException extends BuildException {

	private static final long serialVersionUID = 0L;

	public ClassSourceException() {
		super();
	}

	public ClassSourceException(String message) {
		super(message);
	}

	public ClassSourceException(Throwable cause) {
		super(cause);
	}

	public ClassSourceException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
