package com.ibm.dbb.build.ext.buildprocess;

import com.ibm.dbb.build.BuildException;

/**
 * Thrown by ThreadSecurity when PassTicket generation fails or the native call returns nonzero;
 * extending BuildException lets callers that handle build failures catch it too.
 */
public class ThreadSecurityException extends BuildException {
    /**
     * Default constructor for an empty ThreadSecurityException.
     */
    public ThreadSecurityException() {
        super();
    }

    /**
     * Constructor that includes a detail message for the exception.
     * 
     * @param message
     *            The detail message for the exception
     */
    public ThreadSecurityException(String message) {
        super(message);
    }

    /**
     * Constructor that includes a reference to a root cause exception.
     * 
     * @param cause
     *            The root cause exception
     */
    public ThreadSecurityException(Throwable cause) {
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
    public ThreadSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
