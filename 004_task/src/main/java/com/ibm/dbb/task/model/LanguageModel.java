package com.ibm.dbb.task.model;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.configuration.AbstractTaskConfiguration;
import com.ibm.dbb.task.configuration.Condition;
import com.ibm.dbb.task.variables.internal.VariableGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A language block of the build configuration: the files it builds, the datasets it creates and the steps run
 * for each file. Built by {@link LanguageModelFactory}.
 */
public class LanguageModel extends AbstractTaskConfiguration implements ILanguageModel {

    public static final String TYPE = "language";

    private String comment;
    private Condition condition;
    private List<String> forFiles;
    private VariableGroup variables = new VariableGroup(new HashMap<>(), new HashMap<>());
    private List<Dataset> datasets = new ArrayList<Dataset>();
    private List<StepModel> steps = new ArrayList<StepModel>();

    protected LanguageModel(String name, String fileSource) {
        super(name, TYPE, fileSource);
    }

    @Override
    public String getComment() {
        return comment;
    }

    protected void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the condition, or null when the language has none
     */
    public Condition getCondition() {
        return condition;
    }

    protected void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public List<String> getForFiles() {
        return forFiles;
    }

    public void setForFiles(List<String> forFiles) {
        this.forFiles = forFiles;
    }

    public VariableGroup getVariableGroup() {
        return variables;
    }

    @Override
    public List<Dataset> getDatasets() {
        return datasets;
    }

    @Override
    public List<StepModel> getSteps() {
        return steps;
    }

    public interface IDataset {
        public String getName() throws BuildException;

        public String getOptions() throws BuildException;
    }

    /**
     * A dataset created before the language's files are built: its name and allocation options.
     */
    public static class Dataset implements IDataset {
        private String name;
        private String options;

        public Dataset(String name, String options) {
            this.name = name;
            this.options = options;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getOptions() {
            return options;
        }
    }
}
