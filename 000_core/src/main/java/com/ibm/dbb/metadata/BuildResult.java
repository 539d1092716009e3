package com.ibm.dbb.metadata;

import java.io.InputStream;
import java.util.List;

import com.ibm.dbb.build.BuildException;

/**
 * The record of one build: its label, state (1 = in progress, 2 = complete), status (0 = clean, 1 = error,
 * 2 = warning, 4 = preview), properties, attachments and build report. A property may hold several values.
 */
public interface BuildResult {

    String getLabel();

    void setState(int state) throws BuildException;

    void setStatus(int status) throws BuildException;

    /**
     * Sets the property to this one value, replacing any values it had.
     */
    void setProperty(String name, String value) throws BuildException;

    /**
     * Adds a value to the property, keeping the values it had.
     */
    void addProperty(String name, String value) throws BuildException;

    /**
     * Returns the first value of the property, or null.
     */
    String getProperty(String name);

    /**
     * Returns the property names in the order they were first set.
     */
    List<String> getPropertyNames();

    /**
     * Stores the content of the stream, read fully before this returns, as a named attachment.
     */
    void addAttachment(String name, InputStream content) throws BuildException;

    /**
     * Stores the HTML build report, read fully before this returns.
     */
    void setBuildReport(InputStream content) throws BuildException;

    /**
     * Stores the JSON build report data, read fully before this returns.
     */
    void setBuildReportData(InputStream content) throws BuildException;
}
