/*
 * Holds build variables in one map: setVariable overwrites any earlier value for a key, and
 * getVariable returns null both for absent keys and for keys stored with a null value.
 */
package com.ibm.dbb.task.configuration;

import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for holding the variable values of the current build.
 */
public class BuildContext implements TypableVariable {
    private static final Logger logger = LoggerFactory.getLogger(BuildContext.class);

    private Map<String, Object> variables = new HashMap<>();

    @Override
    public Object getVariable(String key) {
        Object value = this.variables.get(key);
        // The containsKey check logs a stored null value but skips logging for an absent key.
        if (this.variables.containsKey(key)) {
            logger.trace(ZBuilderMessages.getMessage("BuildContext_SEARCH_RETURN", value));
        }
        return value;
    }

    public boolean contains(String key) {
        return this.variables.containsKey(key);
    }

    public void setVariable(String key, Object value) {
        variables.put(key, value);
    }
}
