package com.ibm.dbb.dependency;

/**
 * Thrown when the dependencies of a file cannot be resolved.
 */
public class DependencyException extends Exception {

    private static final long serialVersionUID = 1L;

    public DependencyException(String message) {
        super(message);
    }

    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
