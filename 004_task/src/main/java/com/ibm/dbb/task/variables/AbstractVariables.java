package com.ibm.dbb.task.variables;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.framework.Evaluate;
import com.ibm.dbb.task.framework.Orchestrator;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.variables.internal.FileVariableValue;
import com.ibm.dbb.task.variables.internal.VariableFunction;
import com.ibm.dbb.task.variables.internal.VariableGroup;
import com.ibm.dbb.task.variables.internal.VariableValue;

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
 * <p>Class <code>AbstractVariables</code> is a superclass that offers conveniences and utilities 
 * for the handling of variables. It provides a means to search for variable values in multiple 
 * {@link VariableGroup} objects. The groups to search are given to the constructor by the subclass, 
 * and a group may be replaced at runtime using the {@link #setGroup(int, VariableGroup)} method. 
 * It also provides a means to perform reference replacement on variable values.</p>
 * <p>Reference replacement is the process of replacing a key with the value of another variable stored 
 * somewhere in the variable groups. Key references are found by searching for instances of "${key}" in 
 * a string. When such a reference is found the value in between the two curly brackets is looked up 
 * and the string "${key}" is replaced with the variable value. This means a reference replacement may 
 * occur anywhere in the string. A reference preceded by an odd number of backslashes is escaped: one 
 * backslash is removed and the reference is left in place.</p>
 * <ul>
 * <li>The key the reference refers to must resolve to a value, otherwise a {@link BuildException} is thrown.</li>
 * <li>Circular references are not allowed and cause a {@link BuildException}.</li>
 * <li>A reference that makes up the whole string is replaced by the referenced value itself, which may 
 * be a list or a map.</li>
 * <li>A reference inside a longer string is replaced by the string form of the referenced value. Lists 
 * are joined with the delimiter; maps are not allowed.</li>
 * </ul>
 * <p>Each replacement is recorded in a {@link ReferenceReplacementMetadata} object in the order it 
 * occurred, and can be retrieved with {@link #getReferenceMetadata()}.</p>
 */
public abstract class AbstractVariables implements TypableVariable {

    /**
     * Use <code>logger</code> for this class's logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractVariables.class);

    /**
     * The regular expression pattern to extract references from string objects.
     */
    private static final Pattern pattern = Pattern.compile("(?<referenceGroup>\\$\\{(?<keyGroup>((?!\\$\\{).)+?)\\})");

    /**
     * The group ordering for configuration value lookup.
     */
    private List<VariableGroup> lookupOrder = new LinkedList<>();

    /**
     * The set of keys marked as restricted in the variable groups.
     */
    private Set<String> restrictedKeys = null;

    /**
     * The stack of reference replacement metadata.
     */
    protected ReferenceReplacementMetadata referenceMetadata = new ReferenceReplacementMetadata();

    /**
     * The constructor that initialises the lookup order of the variable groups.
     * The groups are searched in the order they are given.
     * 
     * @param variables The variable groups in lookup order.
     * 
     * @throws IllegalArgumentException If any of the groups provided are <code>null</code>.
     */
    protected AbstractVariables(VariableGroup... variables) {

        for (VariableGroup group : variables) {

            if (group == null)
                throw new IllegalArgumentException(ZBuilderMessages
                        .getMessage("Configuration_NULL_DISALLOWED", "Variable Groups"));

            getLookupOrder().add(group);
        }
    }

    /**
     * This method returns a list of all the reference replacement metadata from a 
     * variable retrieval of a variable that includes reference replacement. This list is a 
     * copy of the one internal to this class, so it is safe to manipulate without fear of 
     * corrupting further calls.
     * 
     * @return The list of the metadata copied from internal storage as a defensive measure.
     */
    public List<ReferenceReplacementMetadata.ReferenceMetadata> getReferenceMetadata() {
        // This is a shallow copy: the ReferenceMetadata entries are shared, so their setters still
        // change the stored entries.
        return new ArrayList<>(this.referenceMetadata.getMetadata());
    }

    /**
     * Replace the group at the given index of the lookup order and recalculate the 
     * restricted keys affected by the change.
     * 
     * @param index The index to set the group at in the internal order list.
     * @param group The group to be placed in the lookup ordering list.
     * @throws ConfigurationException An exception thrown due to a configuration error.
     */
    public void setGroup(int index, VariableGroup group) throws ConfigurationException {

        // If restricted keys are already known, drop those contributed by the groups up to and
        // including index, with the old group still at index, since those are rebuilt below. Keys
        // from groups after index are kept.
        if (restrictedKeys != null) {

            for (int i = 0; i <= index; i++) {

                VariableGroup lowerGroup = this.lookupOrder.get(i);

                if (lowerGroup.getVariables() != null) {

                    for (Map.Entry<String, VariableValue> entry : lowerGroup.getVariables().entrySet()) {
                        if (entry.getValue().isRestricted())
                            restrictedKeys.remove(entry.getKey());
                    }
                }

                if (lowerGroup.getFileVariables() != null) {

                    for (Map.Entry<String, FileVariableValue> entry : lowerGroup.getFileVariables().entrySet()) {
                        if (entry.getValue().isRestricted())
                            restrictedKeys.remove(entry.getKey());
                    }
                }
            }
        }

        this.lookupOrder.set(index, group);

        // Restricted keys were never computed, so rebuild from every group.
        if (restrictedKeys == null) {
            restrictedKeys = new HashSet<String>();
            index = lookupOrder.size() - 1;
        }

        // Rebuild from index down to 0. Each group is checked against keys restricted by groups
        // later in the order before its own restricted keys are added, so an earlier group may not
        // define a key a later group restricts. Layer numbers in messages are one-based.
        for (int i = index; i >= 0; i--) {

            VariableGroup lowerGroup = lookupOrder.get(i);
            restrictedKeys.addAll(getRestrictedKeys(lowerGroup, i + 1));
        }
    }

    /**
     * Get the list of variable groups in lookup order.
     * 
     * @return The list of ordered groups.
     */
    protected List<VariableGroup> getLookupOrder() {
        return this.lookupOrder;
    }

    /**
     * Recalculate the set of restricted keys from all the variable groups, starting with 
     * the last group in the lookup order and ending with the first.
     * 
     * @throws ConfigurationException An exception thrown when a group defines a key that has 
     *                                already been restricted by a group later in the lookup order.
     */
    public void validateRestrictedFields() throws ConfigurationException {

        // The set is made non-null before the loop, so the isRestricted calls inside
        // getRestrictedKeys do not trigger validation again.
        if (restrictedKeys == null)
            restrictedKeys = new HashSet<String>();

        restrictedKeys.clear();

        // Last group first, so each group's keys are checked against the restrictions of the
        // groups after it.
        for (int i = lookupOrder.size() - 1; i >= 0; i--) {

            VariableGroup group = this.lookupOrder.get(i);
            restrictedKeys.addAll(getRestrictedKeys(group, i + 1));
        }
    }

    /**
     * Extract all the restricted keys from a variable group object.
     * 
     * @param group The group to be searched for restricted fields.
     * @param layerNum The layer number to be shown in error messages.
     * @return All the restricted keys attached to the variable group.
     * 
     * @throws ConfigurationException A configuration error due to the group defining a key 
     * that is already restricted.
     */
    private Set<String> getRestrictedKeys(VariableGroup group, int layerNum) throws ConfigurationException {

        // Keys are collected locally and merged only after the whole group passes, so a group's
        // own restricted keys do not conflict with themselves, and a key present in both of its
        // maps is not flagged.
        Set<String> restrictedKeys = new HashSet<String>();

        if (group.getVariables() != null) {

            for (Map.Entry<String, VariableValue> entry : group.getVariables().entrySet()) {
    
                if (isRestricted(entry.getKey()))
                    throw new ConfigurationException(ZBuilderMessages
                            .getMessage("AbstractVariables_RESTRICTED_KEY_CHECK", layerNum, entry.getKey()));
    
                if (entry.getValue().isRestricted())
                    restrictedKeys.add(entry.getKey());
            }
        }

        if (group.getFileVariables() != null) {

            for (Map.Entry<String, FileVariableValue> entry : group.getFileVariables().entrySet()) {
    
                if (isRestricted(entry.getKey()))
                    throw new ConfigurationException(ZBuilderMessages
                            .getMessage("AbstractVariables_RESTRICTED_KEY_CHECK", layerNum, entry.getKey()));
    
                if (entry.getValue().isRestricted())
                    restrictedKeys.add(entry.getKey());
            }
        }

        return restrictedKeys;
    }

    /**
     * Check if the key is restricted. The restricted fields are validated first 
     * if that has not been done yet.
     * 
     * @param key The key to check the restrictive nature of.
     * @return true if the field is restricted, false otherwise.
     * @throws ConfigurationException If the validation of the restricted fields fails.
     */
    public boolean isRestricted(String key) throws ConfigurationException {

        // Restrictions are computed lazily on the first check.
        if (restrictedKeys == null)
            validateRestrictedFields();

        return restrictedKeys.contains(key);
    }

    /**
     * Get the default method used to obtain variable values.
     * 
     * @return The default get method of this variable abstraction.
     */
    protected abstract Function<String, Object> getDefaultGetter();

    /**
     * Search all the variable groups in lookup order for the key and return the first 
     * value found, with its references replaced.
     * 
     * @param key The key to search for in the variable layers.
     * @return the variable.
     */
    @Override
    public Object getVariable(String key) throws BuildException {

        logger.trace(ZBuilderMessages.getMessage("AbstractVariables_BASIC_SEARCH", key));
        VariableValue value = getVariableValue(key);
        // A key that is not found gives null, which replaceReferences returns without error.
        return replaceReferences(key, value);
    }

    /**
     * Search for the variable value belonging to the key in lookup order.
     * 
     * @param key The key to search for.
     * @return The value associated to the key, or <code>null</code> if not found.
     */
    protected VariableValue getVariableValue(String key) {

        // The first group in lookup order holding the key wins. Only the variables maps are
        // searched, never the file variables, and contains() follows the same rule.
        for (VariableGroup group : lookupOrder) {

            Map<String, VariableValue> variables = group.getVariables();

            if (variables != null && variables.containsKey(key)) {

                VariableValue value = variables.get(key);
                logger.trace(ZBuilderMessages.getMessage("AbstractVariables_SEARCH_RETURN", value.getValue(),
                        value.getType(), value.getFileSource()));
                return value;
            }
        }

        return null;
    }

    /**
     * Set the value associated to the key. The value is set only in the first group of the 
     * lookup order that stores variables. An existing value for the key in that group is 
     * overwritten, otherwise a new value is added.
     * 
     * @param key The key of the configuration parameter.
     * @param value The value to set the configuration value to.
     * @return <code>true</code> if the variable has been successfully set.
     * <code>false</code> if no variable group is able to store variables.
     * 
     * @throws ConfigurationException A configuration exception thrown when attempting to set a restricted 
     *                                field.
     */
    public boolean setVariable(String key, Object value) throws ConfigurationException {

        // The last executed task is recorded as the source of the change.
        String fileSource = Orchestrator.getLastExecutedTask();

        // The restriction check comes before any group is chosen, so a restricted key is never
        // written anywhere.
        if (isRestricted(key))
            throw new ConfigurationException(
                    ZBuilderMessages.getMessage("AbstractVariables_RESTRICTED_KEY_WRITE", key));

        // Writes go to the first group whose variables map is not null, even when a later group
        // already holds the key; the new entry then shadows it. An existing entry is updated in
        // place. The method returns false only if every group's map is null.
        for (VariableGroup group : lookupOrder) {

            Map<String, VariableValue> variables = group.getVariables();

            if (variables == null) {
                continue;
            }
            else if (variables.containsKey(key)) {

                VariableValue variableValue = variables.get(key);
                variableValue.setValue(value, fileSource);
                return true;
            }
            else {

                VariableValue variableValue = new VariableValue(value, fileSource);
                variables.put(key, variableValue);
                return true;
            }
        }

        logger.warn(ZBuilderMessages.getMessage("AbstractVariables_NO_WRITE_LAYER", fileSource));
        return false;
    }

    /**
     * Check if this set of variables contains a certain key. All the layers 
     * are traversed to find the key.
     * 
     * @param key
     *            The key to be searched for.
     * @return true if the key has been found.
     */
    public boolean contains(String key) {
        return getVariableValue(key) != null;
    }

    /**
     * Construct the value of a variable value object from its conditional values. A select 
     * value returns the value of the first matching condition, an append value joins the 
     * values of all matching conditions with the delimiter.
     * 
     * @param value The variable value object to be used for construction.
     * @return The constructed variable value.
     * @throws BuildException If a condition cannot be evaluated or a value cannot be appended.
     */
    protected Object constructVariableValue(VariableValue value) throws BuildException {

        if (value == null)
            return null;

        // SELECT: the first condition that evaluates true wins, and with none the base value is
        // returned. Conditions are evaluated against this object.
        if (value.getType() == VariableValue.ConditionalType.SELECT) {

            Object selectValue = value.getValue();

            for (VariableValue.Conditional condition : value.getConditionalValues()) {

                if (Evaluate.eval(this, condition.getCondition())) {
                    selectValue = condition.getValue();
                    break;
                }
            }

            logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE",
                    VariableValue.ConditionalType.SELECT, selectValue));
            return selectValue;
        }
        else if (value.getType() == VariableValue.ConditionalType.APPEND) {

            // APPEND: a null base counts as empty. A delimiter goes before each match except the
            // first when the base is null. With "," and matches "a" and "b", a null base gives
            // "a,b" and base "x" gives "x,a,b". An empty-string base is not null and gives ",a,b".
            String startString = stringifyAppendValue(value.getValue() == null ? "" : value.getValue(), value.getDelimiter());

            StringBuilder appendValue = new StringBuilder(startString);
            boolean isFirstMatch = true;

            for (VariableValue.Conditional condition : value.getConditionalValues()) {

                if (Evaluate.eval(this, condition.getCondition())) {

                    if (isFirstMatch && value.getValue() == null)
                        isFirstMatch = false;
                    else
                        appendValue.append(value.getDelimiter());
    
                    String appendString = stringifyAppendValue(condition.getValue(), value.getDelimiter());
                    appendValue.append(appendString);
                }
            }

            logger.trace(ZBuilderMessages.getMessage("AbstractVariables_CONSTRUCT_VALUE",
                    VariableValue.ConditionalType.APPEND, appendValue));
            return appendValue.toString();
        }
        else {
            // Any other type returns the base value without evaluating conditions.
            return value.getValue();
        }
    }

    /**
     * Convert a generic object into its stringified value. Lists are flattened and joined 
     * with the delimiter. Maps cannot be stringified and cause an exception.
     * 
     * @param value The value to stringify.
     * @param delimiter The delimiter used to join list items.
     * @return The string version of the value.
     * @throws ConfigurationException If the value is or contains a map.
     */
    protected String stringifyAppendValue(Object value, String delimiter) throws ConfigurationException {

        // A VariableValue must be constructed before it reaches this point.
        if (value instanceof VariableValue)
            throw new IllegalArgumentException("A " + VariableValue.class.getSimpleName() + " object is not supported at this level.");

        // A null value becomes the text "null".
        if (value == null)
            value = "null";

        if (Map.class.isAssignableFrom(value.getClass()))
            throw new ConfigurationException("A Map type cannot be used in an appended variable.");

        if (List.class.isAssignableFrom(value.getClass())) {

            List<Object> flattenedList = flattenList((List<Object>) value);
            StringBuilder appendString = new StringBuilder();

            for (Object item : flattenedList) {

                if (item == null)
                    item = "null";

                if (Map.class.isAssignableFrom(item.getClass()))
                    throw new ConfigurationException("A Map type cannot be used in an appended variable.");

                appendString.append(item.toString());
                appendString.append(delimiter);
            }

            // Strip the trailing delimiter; an empty list gives "".
            if (appendString.length() > 0)
                appendString.delete(appendString.length() - delimiter.length(), appendString.length());

            value = appendString;
        }

        return value.toString();
    }

    /**
     * This method flattens nested lists into a single list.
     * 
     * @param list The list to flatten.
     * @return The flattened list represented by the list.
     */
    private static List<Object> flattenList(List<Object> list) {

        List<Object> flattenedList = new ArrayList<>();

        for (Object item : list) {

            // Null items are kept, and maps are kept too, left for the caller to reject.
            if (item == null) {
                flattenedList.add(null);
                continue;
            }

            // Nested lists are expanded in place, in order, at any depth.
            if (List.class.isAssignableFrom(item.getClass())) {
                flattenedList.addAll(flattenList((List<Object>) item));
            }
            else {
                flattenedList.add(item);
            }
        }

        return flattenedList;
    }

    /**
     * Replace the references of a value stored on the given key using the default getter, 
     * recording the metadata of the replacements. This method performs variable value 
     * construction as well.
     * 
     * @param key The key of the value.
     * @param value The value to construct and replace all reference values from.
     * @return An identical object (or modified) from the parameter 'value'.
     * @throws BuildException If a reference cannot be replaced.
     */
    protected Object replaceReferences(String key, Object value) throws BuildException {
        // The key is marked in use, so a value that refers to its own key fails as circular.
        return replaceReferences(key, value, getDefaultGetter(), referenceMetadata);
    }

    /**
     * Replace the references of the parameter 'value' using the same rules as 
     * {@link #replaceReferences(String, Object)}, for a value not stored on a key.
     * 
     * @param value The value to replace all reference values from.
     * @return An identical object (or modified) from the parameter 'value'.
     * @throws BuildException If a reference cannot be replaced.
     */
    public Object replaceReferences(Object value) throws BuildException {
        // With no key, the value itself is not marked in use; only the keys it references are
        // checked for cycles.
        return replaceReferences(null, value, getDefaultGetter(), referenceMetadata);
    }

    /**
     * A public facing reference replace mechanism that provides the means 
     * to implement reference replacement outside of this class. Key references 
     * are found by searching for instances of "${key}" in a string and 
     * replaced with the value the getter returns for the key.
     * 
     * @param key The key the original value was stored on.
     * @param value The root value to be replaced.
     * @param getter The method to be used to get the value of references.
     * @return The replaced object.
     * @throws BuildException If a reference cannot be replaced.
     */
    public static Object replaceReferences(String key, Object value, Function<String, Object> getter) throws BuildException {
        // The metadata object is local and discarded, so nothing is recorded for callers.
        return replaceReferences(key, value, getter, new ReferenceReplacementMetadata());
    }

    /**
     * Reference replacement that records the metadata of each replacement. Key references 
     * are found by searching for instances of "${key}" in a string and replaced with the 
     * value the getter returns for the key.
     * 
     * @param key The key the original value was stored on.
     * @param value The root value to be replaced.
     * @param getter The method to be used to get the value of references.
     * @param metadata The metadata bookkeeping object to store reference metadata in.
     * @return The replaced object.
     * @throws BuildException If a reference cannot be replaced.
     */
    protected static Object replaceReferences(String key, Object value, Function<String, Object> getter,
            ReferenceReplacementMetadata metadata) throws BuildException {

        // Clearing first means the metadata describes only this call, so getReferenceMetadata
        // reflects the most recent replacement made through this object.
        if (metadata != null)
            metadata.clear();

        // Each top-level call starts at level 1 with an empty keysInUse and "," as the delimiter
        // until a VariableValue supplies its own.
        return replaceReferences(key, value, ",", new ArrayList<>(), getter, metadata, 1);
    }

    /**
     * The recursive reference replacing method that can unpack a list or map 
     * looking for references of a supported type. This method may do the following for 
     * a reference in a supported type;
     * <ul>
     * <li>Normal replacement (reference inside a longer string)
     * <ul>
     * <li>Note: during this step the reference will be replaced <i>before</i> the outer 
     *           string is searched for other references</li>
     * </ul></li>
     * <li>Single line reference
     * <ul>
     * <li>Note: during this step the outer value will be replaced <i>before</i> the next level
     *           of recursion is started</li>
     * </ul></li>
     * </ul>
     * 
     * @param key A singular key value the value belongs to at the uppermost simplistic level.
     * @param value The value to be replaced (or unpacked further).
     * @param delimiter The delimiter used in joining a collection of values.
     * @param keysInUse The list of <code>String</code> keys that are currently being replaced in 
     *                  nested method invocations for this recursive method.
     * @param getter The mechanism used to retrieve values during reference replacement.
     * @param metadata The metadata bookkeeping object to store reference metadata in.
     * @param level The depth of the reference replacement.
     * @return The value of the variable with reference replacement where matched in the configuration.
     * @throws BuildException If a reference cannot be replaced.
     */
    @SuppressWarnings("unchecked")
    private static Object replaceReferences(String key, Object value, String delimiter, List<String> keysInUse, 
            Function<String, Object> getter, ReferenceReplacementMetadata metadata, int level) throws BuildException {

        if (value == null)
            return null;

        if (value instanceof VariableValue) {

            // A VariableValue is constructed through the getter, so a getter that is not a
            // VariableFunction cannot resolve one.
            if (!VariableFunction.class.isAssignableFrom(getter.getClass()))
                throw new BuildException(
                        ZBuilderMessages.getMessage("AbstractVariables_VARIABLE_GETTER_MUST_IMPLEMENT", VariableFunction.class.getName()));

            VariableValue variableValue = (VariableValue) value;

            // The value's own delimiter replaces the inherited one for this value and for
            // everything nested in it.
            if (variableValue.getDelimiter() != null)
                delimiter = variableValue.getDelimiter();

            value = ((VariableFunction) getter).constructVariableValue(variableValue);

            // This completes the whole-string entry added just before this call: the start that
            // addMetadata gave it (0 at level 1) and the constructed string's length, or -1 for
            // both when the value is not a string. Only a VariableValue reaches this point, so a
            // plain value, or one that constructs to null, leaves that entry incomplete.
            if (key != null && value != null && metadata.getLastMetadata() != null && !metadata.getLastMetadata().isComplete()) {

                ReferenceReplacementMetadata.ReferenceMetadata lastMetadata = metadata.getLastMetadata();

                int length = value instanceof String ? ((String) value).length() : -1;
                int startIndex = length == -1 ? -1 : lastMetadata.getStartIndex();

                lastMetadata.startIndex(startIndex)
                            .length(length)
                            .referenceClass(value.getClass())
                            .complete();
            }
        }

        // Values other than strings, lists and maps, such as numbers, are returned unchanged and
        // are never put on keysInUse.
        Class<?> targetClass = getReplaceableClasses(value);

        if (targetClass == null)
            return value;

        logger.trace(ZBuilderMessages.getMessage("AbstractVariables_REFERENCE_REPLACEMENT_START", value));

        // The key is pushed before descending and popped from the end afterwards, so keysInUse
        // mirrors the chain of keys being resolved. A null key, used for nested lists and maps and
        // for free values, adds nothing.
        if (key != null) {

            // A key already in the chain means the value refers back to itself, directly or
            // through other keys.
            if (keysInUse.contains(key))
                throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_CIRCULAR_REFERENCE", key, value));

            keysInUse.add(key);
        }

        if (targetClass.equals(String.class)) {

            Object returnObj = doReplacement((String) value, delimiter, keysInUse, getter, metadata, level);

            if (key != null)
                keysInUse.remove(keysInUse.size() - 1);

            return returnObj;
        }
        else if (List.class.isAssignableFrom(targetClass)) {

            // A new list is built, so the input list is left unchanged. Nested lists and maps are
            // resolved with a null key, and other non-string items are kept as they are.
            List<Object> returnList = new ArrayList<>();

            for (Object obj : (List<Object>) value) {

                if (obj == null) {
                    returnList.add(null);
                }
                else if (obj instanceof String) {
                    returnList.add(doReplacement((String) obj, delimiter, keysInUse, getter, metadata, level));
                }
                else if (List.class.isAssignableFrom(obj.getClass()))
                    returnList.add(replaceReferences(null, obj, delimiter, keysInUse, getter, metadata, level));
                else if (Map.class.isAssignableFrom(obj.getClass()))
                    returnList.add(replaceReferences(null, obj, delimiter, keysInUse, getter, metadata, level));
                else
                    returnList.add(obj);
            }

            if (key != null)
                keysInUse.remove(keysInUse.size() - 1);

            return returnList;
        }
        else if (Map.class.isAssignableFrom(targetClass)) {

            // A LinkedHashMap keeps the entries in the input map's iteration order.
            Map<String, Object> returnMap = new LinkedHashMap<>();

            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {

                if (entry.getValue() == null)
                    returnMap.put(entry.getKey(), null);
                else if (entry.getValue() instanceof String)
                    returnMap.put(entry.getKey(), doReplacement((String) entry.getValue(), delimiter, keysInUse, getter, metadata, level));
                else if (List.class.isAssignableFrom(entry.getValue().getClass()))
                    returnMap.put(entry.getKey(), replaceReferences(null, entry.getValue(), delimiter, 
                            keysInUse, getter, metadata, level));
                else if (Map.class.isAssignableFrom(entry.getValue().getClass()))
                    returnMap.put(entry.getKey(), replaceReferences(null, entry.getValue(), delimiter, 
                            keysInUse, getter, metadata, level));
                else
                    returnMap.put(entry.getKey(), entry.getValue());
            }

            if (key != null)
                keysInUse.remove(keysInUse.size() - 1);

            return returnMap;
        }
        else
            return null;
    }

    /**
     * Replace the references of the variable value using a {@link Matcher} via the reference 
     * pattern of this class. The references are resolved using the variable getter.
     * 
     * @param value The value to replace references from.
     * @return The value with the references replaced. If no references have been 
     *         found the returned string will be identical to the trimmed value parameter.
     * @throws BuildException If a reference cannot be replaced.
     */
    private static Object doReplacement(String value, String delimiter, List<String> keysInUse, 
            Function<String, Object> getter, ReferenceReplacementMetadata metadata, int level) throws BuildException {
        return doReplacement(value, delimiter, 0, keysInUse, getter, metadata, level);
    }

    /**
     * Replace the references of the variable value using a {@link Matcher} via the reference 
     * pattern of this class. The references are resolved using the variable getter.
     * 
     * @param value The value to replace references from.
     * @param start The index position of the start of where the references will be searched for.
     * @return The value with the references replaced. If no references have been 
     *         found the returned string will be identical to the trimmed value parameter.
     * @throws BuildException If a reference cannot be replaced.
     */
    private static Object doReplacement(String value, String delimiter, int start, List<String> keysInUse, 
            Function<String, Object> getter, ReferenceReplacementMetadata metadata, int level) throws BuildException {

        String keyGroup = "keyGroup";

        // Every pass trims, so leading and trailing whitespace does not survive, including in text
        // just assembled from a replacement.
        value = value.trim();

        // A reference is "${" followed by at least one key character, up to the next "}". The key
        // may not contain "${", so in nested text the innermost reference matches first. "${}"
        // alone is never a reference.
        Matcher matcher = pattern.matcher(value);

        // The start index lets a pass skip text already resolved or escaped.
        if (matcher.find(start)) {

            // An odd number of preceding backslashes escapes the reference.
            if (matcher.start() != 0 && value.charAt(matcher.start() - 1) == '\\') {

                int index = matcher.start() - 1;
                int count = 0;

                // Count the whole run of backslashes, stopping at -1 when the run reaches the
                // start of the string.
                while (index >= 0 && value.charAt(index) == '\\') {
                    count++;
                    index--;
                }

                // Only an odd count escapes. One backslash, the one just before the reference, is
                // dropped, and the search resumes at matcher.end() - 1. Because the text shifted
                // left by one, that is the position right after the reference, so the reference
                // stays literal. For example "\${a}" becomes "${a}", while "\\${a}" has an even
                // count and is replaced with both backslashes kept.
                if (count % 2 == 1) {
                   
                    StringBuilder result = new StringBuilder(value);
                    result.deleteCharAt(matcher.start() - 1);
                    return doReplacement(result.toString(), delimiter, matcher.end() - 1, keysInUse, getter, metadata, level);
                }
            }

            String key = matcher.group(keyGroup);
            logger.trace(ZBuilderMessages.getMessage("AbstractVariables_REFERENCE_REPLACEMENT_KEY", key, value));

            // This catches cycles such as a = "${b}", b = "${a}": resolving a puts a and b in use
            // before "${a}" is met again.
            if (keysInUse.contains(key))
                throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_CIRCULAR_REFERENCE", key, value));

            Object refValue = null;

            // For a whole-string reference the referenced value replaces the string itself, so it
            // may stay a list or a map.
            if (matcher.start() == 0 && matcher.end() == value.length()) {

                refValue = getter.apply(key);

                if (refValue == null)
                    throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_UNRESOLVED_REFERENCE", key));

                // The entry is recorded with only key and level. The recursive call completes it
                // when the value is a VariableValue; otherwise it stays incomplete.
                metadata.addMetadata(new ReferenceReplacementMetadata.ReferenceMetadata(key, level));
                return replaceReferences(key, refValue, delimiter, keysInUse, getter, metadata, level + 1);
            }
            else {

                refValue = getter.apply(key);
                // The delimiter of the later references in this string
                String tempDelimiter = delimiter;

                if (refValue instanceof VariableValue) {

                    if (!VariableFunction.class.isAssignableFrom(getter.getClass()))
                        throw new BuildException(ZBuilderMessages.getMessage(
                                "AbstractVariables_VARIABLE_GETTER_MUST_IMPLEMENT", VariableFunction.class.getName()));

                    VariableValue variableValue = (VariableValue) refValue;

                    // The referenced value's own delimiter replaces the current one for this
                    // reference and the references in its text; the later references in this
                    // string keep tempDelimiter.
                    if (variableValue.getDelimiter() != null)
                        delimiter = variableValue.getDelimiter();

                    refValue = ((VariableFunction) getter).constructVariableValue(variableValue);
                }

                // An inline reference must resolve to a string or a list. An unresolved key (null)
                // is reported here as a bad type rather than as unresolved, and a map has no text
                // form.
                if (refValue == null || Map.class.isAssignableFrom(refValue.getClass())) {
                    throw new BuildException(
                            ZBuilderMessages.getMessage("AbstractVariables_BAD_REFERENCE_TYPE", refValue, key));
                }
                else if (List.class.isAssignableFrom(refValue.getClass())) {

                    // Nested lists are flattened, null items become "null", and items are joined
                    // without a trailing delimiter, e.g. ["a", ["b", null]] with "," gives
                    // "a,b,null". A map item is rejected.
                    List<Object> flattenedList = flattenList((List<Object>) refValue);
                    StringBuilder concatList = new StringBuilder();

                    for (Object listValue : flattenedList) {

                        if (listValue == null)
                            listValue = "null";

                        if (Map.class.isAssignableFrom(listValue.getClass()))
                            throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_BAD_MAP_REFERENCE", key));

                        concatList.append(listValue.toString());
                        concatList.append(delimiter);
                    }

                    if (concatList.length() > 0)
                        concatList.delete(concatList.length() - delimiter.length(), concatList.length());

                    refValue = concatList.toString();
                }

                // The key is in use only while its own text is resolved, so the same key may
                // appear again later in this string without counting as circular.
                keysInUse.add(key);

                // This is recorded before recursing so that references found one level down are
                // offset by this start index. The length here is the raw referenced text and is
                // overwritten once the inserted text is known.
                ReferenceReplacementMetadata.ReferenceMetadata referenceMetadata = 
                        new ReferenceReplacementMetadata.ReferenceMetadata(
                                 key, false, refValue.getClass(), matcher.start(), refValue.toString().length(), level);
                metadata.addMetadata(referenceMetadata);

                Object refObj = doReplacement(refValue.toString(), delimiter, keysInUse, getter, metadata, level + 1);
                keysInUse.remove(keysInUse.size() - 1);

                StringBuilder result = new StringBuilder(value);

                // The nested pass returns a map or list only when the referenced text was itself
                // one whole reference, such as a = "${m}". The key is then cut out of "${...}" for
                // the message. A list is joined like any other, e.g. a = "${l}" with l = ["x",
                // "y"] turns "p ${a}" into "p x,y" under ",".
                if (Map.class.isAssignableFrom(refObj.getClass())) {

                    String refString = refValue.toString().trim();
                    String refKey = refString.substring(2, refString.length() - 1);
                    throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_BAD_REFERENCE_TYPE", refObj, refKey));
                }
                else {

                    String refString;

                    if (List.class.isAssignableFrom(refObj.getClass())) {
                        
                        List<Object> flattenedList = flattenList((List<Object>) refObj);
                        StringBuilder concatList = new StringBuilder();
                        String refKey = refValue.toString().substring(2, refValue.toString().length() - 1);

                        for (Object listValue : flattenedList) {
    
                            if (listValue == null)
                                listValue = "null";

                            if (Map.class.isAssignableFrom(listValue.getClass()))
                                throw new BuildException(ZBuilderMessages.getMessage("AbstractVariables_BAD_MAP_REFERENCE", refKey));

                            concatList.append(listValue.toString());
                            concatList.append(delimiter);
                        }

                        if (concatList.length() > 0)
                            concatList.delete(concatList.length() - delimiter.length(), concatList.length());

                        refString = concatList.toString();
                    }
                    else
                        refString = refObj.toString();

                    // The final length is that of the inserted text after nested resolution and
                    // list joining, which can differ from the raw referenced text.
                    referenceMetadata.length(refString.length());
                    result.replace(matcher.start(), matcher.end(), refString);
                    // The search resumes after the inserted text, which was already resolved one
                    // level down, unless the reference sits in the key of an enclosing one: with b
                    // resolving to "c", "${${b}}" becomes "${c}", and the search resumes at its
                    // "${" so that "${c}" is resolved too.
                    int open = value.lastIndexOf("${", matcher.start() - 1);
                    boolean enclosed = open >= start && value.indexOf('}', open) > matcher.start() && !refString.contains("${");
                    return doReplacement(result.toString(), tempDelimiter, enclosed ? open : matcher.start() + refString.length(), 
                            keysInUse, getter, metadata, level);
                }
            }
        }

        // No reference was found from start onwards, so the trimmed text is returned.
        return value;
    }

    /**
     * Get the class of a value if it is a type that can contain references. 
     * String, List and Map values are replaceable.
     * 
     * @param value The value to check.
     * @return The class of the value, or <code>null</code> if the value is not replaceable.
     */
    private static Class<?> getReplaceableClasses(Object value) {

        if (value == null)
            return null;
        else if (value instanceof String || List.class.isAssignableFrom(value.getClass()) 
                || Map.class.isAssignableFrom(value.getClass()))
            return value.getClass();
        else
            return null;
    }

    /**
     * The stack of bookkeeping that will contain metadata about the previous operation when 
     * used in conjunction with {@link AbstractVariables}.
     */
    public static class ReferenceReplacementMetadata {

        /**
         * The list of reference replacement metadata.
         */
        private List<ReferenceMetadata> referenceMetadata = new ArrayList<>();

        /**
         * Declare a private no-argument constructor to prevent instantiation outside of {@link AbstractVariables}.
         */
        private ReferenceReplacementMetadata() { }

        /**
         * Get the reference metadata stored after the last bout of reference replacement.
         * 
         * @return The list of metadata of the last replacement.
         */
        public List<ReferenceMetadata> getMetadata() {
            // This returns the live list, which clear() empties in place.
            return this.referenceMetadata;
        }

        /**
         * Get the most recently added reference metadata.
         * 
         * @return The metadata of the last replacement, or <code>null</code> if there is none.
         */
        public ReferenceMetadata getLastMetadata() {

           if (this.referenceMetadata.size() == 0) {
                return null;
            }
           else
                return referenceMetadata.get(referenceMetadata.size() - 1);
        }

        /**
         * Add the metadata to the bookkeeping. The start index is offset by the start index 
         * of the closest metadata one level up.
         * 
         * @param referenceMetadata The metadata to add to the bookkeeping list.
         */
        public void addMetadata(ReferenceMetadata referenceMetadata) {

            // Level-1 entries keep their index. A deeper entry is offset by the nearest earlier
            // entry exactly one level up, its parent. The parent's index was itself offset when it
            // was added, so indices add up through every level. For example, a parent at 4 and a
            // reference at 2 within its text is stored at 6.
            for (int i = this.referenceMetadata.size() - 1; referenceMetadata.getLevel() != 1 && i >= 0; i--) {

                ReferenceMetadata lastLevelMetadata = this.referenceMetadata.get(i);

                if (lastLevelMetadata.getLevel() == referenceMetadata.getLevel() - 1) {

                    referenceMetadata.startIndex(referenceMetadata.getStartIndex() + lastLevelMetadata.getStartIndex());
                    break;
                }
            }

            this.referenceMetadata.add(referenceMetadata);
        }

        /**
         * Reset the stack for a new reference substitution so it can be used 
         * again.
         */
        public void clear() {
            referenceMetadata.clear();
        }

        /**
         * <p>A class to hold the metadata of a single reference 
         * in a variable's value. The following facts are recorded about each reference.</p>
         * <ul>
         * <li>The type of reference substitution
         * <ul>
         * <li>Complete replacement</li>
         * <li>Replacement inside a string</li>
         * </ul></li>
         * <li>The index in the string where the replacement occurred</li>
         * <li>The depth in the reference replacement recursion</li>
         * </ul>
         */
        public static class ReferenceMetadata {

            /**
             * Is the metadata complete?
             */
            private boolean isComplete = false;

            /**
             * The key of the reference.
             */
            private String reference;

            /**
             * Is the reference a complete reference replacement of a value? Or is this a 
             * replacement inside a string?
             */
            private boolean isSingleLineReference;

            /**
             * The start index of the replaced reference in the outer value.
             */
            private int startIndex;

            /**
             * The length of the reference string.
             */
            private int length;

            /**
             * The class type of the reference object.
             */
            private Class<?> clazz;

            /**
             * The depth in the reference replacement process.
             */
            private int level;

            /**
             * Used for single line replacement, before the referenced value has been 
             * constructed.
             * 
             * @param reference The key of the reference.
             * @param level The depth in the reference replacement process.
             */
            private ReferenceMetadata(String reference, int level) {
    
                // The entry stays incomplete until completed: start index and length are 0 and the
                // class is null. It is marked single-line since only whole-string references use
                // it.
                this.reference = reference;
                this.level = level;
                this.isSingleLineReference = true;
            }

            /**
             * Used for a complete metadata object with everything assigned.
             * 
             * @param reference The key of the reference.
             * @param isSingleLineReference Whether the reference replaces the complete value.
             * @param clazz The class of the reference object.
             * @param startIndex The start index of the reference in the outer value.
             * @param length The length of the reference string.
             * @param level The depth in the reference replacement process.
             */
            private ReferenceMetadata(String reference, boolean isSingleLineReference, Class<?> clazz, 
                    int startIndex, int length, int level) {

                // An entry built with every attribute is complete at once.
                this.reference = reference;
                this.isSingleLineReference = isSingleLineReference;
                this.clazz = clazz;
                this.startIndex = startIndex;
                this.length = length;
                this.level = level;
                this.isComplete = true;
            }

            /**
             * Get the reference.
             * 
             * @return The reference.
             */
            public String getReference() {
                return reference;
            }

            /**
             * Get the start index in the outer value where the replacement starts.
             * 
             * @return The start index in the outer value where the replacement starts.
             */
            public int getStartIndex() {
                return startIndex;
            }

            /**
             * Get the length of the replaced reference.
             * 
             * @return The length of the replaced reference.
             */
            public int getLength() {
                return length;
            }

            /**
             * The level of recursion the reference was resolved at.
             * 
             * @return The level of recursion the reference was resolved at.
             */
            public int getLevel() {
                return level;
            }

            /**
             * Check if the reference metadata attached to this reference has been completed. 
             * This means all attributes of this object have been set.
             * 
             * @return <code>true</code> if all attributes are set and the reference has been 
             *         fully resolved.
             */
            public boolean isComplete() {
                return isComplete;
            }

            /**
             * Is the reference response a single line value.
             * 
             * @return true if the reference value has been placed as a complete value replacement, 
             *         false if the reference string value has replaced a reference inside an 
             *         outer value.
             */
            public boolean isSingleLineReference() {
                return isSingleLineReference;
            }

            /**
             * Get the reference object class.
             * 
             * @return The reference object class.
             */
            public Class<?> getReferenceClass() {
                return clazz;
            }

            /**
             * Set the start index.
             * 
             * @param startIndex The start index in the outer value.
             * @return This metadata object.
             */
            public ReferenceMetadata startIndex(int startIndex) {

                this.startIndex = startIndex;
                return this;
            }

            /**
             * Set the length.
             * 
             * @param length The length of the replaced reference.
             * @return This metadata object.
             */
            public ReferenceMetadata length(int length) {

                this.length = length;
                return this;
            }

            /**
             * Mark the metadata as complete.
             * 
             * @return This metadata object.
             */
            public ReferenceMetadata complete() {

                isComplete = true;
                return this;
            }

            /**
             * Set the reference object class.
             * 
             * @param clazz The class of the reference object.
             * @return This metadata object.
             */
            public ReferenceMetadata referenceClass(Class<?> clazz) {

                this.clazz = clazz;
                return this;
            }
        }
    }
}
