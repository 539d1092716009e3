package com.ibm.dbb.build;

/**
 * Checked exception for any failure of a build: configuration, commands, scans and metadata.
 */
public class BuildException extends Exception {
    /**
     * Default constructor for an empty BuildException.
     */
    public BuildException() {
        super();
    }

    /**
     * Constructor that includes a detail message for the exception.
     * 
     * @param message
     *            The detail message for the exception
     */
    public BuildException(String message) {
        super(message);
    }

    /**
     * Constructor that includes a reference to a root cause exception.
     * 
     * @param cause
     *            The root cause exception
     */
    public BuildException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor that includes a detail message and a reference to a root cause exception.
     * 
     * @param message
     *            The detail message for the exception
     * @param cause
     *            The root cause exception
     */
    public BuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
