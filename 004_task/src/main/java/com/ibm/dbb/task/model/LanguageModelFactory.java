package com.ibm.dbb.task.model;

import com.ibm.dbb.task.configuration.Condition;
import com.ibm.dbb.task.configuration.ConfigurationException;

import java.util.List;
import java.util.Map;

/**
 * Builds a {@link LanguageModel} from a language block of the build configuration: "language" (the name),
 * "comment", "condition", "forFiles", "variables", "datasets" (name, options) and "steps".
 */
public class LanguageModelFactory {

    @SuppressWarnings("unchecked")
    public static LanguageModel createModel(String fileSource, Map<String, Object> languageMap) throws ConfigurationException {
        LanguageModel language = new LanguageModel((String) languageMap.get("language"), fileSource);
        language.setComment((String) languageMap.get("comment"));
        if (languageMap.get("condition") != null) {
            language.setCondition(new Condition(languageMap.get("condition")));
        }
        // One pattern may be given as a plain string.
        Object forFiles = languageMap.get("forFiles");
        language.setForFiles(forFiles instanceof String ? List.of((String) forFiles) : (List<String>) forFiles);
        language.getVariableGroup().load(fileSource, (List<Map<String, Object>>) languageMap.get("variables"));
        language.getDatasets().addAll(StepModel.list(languageMap.get("datasets"),
            dataset -> new LanguageModel.Dataset((String) dataset.get("name"), (String) dataset.get("options"))));
        language.getSteps().addAll(StepModel.list(languageMap.get("steps"), step -> new StepModel(fileSource, step)));
        return language;
    }
}
