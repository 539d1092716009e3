package com.ibm.dbb.task.model;

import com.ibm.dbb.build.BuildException;

import java.util.List;

/**
 * The language definition as read through {@link ModelUtils#proxyObject}, with its references resolved.
 */
public interface ILanguageModel {

    public String getName() throws BuildException;

    public String getComment() throws BuildException;

    /**
     * @return the file patterns of the language, or null for every file
     */
    public List<String> getForFiles() throws BuildException;

    public List<LanguageModel.Dataset> getDatasets() throws BuildException;

    public List<StepModel> getSteps() throws BuildException;
}
