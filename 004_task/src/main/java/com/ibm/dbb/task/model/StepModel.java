/*
 * Keeps one entry of a language's steps list as the map it was parsed into, and answers each
 * getter by reading that map by key at call time, so a later change to a plain value shows
 * through. The condition and the four nested lists are instead built once by the constructor, and
 * each nested class wraps its own map the same way. Three static helpers hold the shared
 * conversions: list turns a YAML list into models and is also used by LanguageModelFactory, string
 * turns any value into text, and copyMode turns text into a CopyMode. No getter here resolves
 * references, since ModelUtils.proxyObject adds that on top.
 */
package com.ibm.dbb.task.model;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.DBBConstants;
import com.ibm.dbb.task.configuration.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A step of a language block, holding its YAML entry as written: the key of each value is the getter's name
 * ("name", "type", "pgm", "maxRC", "dds", ...). The nested models hold the step's lists.
 */
public class StepModel implements IStepModel {

    /**
     * Held by reference, not copied, and every plain getter reads it again on each call.
     */
    private Map<String, Object> step;
    /**
     * The configuration file the step came from, as the factory gave it, returned by getFileSource
     * unchanged.
     */
    private String fileSource;
    private Condition condition;
    /**
     * This list and the next three are built once by the constructor and are never null; a list is
     * empty when its key is missing.
     */
    private List<DDModel> dds;
    private List<JobLog> jobLogs;
    private List<OutputModel> outputs;
    private List<DependencyCopy> dependencyCopies;

    /**
     * Because the nested lists are converted here, a later change to the dds, jobLogs, outputs or
     * dependencyCopies value in the map is not seen, unlike the plain values the getters read.
     */
    protected StepModel(String fileSource, Map<String, Object> step) {
        this.step = step;
        this.fileSource = fileSource;
        // Built only when the key has a value, so getCondition gives null for a step without one.
        this.condition = step.get("condition") != null ? new Condition(step.get("condition")) : null;
        this.dds = list(step.get("dds"), DDModel::new);
        this.jobLogs = list(step.get("jobLogs"), JobLog::new);
        this.outputs = list(step.get("outputs"), OutputModel::new);
        this.dependencyCopies = list(step.get("dependencyCopies"), DependencyCopy::new);
    }

    /**
     * Builds a model for each map of a YAML list; a missing list gives an empty one.
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> list(Object yamlList, Function<Map<String, Object>, T> model) {
        // A null value gives an empty list. Any other value must be a List of maps, or the cast
        // and the loop throw ClassCastException. For example, a dds list of two maps gives two
        // DDModel objects in the same order.
        List<T> models = new ArrayList<T>();
        if (yamlList != null) {
            for (Map<String, Object> map : (List<Map<String, Object>>) yamlList) {
                models.add(model.apply(map));
            }
        }
        return models;
    }

    /**
     * Any non-null value becomes its toString text, so a YAML integer 8 reads as "8" and true
     * reads as "true". A missing key and an explicit null both give null.
     */
    static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Upper-casing first lets a lower-case name in the YAML match its constant. Text that names no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static DBBConstants.CopyMode copyMode(Map<String, Object> map, String key) {
        String mode = string(map, key);
        return mode != null ? DBBConstants.CopyMode.valueOf(mode.toUpperCase()) : null;
    }

    @Override public String getName() { return string(step, "name"); }
    @Override public String getType() { return string(step, "type"); }
    @Override public String getComment() { return string(step, "comment"); }
    @Override public Condition getCondition() { return condition; }
    /**
     * The key is spelled maxRC although the getter is getMaxRc. The value keeps its YAML type and
     * is null when absent.
     */
    @Override public Object getMaxRc() { return step.get("maxRC"); }
    @Override public String getFileSource() { return fileSource; }
    @Override public String getPgm() { return string(step, "pgm"); }
    @Override public String getParm() { return string(step, "parm"); }
    @Override public String getDdnameSubstitution() { return string(step, "ddnameSubstitution"); }
    /**
     * This value, like logLevel, reuse, timeout, mergeErrors and append below, skips string, so
     * callers get the YAML value with its own type instead of text.
     */
    @Override public Object isFree() { return step.get("free"); }
    @Override public String getFile() { return string(step, "file"); }
    @Override public List<DDModel> getDds() { return dds; }
    @Override public String getCommand() { return string(step, "command"); }
    @Override public String getLog() { return string(step, "log"); }
    @Override public String getLogEncoding() { return string(step, "logEncoding"); }
    @Override public Object getLogLevel() { return step.get("logLevel"); }
    @Override public String getProcedure() { return string(step, "procedure"); }
    @Override public String getAccount() { return string(step, "account"); }
    @Override public String getGroup() { return string(step, "group"); }
    @Override public String getRegion() { return string(step, "region"); }
    @Override public Object isReuse() { return step.get("reuse"); }
    @Override public String getConfDir() { return string(step, "confDir"); }
    @Override public String getSource() { return string(step, "source"); }
    @Override public String getText() { return string(step, "text"); }
    @Override public String getVolser() { return string(step, "volser"); }
    @Override public String getSourceEncoding() { return string(step, "sourceEncoding"); }
    @Override public Object getTimeout() { return step.get("timeout"); }
    @Override public List<JobLog> getJobLogs() { return jobLogs; }
    @Override public String getErrorLog() { return string(step, "errorLog"); }
    @Override public String getErrorEncoding() { return string(step, "errorEncoding"); }
    @Override public Object getMergeErrors() { return step.get("mergeErrors"); }
    @Override public String getWorkingDirectory() { return string(step, "workingDirectory"); }
    @Override public String getInput() { return string(step, "input"); }
    @Override public List<OutputModel> getOutputs() { return outputs; }
    @Override public String getTarget() { return string(step, "target"); }
    @Override public Object isAppend() { return step.get("append"); }
    @Override public String getTargetEncoding() { return string(step, "targetEncoding"); }
    /**
     * Goes through copyMode on each call, so a bad mode fails only when this getter runs, not when
     * the step is loaded.
     */
    @Override public DBBConstants.CopyMode getMode() { return copyMode(step, "mode"); }
    @Override public String getDeployType() { return string(step, "deployType"); }
    @Override public List<DependencyCopy> getDependencyCopies() { return dependencyCopies; }
    /**
     * The keys are task and class, not taskName and taskClass.
     */
    @Override public String getTaskName() { return string(step, "task"); }
    @Override public String getTaskClass() { return string(step, "class"); }
    @Override public String getScript() { return string(step, "script"); }

    /**
     * The options as one string (tso, ispf); a list is joined with blanks.
     */
    @Override
    public String getOptions() {
        // For example, options [-a, -b] gives "-a -b", a string comes back as it is, and a number
        // comes back as its text. A list with a non-string element makes String.join throw
        // ClassCastException.
        Object options = step.get("options");
        return options instanceof List ? String.join(" ", getOptionsList()) : string(step, "options");
    }

    /**
     * The options as a list of arguments (unix, copy); a single string is one argument.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getOptionsList() {
        // Null stays null rather than becoming an empty list. A list is returned as the map's own
        // object, so changing it changes the step.
        Object options = step.get("options");
        if (options == null || options instanceof List) {
            return (List<String>) options;
        }
        // A lone string or number becomes the one argument of an unmodifiable list.
        return List.of(options.toString());
    }

    /**
     * A proxy built from DDModel's interfaces implements only this one, so getCondition, which
     * exists on the class alone, cannot be reached through it.
     */
    public interface IDDModel {
        public String getName() throws BuildException;
        public String getDsn() throws BuildException;
        public String getOptions() throws BuildException;
        public String getInstream() throws BuildException;
        public Object isPass() throws BuildException;
        public Object isInput() throws BuildException;
        public Object isOutput() throws BuildException;
        public String getDeployType() throws BuildException;
        public String getPath() throws BuildException;
        public String getRef() throws BuildException;
        public Object isScan() throws BuildException;
        public String getLog() throws BuildException;
        public String getLogEncoding() throws BuildException;
        public DBBConstants.CopyMode getLogMode() throws BuildException;
        public Object isLogAppend() throws BuildException;
    }

    /**
     * A DD statement of an mvs, tso or ispf step, with an optional condition.
     */
    public static class DDModel implements IDDModel {
        private Map<String, Object> dd;
        private Condition condition;

        protected DDModel(Map<String, Object> dd) {
            this.dd = dd;
            // As in the step, the condition is built once and the other values are read from the
            // map on each call.
            this.condition = dd.get("condition") != null ? new Condition(dd.get("condition")) : null;
        }

        public Condition getCondition() { return condition; }
        @Override public String getName() { return string(dd, "name"); }
        @Override public String getDsn() { return string(dd, "dsn"); }
        @Override public String getOptions() { return string(dd, "options"); }
        @Override public String getInstream() { return string(dd, "instream"); }
        /**
         * pass, input, output, scan and logAppend keep their YAML type, so a missing key gives
         * null rather than false.
         */
        @Override public Object isPass() { return dd.get("pass"); }
        @Override public Object isInput() { return dd.get("input"); }
        @Override public Object isOutput() { return dd.get("output"); }
        @Override public String getDeployType() { return string(dd, "deployType"); }
        @Override public String getPath() { return string(dd, "path"); }
        @Override public String getRef() { return string(dd, "ref"); }
        @Override public Object isScan() { return dd.get("scan"); }
        @Override public String getLog() { return string(dd, "log"); }
        @Override public String getLogEncoding() { return string(dd, "logEncoding"); }
        /**
         * logMode goes through copyMode, as the step's mode does.
         */
        @Override public DBBConstants.CopyMode getLogMode() { return copyMode(dd, "logMode"); }
        @Override public Object isLogAppend() { return dd.get("logAppend"); }
    }

    /**
     * Read through the proxy like the step, and every value is text from string.
     */
    public interface IJobLog {
        public String getDdname() throws BuildException;
        public String getFile() throws BuildException;
        public String getSourceEncoding() throws BuildException;
        public String getLogEncoding() throws BuildException;
    }

    /**
     * A job output DD saved to a file after a job step.
     */
    public static class JobLog implements IJobLog {
        private Map<String, Object> log;

        protected JobLog(Map<String, Object> log) {
            this.log = log;
        }

        @Override public String getDdname() { return string(log, "ddname"); }
        @Override public String getFile() { return string(log, "file"); }
        @Override public String getSourceEncoding() { return string(log, "sourceEncoding"); }
        @Override public String getLogEncoding() { return string(log, "logEncoding"); }
    }

    /**
     * All three values are read as text through string, from the keys rootDir, file and
     * deployType.
     */
    public interface IOutputModel {
        public String getRootDir() throws BuildException;
        public String getFile() throws BuildException;
        public String getDeployType() throws BuildException;
    }

    /**
     * A file a unix step produces, recorded as build output.
     */
    public static class OutputModel implements IOutputModel {
        private Map<String, Object> output;

        protected OutputModel(Map<String, Object> output) {
            this.output = output;
        }

        @Override public String getRootDir() { return string(output, "rootDir"); }
        @Override public String getFile() { return string(output, "file"); }
        @Override public String getDeployType() { return string(output, "deployType"); }
    }

    public interface IDependencyCopy {
        public String getSearch() throws BuildException;
        public List<StepModel.Mapping> getMappings() throws BuildException;
    }

    /**
     * The dependencies of a copy step's file, found through a search path, copied to datasets by mapping.
     */
    public static class DependencyCopy implements IDependencyCopy {
        private Map<String, Object> copy;
        private List<Mapping> mappings;

        protected DependencyCopy(Map<String, Object> copy) {
            this.copy = copy;
            // Mappings are built once here, and an entry with no mappings key gets an empty list.
            this.mappings = list(copy.get("mappings"), Mapping::new);
        }

        @Override public String getSearch() { return string(copy, "search"); }
        @Override public List<Mapping> getMappings() { return mappings; }
    }

    public interface IMapping {
        public String getSource() throws BuildException;
        public String getDataset() throws BuildException;
        public DBBConstants.CopyMode getCopyMode() throws BuildException;
        public String getVolser() throws BuildException;
    }

    /**
     * The dependency files matching a pattern and the dataset they are copied to.
     */
    public static class Mapping implements IMapping {
        private Map<String, Object> mapping;

        protected Mapping(Map<String, Object> mapping) {
            this.mapping = mapping;
        }

        @Override public String getSource() { return string(mapping, "source"); }
        @Override public String getDataset() { return string(mapping, "dataset"); }
        /**
         * The key here is copyMode, whereas the step uses mode and a DD uses logMode; all three go
         * through copyMode.
         */
        @Override public DBBConstants.CopyMode getCopyMode() { return copyMode(mapping, "copyMode"); }
        @Override public String getVolser() { return string(mapping, "volser"); }
    }
}
