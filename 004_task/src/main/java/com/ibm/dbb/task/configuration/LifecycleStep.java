/*
 * Walks one entry of a lifecycle, which is either a single task or a stage, and yields a
 * TaskVariables for each task to run. position counts how many items next has returned: a plain
 * task yields once, and a stage yields once per entry in its task list. subTask remembers the
 * stage entry most recently returned, after it has been resolved through the build configuration.
 * constructVariables assembles the variable groups in a fixed order: any application task
 * override, then the task's or language's own variables, then the lifecycle's variables, and last
 * the build configuration's variables.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.BuildContext;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.model.LanguageModel;
import com.ibm.dbb.task.variables.internal.VariableGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an iterator for tasks in the lifecycle
 *
 * For each task of the current task or stage it constructs the
 * TaskVariables from the variable groups associated with that task.
 */
public class LifecycleStep implements Iterator<TaskVariables> {

    private static final Logger logger = LoggerFactory.getLogger(LifecycleStep.class);

    private BuildConfiguration buildConfiguration;
    private LifecycleConfiguration lifecycleConfiguration;
    private BuildContext buildContext;
    private AbstractTaskConfiguration taskOrStage;
    private AbstractTaskConfiguration subTask;
    /**
     * Zero until the first call to next, which hasNext and getTask both rely on; for a stage it is
     * the index of the next task to yield.
     */
    private int position = 0;

    protected LifecycleStep(BuildConfiguration buildConfiguration, LifecycleConfiguration lifecycleConfiguration, BuildContext buildContext, AbstractTaskConfiguration taskOrStage) {
        this.buildConfiguration = buildConfiguration;
        this.lifecycleConfiguration = lifecycleConfiguration;
        this.buildContext = buildContext;
        this.taskOrStage = taskOrStage;
    }

    public boolean isStage() {
        // Decided by the type string, so an entry counts as a stage only when its type is exactly
        // "stage".
        return taskOrStage.getType().equals("stage");
    }

    public String getStageName() {
        if (!isStage()) {
            return null;
        }
        return this.taskOrStage.getName();
    }

    public boolean isStageEmpty() {
        return isStage() && ((StageConfiguration)taskOrStage).getTasks().size() == 0;
    }

    public StageConfiguration getStage() {
        if (!isStage()) {
            return null;
        }
        return(StageConfiguration)taskOrStage;
    }

    public AbstractTaskConfiguration getTask() {
        // Returns null before the first next. For a stage it returns the resolved entry just
        // yielded, and for a plain task it returns the task itself once next has run. An empty
        // stage keeps returning null.
        if (subTask != null) {
            return subTask;
        }
        else if (position != 0) {
            return taskOrStage;
        }
        else {
            return null;
        }
    }

    @Override
    public TaskVariables next() {
        if (!isStage()) {
            position++;
            return constructVariables(taskOrStage);
        }
        else {
            subTask =((StageConfiguration)taskOrStage).getTasks().get(position);
            position++;
            // Stage entries may be name references; resolving replaces them before variables are
            // built, since constructVariables accepts only the "task" and "language" types.
            subTask = buildConfiguration.resolveTask(subTask);
            return constructVariables(subTask);

        }
    }

    @Override
    public boolean hasNext() {
        if (isStage()) {
            return position < ((StageConfiguration)taskOrStage).getTasks().size();
        }
        else {
            // A plain task has exactly one step, so this is true only before the first next.
            return position == 0;
        }
    }

    public TaskVariables constructVariables(AbstractTaskConfiguration task) {
        logger.debug(ZBuilderMessages.getMessage("Configuration_CONSTRUCT_VARIABLES", task.getName()));
        TaskVariables variablesObj;
        List<VariableGroup> variables;
        if (task.getType().equals("task")) {
            TaskConfiguration taskObj = (TaskConfiguration)task;
            variables = new ArrayList<VariableGroup>();
            // Check if there are any task overrides for this task
            if(buildConfiguration.getApplicationConfiguration() != null) {
                TaskOverrideConfiguration taskOverride = buildConfiguration.getApplicationConfiguration().getTaskOverrides().get(task.getName());
                // For a plain task, an override is used only if it carries variables; its sources
                // are ignored here.
                if (taskOverride != null && taskOverride.getVariables().size() > 0) {
                    variables.add(taskOverride.getVariables());
                }
            }
            variables.add(taskObj.getVariables());
            variables.add(lifecycleConfiguration.getVariables());
            variables.add(buildConfiguration.getVariables());
            // The groups are passed in list order, with the override first and the build
            // configuration last.
            variablesObj = new TaskVariables(true, true, buildContext, variables.toArray(new VariableGroup[variables.size()]));
            return variablesObj;
        }
        else if (task.getType().equals("language")) {
            LanguageModel languageObj = (LanguageModel)task;
            variables = new ArrayList<VariableGroup>();
            // Check if there are any task overrides for this task
            if(buildConfiguration.getApplicationConfiguration() != null) {
                TaskOverrideConfiguration taskOverride = buildConfiguration.getApplicationConfiguration().getTaskOverrides().get(task.getName());
                if (taskOverride != null) {
                    if (taskOverride.getVariables().size() > 0) {
                        variables.add(taskOverride.getVariables());
                    }
                    if (taskOverride.getSources() != null) {
                        // Override sources are written into the language model itself, so the
                        // change stays on that object after this step.
                        languageObj.setForFiles(taskOverride.getSources());
                    }
                }
            }
            // Add in configuration variables
            variables.add(languageObj.getVariableGroup());
            variables.add(lifecycleConfiguration.getVariables());
            variables.add(buildConfiguration.getVariables());
            // construct the variables
            variablesObj = new TaskVariables(true, true, buildContext, variables.toArray(new VariableGroup[variables.size()]));
            return variablesObj;
        }
        // Any other type ends here, including an unresolved reference or a nested stage.
        throw new RuntimeException("No task type matched for '" + task.getType() + "'");
    }
}
