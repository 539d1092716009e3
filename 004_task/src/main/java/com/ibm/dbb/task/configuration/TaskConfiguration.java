/*
 * Describes one task: where its implementation comes from, either a class or a script with an
 * optional executor, plus a comment, a condition and its variables. The constructors can preset
 * the source, and load then fills the rest from a map, replacing the source only when the map
 * names one. isSourceClass is a Boolean, so it stays null when neither the constructor nor the map
 * sets it.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.variables.internal.VariableGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskConfiguration extends AbstractTaskConfiguration {

    public static final String TYPE = "task";

    private String source;
    private Boolean isSourceClass;
    private String executor;
    private String comment;
    private Condition condition = new Condition();
    /**
     * Created empty, so getVariables never returns null.
     */
    private VariableGroup variables = new VariableGroup(new HashMap<>(), new HashMap<>());

    public TaskConfiguration(String name, String fileSource) {
        this(name, fileSource, null, null);
    }

    /*
     * Defines all task properties except the variables.
     */
    protected TaskConfiguration(String name, String fileSource, Boolean isSourceClass, String source) {
        this(name, fileSource, isSourceClass, source, null);
    }

    protected TaskConfiguration(String name, String fileSource, Boolean isSourceClass, String source, String executor) {
        super(name, TYPE, fileSource);
        this.isSourceClass = isSourceClass;
        this.source = source;
        this.executor = executor;
    }

    public void load(String fileSource, Map<String,Object> taskConfig) throws ConfigurationException {
        if (taskConfig == null) {
            return;
        }
        compareTaskNames(taskConfig);
        this.comment = (String)taskConfig.get("comment");
        this.condition.load(taskConfig.get("condition"));
        // "class" wins when both keys are present; with neither key, source and isSourceClass keep
        // their constructor values.
        if (taskConfig.containsKey("class")) {
            this.isSourceClass = true;
            source = (String)taskConfig.get("class");
        }
        else if (taskConfig.containsKey("script")) {
            this.isSourceClass = false;
            source = (String)taskConfig.get("script");
            // The executor is read only for scripts, and is null when the key is absent; a class
            // task keeps whatever executor the constructor gave.
            executor = (String)taskConfig.get("executor");
        }
        getVariables().load(fileSource, (List)taskConfig.get("variables"));
    }

    public Boolean isSourceClass() {
        return isSourceClass;
    }

    public void setIsSourceClass(Boolean isSourceClass) {
        this.isSourceClass = isSourceClass;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExecutor() {
        return executor;
    }

    public String getComment() {
        return comment;
    }

    public Condition getCondition() {
        return condition;
    }

    public VariableGroup getVariables() {
        return variables;
    }

}
