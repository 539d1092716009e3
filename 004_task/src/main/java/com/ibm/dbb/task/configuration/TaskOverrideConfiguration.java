/*
 * Holds the per-task overrides an application can supply: extra variables and an optional list of
 * sources. load reads them from a map, and mergeConfiguration folds another override for the same
 * task into this one.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.variables.internal.VariableGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskOverrideConfiguration extends AbstractTaskConfiguration {

    public static final String TYPE = "override";

    private VariableGroup variables = new VariableGroup(new HashMap<>(), new HashMap<>());
    private List<String> sources;

    protected TaskOverrideConfiguration(String name, String fileSource) {
        super(name, TYPE, fileSource);
    }

    protected void load(String fileSource, Map<String,Object> taskConfig) throws ConfigurationException {
        this.load(fileSource, taskConfig, null);
    }

    protected void load(String fileSource, Map<String,Object> taskConfig, List<String> forFiles) throws ConfigurationException {
        if (taskConfig == null) {
            return;
        }
        compareTaskNames(taskConfig);
        // Sources may be given as a single string or as a list
        Object sources = taskConfig.get("sources");
        // A single string becomes a one-element, fixed-size list, so sources: "a.cbl" gives
        // ["a.cbl"]; an absent key leaves sources null.
        if (sources instanceof String) {
            this.sources = Arrays.asList((String)sources);
        }
        else {
            this.sources = (List<String>)sources;
        }
        // forFiles is handed to the variable group along with the variable list.
        getVariables().load(fileSource, (List)taskConfig.get("variables"), forFiles);
    }

    /**
     * Only variables are merged; the other override's sources are not copied, and a different task
     * name throws IllegalArgumentException.
     */
    protected void mergeConfiguration(TaskOverrideConfiguration configuration) {
        if (!getName().equals(configuration.getName())) {
            throw new IllegalArgumentException(ZBuilderMessages.getMessage("Configuration_MISMATCHED_NAME", configuration.getName(), getName()));
        }
        getVariables().mergeVariables(configuration.getVariables());
    }

    public VariableGroup getVariables() {
        return variables;
    }

    public List<String> getSources() {
        return sources;
    }

}
