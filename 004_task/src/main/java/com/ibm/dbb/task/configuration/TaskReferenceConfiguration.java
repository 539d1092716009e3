/*
 * Names a task by string only, with type "reference" and no body; LifecycleStep resolves it
 * through BuildConfiguration.resolveTask.
 */
package com.ibm.dbb.task.configuration;

public class TaskReferenceConfiguration extends AbstractTaskConfiguration {

    public static final String TYPE = "reference";

    protected TaskReferenceConfiguration(String name, String fileSource) {
        super(name, TYPE, fileSource);
    }
}
