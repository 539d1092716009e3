package com.ibm.dbb.task.model;

import com.ibm.dbb.task.TaskVariables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * Wraps a model so that its values are read with their variable references resolved.
 */
public class ModelUtils {

    /**
     * @see #proxyObject(Object, Class, TaskVariables, String)
     */
    public static Object proxyObject(Object model, Class<?> modelClass, TaskVariables config) {
        return proxyObject(model, modelClass, config, null);
    }

    /**
     * Returns a proxy implementing the interfaces of the model class. Each call runs on the model, and a String,
     * List or Map result has its "${...}" references replaced from the variables, as seen for the build file
     * when one is given. Other results are returned as they are.
     *
     * @param model the model
     * @param modelClass the model's class, whose interfaces the proxy implements
     * @param config the variables that resolve the references
     * @param buildFile the file being built, or null
     * @return the proxy
     */
    public static Object proxyObject(Object model, Class<?> modelClass, TaskVariables config, String buildFile) {
        return Proxy.newProxyInstance(modelClass.getClassLoader(), modelClass.getInterfaces(), (proxy, method, args) -> {
            Object result;
            try {
                result = method.invoke(model, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getDeclaringClass() == Object.class || !(result instanceof String || result instanceof List || result instanceof Map)) {
                return result;
            }
            return buildFile != null ? config.replaceReferences(result, buildFile) : config.replaceReferences(result);
        });
    }
}
