package com.ibm.dbb.groovy;

import com.ibm.dbb.build.BuildException;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.Script;

import java.io.File;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * A Groovy loader: compiles Groovy files into objects, and runs itself as a task script with the task's input bound.
 */
public abstract class AbstractLoader extends Script {

    protected AbstractLoader() {
        super();
    }

    protected AbstractLoader(Binding binding) {
        super(binding);
    }

    /**
     * Compiles a Groovy file, class or script, and returns a new instance of it.
     *
     * @param file the Groovy source file
     * @return the new instance
     * @throws BuildException if the file cannot be read, compiled or instantiated
     */
    public GroovyObject loadScript(File file) throws BuildException {
        // The loader's own class loader is the parent, so the file sees the loader's class and its classpath.
        try {
            GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), getCompilerConfiguration());
            return (GroovyObject) loader.parseClass(file).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new BuildException(String.format("The Groovy file '%s' could not be loaded: %s", file, e.getMessage()), e);
        }
    }

    /**
     * @return the compiler configuration used by {@link #loadScript(File)}
     */
    protected CompilerConfiguration getCompilerConfiguration() {
        return new CompilerConfiguration();
    }

    /**
     * Binds each input entry (e.g. "context" and "config") as a script variable and runs the script.
     *
     * @param input the variables to bind
     * @return the script's result, the task's return code
     */
    public Object execute(Map<String, Object> input) throws Exception {
        Binding binding = new Binding();
        input.forEach(binding::setVariable);
        setBinding(binding);
        return run();
    }
}
