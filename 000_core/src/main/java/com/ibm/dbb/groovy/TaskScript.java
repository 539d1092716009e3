package com.ibm.dbb.groovy;

import groovy.lang.Binding;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * The default executor of script tasks: compiles a task script with the executor's own class as its base class,
 * so the script is an {@link AbstractLoader} with "context" and "config" bound when it runs. A Groovy executor
 * extending this class gives its members to the scripts it loads.
 */
public class TaskScript extends AbstractLoader {

    public TaskScript() {
        super();
    }

    public TaskScript(Binding binding) {
        super(binding);
    }

    @Override
    protected CompilerConfiguration getCompilerConfiguration() {
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.setScriptBaseClass(getClass().getName());
        return configuration;
    }

    @Override
    public Object run() {
        return null;
    }
}
