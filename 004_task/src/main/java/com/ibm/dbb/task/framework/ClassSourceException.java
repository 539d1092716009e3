/*
 * A BuildException subtype whose four constructors pass an optional message and cause straight to
 * the parent, so any handler for BuildException also catches it.
 */
package com.ibm.dbb.task.framework;

import com.ibm.dbb.build.BuildException;

public class ClassSourceException extends BuildException {
	private static final long serialVersionUID = 0L;

	public ClassSourceException() {}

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
