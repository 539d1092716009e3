/*
 * Exposes a task entry's name, type and file source.
 */
package com.ibm.dbb.task.configuration;

public interface IAbstractTaskConfiguration {

    public String getName();

    public String getType();

    public String getFileSource();

}
