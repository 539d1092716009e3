package com.ibm.dbb.task.configuration;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.framework.Evaluate;
import com.ibm.dbb.task.framework.Orchestrator;
import com.ibm.dbb.task.internal.ZBuilderMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for variable resolution over an ordered list of
 * {@link VariableGroup} objects. The groups are searched from highest
 * to lowest priority, and <code>${key}</code> references inside values
 * are resolved through the default getter.
 */
public abstract class AbstractVariables implements TypableVariable {
    private static final Logger logger = LoggerFactory.getLogger(AbstractVariables.class);
    /**
     * Matches a ${key} whose key holds no further "${", taking the shortest key. In "${a${b}}" the
     * match cannot start at the outer "${", so "${b}" is matched first and nested references
     * resolve from the inside out. An empty "${}" never matches.
     */
    private static final Pattern pattern = Pattern.compile("(?<referenceGroup>\\$\\{(?<keyGroup>((?!\\$\\{).)+?)\\})");

    private List<VariableGroup> lookupOrder = new LinkedList<>();

    private Set<String> restrictedKeys = null;
    
    protected ReferenceMetadata referenceMetadata = new ReferenceMetadata();

    /**
     * {@link AbstractVariables} constructor; expects an ordered list
     * of {@link VariableGroup} objects in descending order, with the 
     * expectation that this list of {@link VariableGroup} objects will be
     * scanned in order during a variable lookup. Null groups are not allowed.
     * @param variables <code>VariableGroup</code> in the ordered variable group
     */
    protected AbstractVariables(VariableGroup... variables) {
        for (VariableGroup group : variables) {
            if (group == null) {
                // Lookups and validation read each group without a null check. Index 0 is the
                // highest priority.
                throw new IllegalArgumentException(ZBuilderMessages.getMessage("Configuration_NULL_DISALLOWED", "Variable Groups"));
            } else {
                getLookupOrder().add(group);
            }
        }
    }
    
    /**
     * Replace a group at a particular index with a new group.
     * 
     * @param index the index in the lookup order at which the pre-created group should be inserted
     * @param group the group to insert
     * @throws ConfigurationException if a restricted key is redefined in a higher priority layer
     */
    protected void setGroup(int index, VariableGroup group) throws ConfigurationException {
        // If restricted fields have been validated already, remove the restricted keys of this group and the groups before it
        if (restrictedKeys != null) {
            // A group cannot redefine a key restricted lower down without failing validation.
            // Removing the restricted keys of groups 0..index therefore drops only what the
            // replaced group and the groups above it contributed.
            for (int i=0; i<=index; i++) {
                VariableGroup lowerGroup = lookupOrder.get(i);
                if (lowerGroup.getVariables() != null) {
                    for (Map.Entry<String, VariableValue> entry : lowerGroup.getVariables().entrySet()) {
                        if (entry.getValue().isRestricted()) {
                            restrictedKeys.remove(entry.getKey());
                        }
                    }
                }
                if (lowerGroup.getFileVariables() != null) {
                    for (Map.Entry<String, FileVariableValue> entry : lowerGroup.getFileVariables().entrySet()) {
                        if (entry.getValue().isRestricted()) {
                            restrictedKeys.remove(entry.getKey());
                        }
                    }
                }
            }
        }
        // Replaces in place; the list size never changes, so index must already exist.
        lookupOrder.set(index, group);

        // Redo restricted fields validation
        // If the list has not yet been validated, we will validate the entire list
        // If the list has been validated, we will validate from this layer up to the first one
        if (restrictedKeys == null) {
            restrictedKeys = new HashSet<>();
            // With no earlier validation, every group is checked, starting from the lowest.
            index = lookupOrder.size() - 1;
        }
        // Rechecks from the replaced group up to the highest, so the new group and those above it
        // are tested against the keys restricted lower down. Groups below index are unchanged and
        // keep their keys.
        for (int i=index; i>=0; i--) {
            VariableGroup lowerGroup = lookupOrder.get(i);
            restrictedKeys.addAll(getRestrictedKeys(lowerGroup, i+1));
        }
    }

    /**
     * Get the lookup order of this AbstractVariables object. The
     * returned list is modifiable.
     * @return the lookup order <code>List</code>
     */
    protected List<VariableGroup> getLookupOrder() {
        return this.lookupOrder;
    }

    /**
     * Rebuild the set of restricted keys, walking the {@link VariableGroup}s from lowest to highest priority.
     * A key marked as restricted in a group may not be defined again in any higher priority group.
     * 
     * @throws ConfigurationException if a restricted key is redefined in a higher priority layer
     */
    public void validateRestrictedFields() throws ConfigurationException {
        // Lookup order is from highest to lowest priority
        if (restrictedKeys == null) {
            // The set must be non-null before getRestrictedKeys runs, because isRestricted would
            // otherwise call back into this method without end.
            restrictedKeys = new HashSet<>();
        }
        restrictedKeys.clear();
        // Walks from the lowest priority group (the last index) upward. Each group is checked only
        // against keys restricted by the groups below it, and its own restricted keys are added
        // afterwards. Layer numbers in messages are i+1, so the highest priority group is layer 1.
        for (int i=lookupOrder.size()-1; i>=0; i--) {
            VariableGroup group = lookupOrder.get(i);
            restrictedKeys.addAll(getRestrictedKeys(group, i+1));
        }
    }

    /**
     * Throws when this group defines any key, restricted or not, that a lower group has
     * restricted. Keys this group restricts are collected but not checked against the group
     * itself, since they join the shared set only after the scan.
     */
    private Set<String> getRestrictedKeys(VariableGroup group, int layerNum) throws ConfigurationException {
        Set<String> restrictedKeys = new HashSet<>();

        if (group.getVariables() != null) {
            for (Map.Entry<String, VariableValue> entry : group.getVariables().entrySet()) {
                if (isRestricted(entry.getKey())) {
                    throw new ConfigurationException(ZBuilderMessages.getMessage("AbstractVariables_RESTRICTED_KEY_CHECK", layerNum, entry.getKey()));
                }

                if (entry.getValue().isRestricted()) {
                    restrictedKeys.add(entry.getKey());
                }
            }
        }

        if (group.getFileVariables() != null) {
            for (Map.Entry<String, FileVariableValue> entry : group.getFileVariables().entrySet()) {
                if (isRestricted(entry.getKey())) {
                    throw new ConfigurationException(ZBuilderMessages.getMessage("AbstractVariables_RESTRICTED_KEY_CHECK", layerNum, entry.getKey()));
                }

                if (entry.getValue().isRestricted()) {
                    restrictedKeys.add(entry.getKey());
                }
            }
        }

        return restrictedKeys;
    }

    /**
     * Report whether a key is restricted or not. If restricted keys have not yet been validated,
     * this will do so prior to verifying the restriction state of the key.
     * @param key the key to check for restrictions
     * @return whether the key is restricted or not
     * @throws ConfigurationException thrown if a restricted key is redefined in a higher priority layer
     */
    public boolean isRestricted(String key) throws ConfigurationException {
        // Validation runs lazily on the first query, so this can throw if the configuration breaks
        // a restriction.
        if (restrictedKeys == null) {
            validateRestrictedFields();
        }

        return restrictedKeys.contains(key);
    }

    /**
     * Retrieve the getter that gets a basic variable from the default variable scope.
     * It is used by {@link #getVariable(String)} to resolve references.
     * @return the default variable getter
     */
    protected abstract Function<String, Object> getDefaultGetter();

    /**
     * Get the value for a particular key, depending on the lookup order
     * provided to this <code>AbstractVariables</code> object, with references
     * in the value resolved.
     * @param key the <code>String</code> key for the value
     * @return the <code>Object</code> identified by the key
     * @throws BuildException when using variables results in an error
     */
    @Override
    public Object getVariable(String key) throws BuildException {
        logger.trace(ZBuilderMessages.getMessage("AbstractVariables_BASIC_SEARCH", key));
        VariableValue value = getVariableValue(key);

        // value is the raw VariableValue, or null when no group defines the key, which yields
        // null. It is constructed through the default getter, so that getter must implement
        // VariableFunction.
        return replaceReferences(key, value);
    }


    protected VariableValue getVariableValue(String key) {
        // The first group holding the key wins, even when a lower group holds it too. The
        // VariableValue is returned unconstructed.
        for (VariableGroup group : lookupOrder) {
            Map<String, VariableValue> variables = group.getVariables();
            if (variables != null && variables.containsKey(key)) {
                VariableValue value = variables.get(key);
                logger.trace(ZBuilderMessages.getMessage("AbstractVariables_SEARCH_RETURN", value.getValue(), value.getType(), value.getFileSource()));
                return value;
            }
        }

        return null;
    }

    /**
     * Set the value for a particular key. The value is written to the
     * highest-priority group that has a variable map, updating the existing
     * entry there or adding a new one.
     * If a restricted variable is attempted to be set, a <code>ConfigurationException</code>
     * will be thrown
     * @param key the <code>String</code> key for the value
     * @param value the <code>Object</code> to write into the variable
     * @return <code>true</code> when the value was updated in any scope; false otherwise
     * @throws ConfigurationException when the key is restricted
     */
    public boolean setVariable(String key, Object value) throws ConfigurationException {
        // Get what is running
        String fileSource = Orchestrator.getLastExecutedTask();

        // The check comes before any write, so a restricted key is never written to any group.
        if (isRestricted(key)) {
            throw new ConfigurationException(ZBuilderMessages.getMessage("AbstractVariables_RESTRICTED_KEY_WRITE", key));
        }

        // Only the highest priority group with a non-null map is written to. An existing entry
        // there is updated, otherwise a new one is added, and lower groups are never touched. The
        // method returns false only when no group has a map, including an empty lookup order.
        for (VariableGroup group : lookupOrder) {
            Map<String, VariableValue> variables = group.getVariables();
            if (variables == null) {
                continue;
            }
            if (variables.containsKey(key)) {
                VariableValue variableValue = variables.get(key);
                variableValue.setValue(value, fileSource);
                return true;
            }
            VariableValue variableValue = new VariableValue(value, fileSource);
            variables.put(key, variableValue);
            return true;
        }

        logger.warn(ZBuilderMessages.getMessage("AbstractVariables_NO_WRITE_LAYER", fileSource));
        return false;
    }

    /**
     * Check if the variables object contains the provided key.
     * NOTE: this method does not perform any {@link #constructVariableValue(VariableValue)} calls on the discovered {@link VariableValue} object.
     * As such, it is possible that a {@link VariableValue} will exist on an object without having a true value, and this method will return true.
     * @param key the key to check for
     * @return whether the key has an entry in any of the maps
     */
    public boolean contains(String key) {
        return getVariableValue(key) != null;
    }

    /**
     * Construct a {@link VariableValue} object to get an actual object value. This method may be overridden to handle
     * the advanced variable types according to your implementation of this class. The default processing handles
     * {@link VariableValue.ConditionalType#APPEND} and {@link VariableValue.ConditionalType#SELECT} conditional variable value sets.
     * @param value the {@link VariableValue} object to process
     * @return the processed object.
     * @throws BuildException when evaluating a condition or building an appended value fails
     */
    protected Object constructVariableValue(VariableValue value) throws BuildException {
        if (value == null) {
            return null;
        }

        if (value.getType() == VariableValue.ConditionalType.SELECT) {
            Object selectValue = value.getValue();
            // Process the conditional values looking for a match
            for (VariableValue.Conditional condition : value.getConditionalValues()) {
                // Conditions are tried in order against this object and the first that passes
                // wins; if none passes, the base value is returned.
                if (Evaluate.eval(this, condition.getCondition())) {
                    selectValue = condition.getValue();
                    break;
                }
            }

            logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE", VariableValue.ConditionalType.SELECT, selectValue));
            return selectValue;
        } else if (value.getType() == VariableValue.ConditionalType.APPEND) {
            // A null base value starts the result empty. For example with delimiter ",", base "a"
            // and passing values "b" and "c" give "a,b,c". A null base gives "b,c", and a null
            // base with nothing passing gives an empty string.
            String startString = stringifyAppendValue(value.getValue() == null ? "" : value.getValue(), value.getDelimiter());
            StringBuilder appendValue = new StringBuilder(startString);
            
            // If the base value is null, we shouldn't add a delimiter until we actually have content to append.
            // However, if the base value is not null but the first conditional to pass is null, we do need a delimiter
            boolean isFirstMatch = true;

            // Append the value of every conditional whose condition passes
            for (VariableValue.Conditional condition : value.getConditionalValues()) {
                // Every condition is evaluated, unlike SELECT which stops at the first match.
                if (Evaluate.eval(this, condition.getCondition())) {
                    if (isFirstMatch && value.getValue() == null) {
                        isFirstMatch = false;
                    } else {
                        appendValue.append(value.getDelimiter());
                    }

                    String appendString = stringifyAppendValue(condition.getValue(), value.getDelimiter());
                    appendValue.append(appendString);
                }
            }

            logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE", VariableValue.ConditionalType.APPEND, appendValue));
            return appendValue.toString();
        } else {
            return value.getValue();
        }
    }

    /**
     * A null value becomes the text "null" and Maps are rejected. Lists are flattened and joined
     * with the delimiter; for example ["a", ["b", null]] with ";" gives "a;b;null". Anything else
     * is its toString().
     */
    protected String stringifyAppendValue(Object value, String delimiter) throws ConfigurationException {
        if (value instanceof VariableValue) {
            throw new IllegalArgumentException("A VariableValue object is not supported at this level.");
        } else if (value == null) {
            value = "null";
        }

        // Prevent appending a Map
        if (Map.class.isAssignableFrom(value.getClass())) {
            throw new ConfigurationException("A Map type cannot be used in an appended variable.");
        }
        if (List.class.isAssignableFrom(value.getClass())) {
            List<Object> flattenedList = flattenList((List) value);
            StringBuilder appendString = new StringBuilder();
            for (Object item : flattenedList) {
                if (item == null) {
                    item = "null";
                }
                if (Map.class.isAssignableFrom(item.getClass())) {
                    throw new ConfigurationException("A Map type cannot be used in an appended variable.");
                }
                appendString.append(item.toString());
                appendString.append(delimiter);
            }
            // Delete the trailing delimiter
            if (appendString.length()>0) {
                // Removes the one trailing delimiter left by the loop; an empty list gives an
                // empty string.
                appendString.delete(appendString.length()-delimiter.length(), appendString.length());
            }
            value = appendString;
        }

        return value.toString();
    }
    
    /**
     * Flatten a nested list of objects.
     * @param list the list containing the potentially nested lists and non-list objects
     * @return the resulting flattened <code>List<Object></code> list
     */
    private static List<Object> flattenList(List<Object> list) {
        // Depth-first, so order is kept and nulls stay in place; for example [a, [b, [c]]] becomes
        // [a, b, c].
        List<Object> flattenedList = new ArrayList<>();
        for (Object item : list) {
            if (item == null) {
                flattenedList.add(null);
            } else if (List.class.isAssignableFrom(item.getClass())) {
                flattenedList.addAll(flattenList((List) item));
            } else {
                flattenedList.add(item);
            }
        }
        
        return flattenedList;
    }

    /**
     * Given a Java object, replace all references with the
     * corresponding values from the default getter. 
     * @param key the key that should be excluded from reference lookups (used for handling circular references)
     * @param value the object to convert; in the case of a <code>String</code> object that is a direct
     * reference to a map, a <code>Map</code> object will be returned
     * @return the converted value
     * @throws BuildException when resolving a reference fails
     */
    protected Object replaceReferences(String key, Object value) throws BuildException {
        // The key is passed so that a value referring back to its own key is detected as circular.
        return replaceReferences(key, value, getDefaultGetter(), referenceMetadata);
    }

    /**
     * Replace all references in a value that was not taken from this object, using the default getter.
     * @param value the object to convert
     * @return the converted value
     * @throws BuildException when resolving a reference fails
     */
    public Object replaceReferences(Object value) throws BuildException {
        return replaceReferences(null, value, getDefaultGetter(), referenceMetadata);
    }

    /**
     * Given a Java object, replace all references with the
     * corresponding values from the provided getter.
     * @param key the key that should be excluded from reference lookups (used for handling circular references)
     * @param value the object to convert; in the case of a <code>String</code> object that is a direct
     * reference to a map, a <code>Map</code> object will be returned
     * @param getter the variable getter to get variables and to construct nested objects on
     * @return the converted value
     * @throws BuildException when resolving a reference fails
     */
    public static Object replaceReferences(String key, Object value, Function<String, Object> getter)
            throws BuildException {
        // With no metadata, unresolved references are only logged, not recorded.
        return replaceReferences(key, value, getter, null);
    }

    protected static Object replaceReferences(String key, Object value, Function<String, Object> getter,
            ReferenceMetadata metadata) throws BuildException {
        if (metadata != null) {
            // Clears the flag before each top-level resolution, so it reports only the most recent
            // call.
            metadata.anyUnresolved(false);
        }

        // Start with a comma delimiter and no keys in use
        return replaceReferences(key, value, ",", new ArrayList<String>(), getter, metadata);
    }

    /**
     * Walks a value recursively and builds new lists and maps rather than changing the input.
     * keysInUse is a stack of the keys being expanded on the current chain; every path that pushes
     * a key pops it again before returning normally.
     */
    private static Object replaceReferences(String key, Object value, String delimiter,
                                            List<String> keysInUse, Function<String, Object> getter,
                                            ReferenceMetadata metadata) throws BuildException {
        // There is nothing to import
        if (value == null) {
            return null;
        }

        // This happens if the value is directly referenced from a VariableValue, and may be a
        // more detailed object such as a Map
        if (value instanceof VariableValue) {
            // A VariableValue can only be turned into a real value by a getter that also
            // implements VariableFunction; any other getter raises a BuildException. A delimiter
            // set on the value replaces the inherited one for everything beneath it.
            if (VariableFunction.class.isAssignableFrom(getter.getClass())) {
                VariableValue variableValue = (VariableValue) value;
                if (variableValue.getDelimiter() != null) {
                    delimiter = variableValue.getDelimiter();
                }
                value = ((VariableFunction) getter).constructVariableValue(variableValue);
            } else {
                throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_VARIABLE_GETTER_MUST_IMPLEMENT", VariableFunction.class.getName()));
            }
        }

        Class<?> targetClass = getReplaceableClasses(value);
        if (targetClass == null) {
            // Values other than String, List and Map, such as numbers or booleans, hold no
            // references and are returned unchanged.
            return value;
        }

        logger.trace(ZBuilderMessages.getMessage("AbstractVariables_REFERENCE_REPLACEMENT_START", value));

        // Prevent circular references. This only cares about direct recursive chains
        if (key != null) {
            // Only keys on the current chain are caught. A value that leads back to its own key is
            // returned unexpanded and flagged as unresolved.
            if (keysInUse.contains(key)) {
                logger.warn(ZBuilderMessages.getMessage("AbstractVariables_CIRCULAR_REFERENCE", key, value));
                if (metadata != null) {
                    metadata.anyUnresolved(true);
                }
                return value;
            }
            keysInUse.add(key);
        }

        if (targetClass.equals(String.class)) {
            // A String that is a single reference may resolve to a non-String object
            Object returnObj = doReplacement((String) value, delimiter, keysInUse, getter, metadata);
            if (key != null) {
                // Pops the key this call pushed, so references resolved later on the same chain
                // may use it again.
                keysInUse.remove(keysInUse.size() - 1);
            }
            return returnObj;
        } else if (List.class.isAssignableFrom(targetClass)) {
            List<Object> returnList = new ArrayList<>();
            for (Object obj : (List) value) {
                if (obj == null) {
                    returnList.add(null);
                } else if (obj instanceof String) {
                    returnList.add(doReplacement((String) obj, delimiter, keysInUse, getter, metadata));
                } else if (List.class.isAssignableFrom(obj.getClass())) {
                    // Nested lists and maps are expanded with a null key, so they add nothing to
                    // the chain.
                    returnList.add(replaceReferences(null, obj, delimiter, keysInUse, getter, metadata));
                } else if (Map.class.isAssignableFrom(obj.getClass())) {
                    returnList.add(replaceReferences(null, obj, delimiter, keysInUse, getter, metadata));
                } else {
                    returnList.add(obj);
                }
            }
            if (key != null) {
                keysInUse.remove(keysInUse.size() - 1);
            }
            return returnList;
        } else if (Map.class.isAssignableFrom(targetClass)) {
            // LinkedHashMap keeps the entries in the input map's iteration order.
            Map<String, Object> returnMap = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                if (entry.getValue() == null) {
                    returnMap.put(entry.getKey(), null);
                } else if (entry.getValue() instanceof String) {
                    returnMap.put(entry.getKey(), doReplacement((String) entry.getValue(), delimiter, keysInUse, getter, metadata));
                } else if (List.class.isAssignableFrom(entry.getValue().getClass())) {
                    returnMap.put(entry.getKey(), replaceReferences(null, entry.getValue(), delimiter, keysInUse, getter, metadata));
                } else if (Map.class.isAssignableFrom(entry.getValue().getClass())) {
                    returnMap.put(entry.getKey(), replaceReferences(null, entry.getValue(), delimiter, keysInUse, getter, metadata));
                } else {
                    returnMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (key != null) {
                keysInUse.remove(keysInUse.size() - 1);
            }
            return returnMap;
        }

        return null;
    }


    private static Object doReplacement(String value, String delimiter, List<String> keysInUse,
            Function<String, Object> getter, ReferenceMetadata metadata) throws BuildException {
        return doReplacement(value, delimiter, 0, keysInUse, getter, metadata);
    }

    private static Object doReplacement(String value, String delimiter, int start, List<String> keysInUse,
            Function<String, Object> getter, ReferenceMetadata metadata) throws BuildException {
        final String keyGroup = "keyGroup";

        // Remove whitespaces in prior to string replacement.
        value = value.trim();

        // Start the matcher at the given position so earlier references are not checked again
        Matcher matcher = pattern.matcher(value);
        if (matcher.find(start)) {

            // A reference preceded by an odd number of backslashes is escaped: one backslash is dropped
            // and the search continues after the reference. With an even number the reference is expanded.
            if ((matcher.start() != 0) && (value.charAt(matcher.start()-1)=='\\')) {
                // Counts the whole run of backslashes directly before the reference, stopping at
                // the start of the string.
                int i=matcher.start()-1;
                int count=0;
                while(i>=0 && value.charAt(i)=='\\') {
                    count++;
                    i--;
                }
                // We have an odd number of escapes, so drop the current one and move on
                if (count%2 == 1) {
                    StringBuilder result = new StringBuilder(value);
                    result.deleteCharAt(matcher.start()-1);
                    // Deleting one backslash shifts the reference left by one, so the search
                    // resumes at end()-1, just past the now literal reference. For example
                    // "x\${a}" yields "x${a}" unexpanded, while "x\\${a}" keeps both backslashes
                    // and expands the reference.
                    return doReplacement(result.toString(), delimiter, matcher.end()-1, keysInUse, getter, metadata);
                }
            }
            String key = matcher.group(keyGroup);
            logger.trace(ZBuilderMessages.getMessage("AbstractVariables_REFERENCE_REPLACEMENT_KEY", key, value));

            // Prevent a recursive reference
            if (keysInUse.contains(key)) {
                logger.warn(ZBuilderMessages.getMessage("AbstractVariables_CIRCULAR_REFERENCE", key, value));
                if (metadata != null) {
                    metadata.anyUnresolved(true);
                }

                // A key already on the chain is left as literal text and the search moves past it,
                // so the rest of the string is still expanded.
                return doReplacement(value, delimiter, matcher.end(), keysInUse, getter, metadata);
            }

            // If a single reference is found, return its raw value
            if (matcher.start() == 0 && matcher.end() == value.length()) {
                // A string that is exactly one reference returns the referenced object itself, so
                // a List, Map or number survives intact. The key is passed on so the referenced
                // value's own references are checked for cycles. A null from the getter counts as
                // undefined: the reference text is returned and flagged.
                Object singleLineValue = getter.apply(key);
                // If the referenced key is undefined, then there was an unresolved reference
                if (singleLineValue == null) {
                    if (metadata != null) {
                        metadata.anyUnresolved(true);
                    }
                    return value;
                } else {
                    return replaceReferences(key, singleLineValue, delimiter, keysInUse, getter, metadata);
                }
            }

            // Replace reference allowing for variable substitution to occur
            Object refValue = getter.apply(key);
            // Keeps the incoming delimiter for the rest of the string, since the lines below may
            // replace delimiter with the one set on the referenced VariableValue.
            String tempDelimiter = delimiter;

            if (refValue instanceof VariableValue) {
                if (VariableFunction.class.isAssignableFrom(getter.getClass())) {
                    VariableValue variableValue = (VariableValue) refValue;
                    if (variableValue.getDelimiter() != null) {
                        delimiter = variableValue.getDelimiter();
                    }
                    refValue = ((VariableFunction) getter).constructVariableValue(variableValue);
                } else {
                    throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_VARIABLE_GETTER_MUST_IMPLEMENT", VariableFunction.class.getName()));
                }
            }

            if (refValue != null && !Map.class.isAssignableFrom(refValue.getClass())) {
                // Handling the case when concatenating a list, stringify it first
                if (List.class.isAssignableFrom(refValue.getClass())) {
                    // Lists are joined with the delimiter in flattened order, with nulls as "null"
                    // and Map items left out with a warning. For example ["a", ["b", null]] with
                    // "," gives "a,b,null".
                    List<Object> flattenedList = flattenList((List) refValue);
                    StringBuilder concatList = new StringBuilder();
                    for (Object listValue : flattenedList) {
                        if (listValue == null) {
                            listValue = "null";
                        }
                        if (Map.class.isAssignableFrom(listValue.getClass())) {
                            logger.warn(ZBuilderMessages.getMessage("AbstractVariables_BAD_MAP_REFERENCE", key));
                            if (metadata != null) {
                                metadata.anyUnresolved(true);
                            }

                            continue;
                        }
                        concatList.append(listValue.toString());
                        concatList.append(delimiter);
                    }
                    // Delete the trailing delimiter
                    if (concatList.length() > 0) {
                        // Removes exactly the one trailing delimiter left by the loop; an empty
                        // list gives an empty string.
                        concatList.delete(concatList.length() - delimiter.length(), concatList.length());
                    }
                    refValue = concatList.toString();
                }

                // Potentially recursively expand the reference
                keysInUse.add(key);
                // The key stays on the chain while its value is expanded, so a value that leads
                // back to it is reported as circular instead of recursing without end. It is
                // popped right after, so a later sibling reference to the same key still expands.
                Object refObj = doReplacement(refValue.toString(), delimiter, keysInUse, getter, metadata);
                keysInUse.remove(keysInUse.size() - 1);

                StringBuilder result = new StringBuilder(value);
                
                // refObj is only a Map or List when refValue, once trimmed, is exactly one
                // reference, because doReplacement returns a non-String only in that case. That is
                // why the key can be cut out with substring(2, length-1).
                if (Map.class.isAssignableFrom(refObj.getClass())) {
                    String refString = refValue.toString().trim();
                    String refKey = refString.substring(2, refString.length() - 1);
                    logger.warn(ZBuilderMessages.getMessage("AbstractVariables_BAD_REFERENCE_TYPE", refObj, refKey));
                    if (metadata != null) {
                        metadata.anyUnresolved(true);
                    }
                    // The reference to a Map was not added so we should just continue looking (shift the start over)
                    result.replace(matcher.start(), matcher.end(), refString);
                    // Match on the next in the sequence
                    return doReplacement(result.toString(), tempDelimiter, matcher.start() + refString.length(), keysInUse, getter, metadata);
                } else {
                    // The replacement text is not scanned again: the search resumes at
                    // start()+refString.length(), since refString was already expanded recursively
                    // above. For example "-I${x}/lib" with x = "${root}" and root = "/u" becomes
                    // "-I/u/lib", and the search resumes at "/lib". A reference in the key of an
                    // enclosing one, as "${b}" in "${a${b}}", resumes at the enclosing "${", so that
                    // the reference built from the replaced text is resolved too.
                    String refString;
                    if (List.class.isAssignableFrom(refObj.getClass())) {
                        // Add nested list entries to refString while flattening a nested list
                        List<Object> flattenedList = flattenList((List) refObj);
                        StringBuilder concatList = new StringBuilder();
                        String refKey = refValue.toString().substring(2, refValue.toString().length() - 1);
                        for (Object listValue : flattenedList) {
                            if (listValue == null) {
                                listValue = "null";
                            }
                            if (Map.class.isAssignableFrom(listValue.getClass())) {
                                logger.warn(ZBuilderMessages.getMessage("AbstractVariables_BAD_MAP_REFERENCE", refKey));
                                if (metadata != null) {
                                    metadata.anyUnresolved(true);
                                }

                                continue;
                            }
                            concatList.append(listValue.toString());
                            concatList.append(delimiter);
                        }
                        // Delete the trailing delimiter
                        if (concatList.length() > 0) {
                            concatList.delete(concatList.length() - delimiter.length(), concatList.length());
                        }
                        refString = concatList.toString();
                    } else {
                        refString = refObj.toString();
                    }

                    // Substitute the full value back into the key
                    result.replace(matcher.start(), matcher.end(), refString);
                    // Match on the next in the sequence
                    int open = value.lastIndexOf("${", matcher.start() - 1);
                    boolean enclosed = open >= start && value.indexOf('}', open) > matcher.start() && !refString.contains("${");
                    return doReplacement(result.toString(), tempDelimiter, enclosed ? open : matcher.start() + refString.length(), keysInUse, getter, metadata);
                }
            } else {
                // Undefined or Map reference: keep the value as-is and flag it as unresolved
                logger.warn(ZBuilderMessages.getMessage("AbstractVariables_BAD_REFERENCE_TYPE", refValue, key));
                if (metadata != null) {
                    metadata.anyUnresolved(true);
                }

                // The reference was not replaced so we should just continue looking (shift the start over)
                return doReplacement(value, tempDelimiter, matcher.end(), keysInUse, getter, metadata);
            }
        } else {
            // No reference remains at or after start; the value is returned trimmed.
            return value;
        }
    }

    /**
     * Get whether a reference is unresolved, if you performed the lookup in the standard manner. 
     * @return whether there were unresolved references
     */
    public boolean wasReferenceUnresolved() {
        // Reflects only the last resolution made through this object's own metadata, because each
        // one resets the flag. The static overload that takes only a getter never updates it.
        return referenceMetadata.getAnyUnresolved();
    }

    /**
     * Returns the value's own class, so callers test it with equals for String and with
     * isAssignableFrom for List and Map.
     */
    private static Class<?> getReplaceableClasses(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || List.class.isAssignableFrom(value.getClass())
                || Map.class.isAssignableFrom(value.getClass())) {
            return value.getClass();
        } else {
            return null;
        }
    }

    /**
     * Records whether the most recent resolution left any reference unresolved. The private
     * constructor lets only AbstractVariables create it.
     */
    public static class ReferenceMetadata{
        private boolean anyUnresolved = false;

        private ReferenceMetadata() {

        }

        /**
         * Returns this for chaining.
         */
        public ReferenceMetadata anyUnresolved(boolean anyUnresolved) {
            this.anyUnresolved = anyUnresolved;
            return this;
        }

        public boolean getAnyUnresolved() {
            return this.anyUnresolved;
        }
    }
}
