/*
 * Represents a stage: a named group of tasks with an optional comment and a condition. load checks
 * the map's name against this stage, loads the condition, and then turns each list entry into a
 * task object in order. Strings become TaskReferenceConfiguration entries, "task" maps become
 * loaded TaskConfiguration objects, and "language" maps are built by LanguageModelFactory. Any
 * other type throws ConfigurationException.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.model.LanguageModel;
import com.ibm.dbb.task.model.LanguageModelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StageConfiguration extends AbstractTaskConfiguration {

    public static final String TYPE = "stage";

    private String comment;
    /**
     * Keeps the tasks in written order; LifecycleStep walks this list by index.
     */
    private List<AbstractTaskConfiguration> tasks = new ArrayList<AbstractTaskConfiguration>();
    private Condition condition = new Condition();

    protected StageConfiguration(String name, String fileSource) {
        super(name, TYPE, fileSource);
    }

    protected void load(String fileSource, Map<String,Object> stageConfig) throws BuildException {
        if (stageConfig == null) {
            return;
        }
        compareTaskNames(stageConfig);
        this.comment = (String)stageConfig.get("comment");
        this.condition.load(stageConfig.get("condition"));
        List<Object> taskList = (List<Object>)stageConfig.get("tasks");
        // A "tasks" key that is absent or has no value gives a stage with no tasks rather than an
        // error.
        if (taskList == null) {
            taskList = new ArrayList<Object>();
        }
        for(Object taskObj : taskList) {
            if (taskObj instanceof String) {
                TaskReferenceConfiguration task = new TaskReferenceConfiguration((String)taskObj, fileSource);
                this.tasks.add(task);
            }
            else {
                Map<String,Object> taskMap = (Map<String,Object>)taskObj;
                String type = AbstractTaskConfiguration.getTaskType(taskMap);
                if ("task".equals(type)) {
                    // The name is read straight from the "task" key here, rather than through
                    // getTaskName.
                    String name = (String)taskMap.get("task");
                    TaskConfiguration task = new TaskConfiguration(name, fileSource);
                    task.load(fileSource, taskMap);
                    this.tasks.add(task);
                }
                else if ("language".equals(type)) {
                    // A language entry is stored as the model the factory returns, with no
                    // separate load step.
                    LanguageModel language = LanguageModelFactory.createModel(fileSource, taskMap);
                    this.tasks.add(language);
                }
                else {
                    throw new ConfigurationException(String.format("Task name key could not be recognized in map object: %s", taskMap));
                }
            }
        }
    }

    public List<AbstractTaskConfiguration> getTasks() {
        return tasks;
    }

    public String getComment() {
        return comment;
    }

    public Condition getCondition() {
        return condition;
    }

}
