/*
 * Holds one lifecycle's definition as read from a configuration map: its comment, command-line
 * usage and options, an ordered list of tasks and a group of variables. An instance is created
 * with only a name and file source, and load then fills it, refusing any map whose "lifecycle"
 * value names a different lifecycle. Tasks written as plain strings are kept as
 * TaskReferenceConfiguration entries. Inline maps must be of type "task" and become loaded
 * TaskConfiguration objects. The getters hand out the live lists and variable group, so changes
 * made through them alter this configuration.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.variables.internal.VariableGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(LifecycleConfiguration.class);

    private String name;
    private String fileSource;
    private String comment;
    private List<AbstractTaskConfiguration> tasks = new ArrayList<AbstractTaskConfiguration>();
    private List<Option> options = new ArrayList<Option>();
    private String cliUsage;
    /**
     * Starts out empty, so getVariables never returns null, even when load is skipped or the map
     * has no "variables" key.
     */
    private VariableGroup variables = new VariableGroup(new HashMap<>(), new HashMap<>());

    protected LifecycleConfiguration(String name, String fileSource) {
        this.name = name;
        this.fileSource = fileSource;
    }

    protected void load(String fileSource, Map<String,Object> lifecycleConfig) throws ConfigurationException {
        // A null map leaves every field at its default instead of failing.
        if (lifecycleConfig == null) {
            return;
        }
        // A map with no "lifecycle" key also fails here, because its null value does not equal the
        // name.
        if (!getName().equals(lifecycleConfig.get("lifecycle"))) {
            throw new IllegalArgumentException(ZBuilderMessages.getMessage("Configuration_MISMATCHED_NAME", lifecycleConfig.get("lifecycle"), getName()));
        }
        this.comment = (String)lifecycleConfig.get("comment");
        if (lifecycleConfig.containsKey("cli")) {
            Map<String,Object> cliConfig = (Map<String,Object>)lifecycleConfig.get("cli");
            this.cliUsage = (String)cliConfig.get("usage");
            if (cliConfig.containsKey("options")) {
                List<Map<String,Object>> optionList = (List<Map<String,Object>>)cliConfig.get("options");
                for (Map<String, Object> option : optionList) {
                    Option.Builder optBuilder = Option.builder();
                    // An option needs at least a short or a long name; one with neither is logged
                    // as a warning and dropped, and the load continues.
                    boolean valid = false;
                    if (option.containsKey("option")) {
                        optBuilder.option((String)option.get("option"));
                        valid = true;
                    }
                    if (option.containsKey("longOption")) {
                        optBuilder.longOpt((String)option.get("longOption"));
                        valid = true;
                    }
                    // "hasArg" defaults to false when absent; when it is true, the option takes
                    // exactly one value.
                    boolean hasArg = option.containsKey("hasArg") ? (Boolean)option.get("hasArg") : false;
                    optBuilder.hasArg(hasArg);
                    if (hasArg) {
                        optBuilder.numberOfArgs(1);
                    }
                    if (option.containsKey("description")) {
                        optBuilder.desc((String)option.get("description"));
                    }
                    if (valid) {
                        options.add(optBuilder.build());
                    }
                    else {
                        logger.warn(ZBuilderMessages.getMessage("LifecycleConfiguration_CLI_MISSING_OPTION", getName()));
                    }
                }
            }
        }
        if (lifecycleConfig.containsKey("tasks")) {
            List<Object> tasks = (List<Object>)lifecycleConfig.get("tasks");
            // A "tasks" key with no value parses as null and is treated as an empty list.
            if (tasks == null) {
                tasks = new ArrayList<Object>();
            }
            for (Object taskObj : tasks) {
                if (taskObj instanceof String) {
                    TaskReferenceConfiguration task = new TaskReferenceConfiguration((String)taskObj, fileSource);
                    this.tasks.add(task);
                }
                else {
                    Map<String,Object> taskMap = (Map<String,Object>)taskObj;
                    String name = AbstractTaskConfiguration.getTaskName(taskMap);
                    String type = AbstractTaskConfiguration.getTaskType(taskMap);
                    // Only inline "task" entries are allowed here; any other type, "language"
                    // included, raises ConfigurationException.
                    if ("task".equals(type)) {
                        TaskConfiguration task = new TaskConfiguration(name, fileSource);
                        task.load(fileSource, taskMap);
                        this.tasks.add(task);
                    }
                    else {
                        throw new ConfigurationException(ZBuilderMessages.getMessage("LifecycleConfiguration_BAD_TASK_TYPE", type));
                    }
                }
            }
        }
        // Variables are loaded last, and the raw "variables" value is passed on even when the key
        // is absent.
        getVariables().load(fileSource, (List)lifecycleConfig.get("variables"));
    }

    public String getName() {
        return name;
    }

    public String getFileSource() {
        return fileSource;
    }

    public String getComment() {
        return comment;
    }

    public List<AbstractTaskConfiguration> getTasks() {
        return tasks;
    }

    public List<Option> getOptions() {
        return options;
    }

    public String getCliUsage() {
        return cliUsage;
    }

    public VariableGroup getVariables() {
        return variables;
    }
}
