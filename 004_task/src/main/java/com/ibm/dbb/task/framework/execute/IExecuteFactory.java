/*
 * Turns one step of a language task into a runnable executable, choosing the kind from a step type
 * string. createExecutable passes the task's variables to a builder for each type. Each builder
 * reads the step model's fields and sets them on a build-library exec object. MVS, job and copy
 * steps are wrapped in MVSTaskExec, JobTaskExec or CopyTaskExec, and task steps become a TaskExec;
 * TSO, ISPF and Unix execs are returned as they are. MVS, TSO and ISPF share the DD statement
 * code, and only the MVS path collects a scan list. Nested entries such as DDs, outputs,
 * dependency copies, mappings and job logs are first passed through ModelUtils.proxyObject with
 * the variables and build file, and then their values are read.
 */
package com.ibm.dbb.task.framework.execute;

import com.ibm.dbb.build.AbstractCommandExec;
import com.ibm.dbb.build.AbstractExec;
import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.CopyToHFS;
import com.ibm.dbb.build.CopyToPDS;
import com.ibm.dbb.build.DBBConstants;
import com.ibm.dbb.build.DDStatement;
import com.ibm.dbb.build.IExecute;
import com.ibm.dbb.build.ISPFExec;
import com.ibm.dbb.build.JobExec;
import com.ibm.dbb.build.MVSExec;
import com.ibm.dbb.build.TSOExec;
import com.ibm.dbb.build.UnixExec;
import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.dependency.LogicalFile;
import com.ibm.dbb.dependency.PhysicalDependency;
import com.ibm.dbb.dependency.SearchPathDependencyResolver;
import com.ibm.dbb.dependency.internal.IDELogicalFile;
import com.ibm.dbb.task.TaskVariables;
import com.ibm.dbb.task.configuration.ConfigurationException;
import com.ibm.dbb.task.configuration.TaskConfiguration;
import com.ibm.dbb.task.framework.Evaluate;
import com.ibm.dbb.task.framework.LanguageTask;
import com.ibm.dbb.task.internal.TaskUtilities;
import com.ibm.dbb.task.internal.ZBuilderMessages;
import com.ibm.dbb.task.model.IStepModel;
import com.ibm.dbb.task.model.ModelUtils;
import com.ibm.dbb.task.model.StepModel;
import com.ibm.dbb.utils.FilePatternMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executable factory class for generating different executables depending on the
 * language type and configuration passed to it.
 */

@SuppressWarnings("deprecation")
public class IExecuteFactory {
    // Values for the different languages supported by Language Task
    static final String MVS = "mvs";
    static final String TSO = "tso";
    static final String ISPF = "ispf";
    static final String JOB = "job";
    static final String UNIX = "unix";
    static final String COPY = "copy";
    static final String TASK = "task";

    private static final Logger logger = LoggerFactory.getLogger(IExecuteFactory.class);

    /**
     * Generates an IExecute to run depending on the type and configuration parameters passed to it.
     *
     * @param type The type of the executable to create
     * @param task The Language Task instance
     * @param stepModel The step for which to create the executable
     * @throws BuildException
     */
    public static IExecute createExecutable(String type, LanguageTask task, IStepModel stepModel) throws BuildException {
        // The task's variables are fetched once here and handed to every builder. They are used to
        // evaluate DD conditions, to proxy nested model entries, and they are stored in the
        // wrapping execs.
        TaskVariables config = task.getConfig();
        
        // A String switch matches case-sensitively, so "MVS" falls to the default error. A null
        // type throws NullPointerException before any case is tested.
        switch(type) {
            case MVS:
                return mvsIExecute(task, config, stepModel);

            case TSO:
                return tsoIExecute(task, config, stepModel);

            case ISPF:
                return ispfIExecute(task, config, stepModel);

            case JOB:
                return jobIExecute(task, config, stepModel);

            case UNIX:
                return unixIExecute(task, config, stepModel);
                
            case COPY:
                return copyIExecute(task, config, stepModel);
                
            case TASK:
                return taskIExecute(task, config, stepModel);
                
            default:
                // Throw exception for invalid type
                throw new ConfigurationException(ZBuilderMessages.getMessage("LanguageTask_INVALID_TYPE", type, stepModel.getName()));
        }
    }
    
    /**
     * Builds an MVSExec whose DD statements come from the step, and wraps it together with the
     * data set names of the DDs flagged for scanning.
     */
    private static IExecute mvsIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        List<String> scanList = new ArrayList<String>();
        // The scan list must exist before the DDs are generated, because generateDdStatement
        // appends the dsn of every included DD whose scan flag is true.
        MVSExec mvsExec = (MVSExec) abstractExecConfig(task, config, stepModel, new MVSExec(), scanList);
        
        String pgm = stepModel.getPgm();
        String parm = stepModel.getParm();
        String ddNames = stepModel.getDdnameSubstitution();
        String file = task.getBuildFile();
        // A null result means the step left the flag unset. The setter below is then skipped and
        // the exec keeps its own default. The same null check guards every optional Boolean and
        // Integer in this class.
        Boolean free = parseBoolean(stepModel.isFree(), "free");
        
        mvsExec.setFile(file);
        mvsExec.setPgm(pgm);
        mvsExec.setParm(parm);
        mvsExec.setDdnames(ddNames);
        if (free != null) {
            mvsExec.setFreePgmAllocatedDDs(free);
        }
        return new MVSTaskExec(config, mvsExec, scanList);
    }
    
    /**
     * All TSO settings come from abstractCommandExecConfig, which uses the overload without a scan
     * list, so scan flags on these DDs have no effect.
     */
    private static IExecute tsoIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        TSOExec tsoExec = (TSOExec) abstractCommandExecConfig(
            task, 
            config, 
            stepModel, 
            new TSOExec());
            
        return tsoExec;
    }
    
    private static IExecute ispfIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        ISPFExec ispfExec = (ISPFExec) abstractCommandExecConfig(
            task, 
            config, 
            stepModel, 
            new ISPFExec());
            
        return ispfExec;
    }
    
    /**
     * Builds a JobExec from exactly one of a JCL source or inline text, then wraps it so that the
     * configured job logs are saved after the run.
     */
    private static IExecute jobIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        JobExec jobExec = new JobExec();
        String source = stepModel.getSource();
        String text = stepModel.getText();
        // The two null tests are equal when both fields are set or both are missing. Either case
        // is rejected, so exactly one of source and text is allowed.
        if ((source == null) == (text == null)) {
            throw new ConfigurationException(ZBuilderMessages.getMessage("LanguageTask_NO_JOB_SOURCE", stepModel.getName()));
        } else if (source != null) {
            // A leading "//" marks a data set reference. splitDsn's first element becomes the data
            // set and its second the member, and any other source is treated as a file path.
            if (source.startsWith("//")) {
                List<String> splitDsn = TaskUtilities.splitDsn(source);
                String dataset = splitDsn.get(0);
                String member = splitDsn.get(1);
                jobExec.setDataset(dataset);
                jobExec.setMember(member);
            } else {
                jobExec.setFile(new File(source));
            }
        } else {
            jobExec.setText(text);
        }
        
        String volser = stepModel.getVolser();        
        String sourceEncoding = stepModel.getSourceEncoding();
        // The timeout must already be an Integer, and it is applied in seconds, so 30 means a 30
        // second limit.
        Integer timeout = parseInteger(stepModel.getTimeout(), "timeout");
        List<StepModel.JobLog> jobLogs = stepModel.getJobLogs();
        // A missing job log list becomes an empty one, so JobTaskExec saves nothing rather than
        // failing on null.
        if (jobLogs == null) {
            jobLogs = new ArrayList<StepModel.JobLog>();
        }
        
        if (timeout != null) {
            jobExec.setTimeout(timeout, TimeUnit.SECONDS);
        }
        jobExec.setVolser(volser);
        jobExec.setJclEncoding(sourceEncoding);
        
        return new JobTaskExec(config, stepModel, jobExec, jobLogs, task.getBuildFile());
    }
    
    /**
     * Maps the step's command, options, log and error streams, working directory, input and
     * declared outputs onto a UnixExec that is returned unwrapped.
     */
    private static IExecute unixIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        UnixExec unixExec = new UnixExec();
        String command = stepModel.getCommand();
        List<String> optionsList = stepModel.getOptionsList();
        String file = task.getBuildFile();
        String log = stepModel.getLog();        
        String logEncoding = stepModel.getLogEncoding();
        String errorLog = stepModel.getErrorLog();
        String errorEncoding = stepModel.getErrorEncoding();
        Boolean mergeErrors = parseBoolean(stepModel.getMergeErrors(), "mergeErrors");
        String workingDirectory = stepModel.getWorkingDirectory();
        String input = stepModel.getInput();
        List<StepModel.OutputModel> outputs = stepModel.getOutputs();
        
        unixExec.setCommand(command);
        unixExec.setOptions(optionsList);
        unixExec.setFile(file);
        unixExec.setOutput(log);
        unixExec.setOutputEncoding(logEncoding);
        unixExec.setError(errorLog);
        unixExec.setErrorEncoding(errorEncoding);
        if (mergeErrors != null) {
            unixExec.setMergeErrors(mergeErrors);
        }
        unixExec.setWorkingDirectory(workingDirectory);
        unixExec.setInput(input);
        
        for (StepModel.OutputModel outputModel : outputs) {
            // Each output entry is proxied against the variables and build file before its root
            // directory, file and deploy type are read.
            StepModel.IOutputModel iOutputModel = (StepModel.IOutputModel) ModelUtils.proxyObject(outputModel,
                StepModel.OutputModel.class,
                config,
                task.getBuildFile());
            
            unixExec.addOutput(
                iOutputModel.getRootDir(),
                iOutputModel.getFile(),
                iOutputModel.getDeployType());
        }
        
        return unixExec;
    }
    
    private static IExecute copyIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        boolean sourceIsDataset = false;
        boolean targetIsDataset = false;
        
        String source = stepModel.getSource();
        String target = stepModel.getTarget();
        
        // A leading "//" is the only test for whether a side is a data set. The result selects the
        // copy mechanism below.
        if (source.startsWith("//")) {
            sourceIsDataset = true;
        }
        if (target.startsWith("//")) {
            targetIsDataset = true;
        }
        
        IExecute copy;
        
        // Copies go by where each side lives. Dataset to dataset and file to file both run cp with
        // any step options first, followed by source and target. Dataset to file uses CopyToHFS,
        // and file to dataset uses CopyToPDS.
        if (sourceIsDataset == targetIsDataset) {
            UnixExec unixExec = new UnixExec();
            
            String command = "cp";
            List<String> options = new ArrayList<String>();
            
            if (stepModel.getOptionsList() != null) {
                options.addAll(stepModel.getOptionsList());
            }
            options.add(source);
            options.add(target);
            
            unixExec.setCommand(command);
            unixExec.setOptions(options);
            copy = unixExec;
         
        } else if (sourceIsDataset) {
            copy = CopyToHFSIExecute(config, stepModel);
        } else {
            copy = CopyToPDSIExecute(config, stepModel);
        }
        
        // Dependency copies are built whatever the main copy kind is, and they travel with it
        // inside the CopyTaskExec.
        List<CopyToPDS> dependencyCopies = generateDependencyCopies(task, config, stepModel.getDependencyCopies());
        return new CopyTaskExec(config, copy, dependencyCopies);
        
    }
    
    /**
     * Produces one CopyToPDS per mapping across all dependency copy entries. Each one holds the
     * resolved physical dependencies whose file path matches that mapping's source pattern. Two
     * entries with three mappings in total therefore yield three copies.
     */
    private static List<CopyToPDS> generateDependencyCopies(LanguageTask task, TaskVariables config, List<StepModel.DependencyCopy> dependencyCopyModels) throws BuildException {
        List<CopyToPDS> dependencyCopies = new ArrayList<>();
        
        if (dependencyCopyModels == null) {
            dependencyCopyModels = new ArrayList<StepModel.DependencyCopy>();
        }
        
        for (StepModel.DependencyCopy dependencyCopy : dependencyCopyModels) {
            StepModel.IDependencyCopy iDependencyCopy = (StepModel.IDependencyCopy) ModelUtils.proxyObject(dependencyCopy, 
                StepModel.DependencyCopy.class, 
                config,
                task.getBuildFile());
            
            String search = iDependencyCopy.getSearch();
            // The workspace and logical file are read again for each entry. They give the resolver
            // its root and the IDE path its dependency list.
            String workspace = task.getContext().getStringVariable("WORKSPACE");
            LogicalFile lfile = (LogicalFile) config.getVariable("LOGICAL_FILE");
            List<PhysicalDependency> dependencies = null;
            
            // Dependencies supplied by an IDE logical file are used first. A search path
            // resolution runs only when the logical file is of another kind or returns null.
            if (lfile instanceof IDELogicalFile) {
                dependencies = ((IDELogicalFile) lfile).getPhysicalDependencies();
            }
            
            if (dependencies == null) {
                
                try {
                    SearchPathDependencyResolver resolver = new SearchPathDependencyResolver(search);
                    dependencies = resolver.resolveDependencies(task.getBuildFile(), workspace);
                } catch (Exception e) {
                    // Any failure of the resolver is rethrown as a BuildException that carries
                    // only the original message.
                    throw new BuildException(e.getMessage());
                }
            }
            
            List<StepModel.Mapping> mappings = iDependencyCopy.getMappings();
            // An entry without mappings produces no copies, though its dependencies have already
            // been resolved.
            if (mappings == null) {
                mappings = new ArrayList<StepModel.Mapping>();
            }

            for (StepModel.Mapping mapping : mappings) {
                StepModel.IMapping iMapping = (StepModel.IMapping) ModelUtils.proxyObject(mapping, StepModel.Mapping.class,
                    config, task.getBuildFile());
                
                String source = iMapping.getSource();
                String dataset = iMapping.getDataset();
                DBBConstants.CopyMode mode = iMapping.getCopyMode();
                String volser = iMapping.getVolser();
                List<PhysicalDependency> dependencyList = new ArrayList<>();
                
                for (PhysicalDependency pDependency : dependencies) {
                    // Unresolved dependencies have no usable file, so they never take part in
                    // pattern matching.
                    if (!pDependency.isResolved()) {
                        continue;
                    }
                    String filePath = pDependency.getFile();
                    FilePatternMatcher matcher = new FilePatternMatcher(source);
                    if (matcher.matches(filePath)) {
                        logger.trace("Matched dependency file '{}' against source pattern '{}'.", filePath, source);
                        dependencyList.add(pDependency);
                    }
                }
                
                // A mapping that matches no dependency still adds a CopyToPDS, with an empty
                // dependency list.
                CopyToPDS pds = new CopyToPDS()
                    .dependencies(dependencyList)
                    .dataset(dataset);
                if (mode != null) {
                    pds.setCopyMode(mode);
                }
                if (volser != null) {
                    pds.setVolser(volser);
                }
                dependencyCopies.add(pds);
            }           
        }
        return dependencyCopies;
    }
    
    // Generates a CopyToHFS based on the model which can be configured by the parameters
    private static IExecute CopyToHFSIExecute(TaskVariables config, IStepModel stepModel) throws BuildException {
        CopyToHFS copy = new CopyToHFS();
        
        String dataset = stepModel.getSource();
        String file = stepModel.getTarget();
        Boolean append = parseBoolean(stepModel.isAppend(), "append");
        String sourceEncoding = stepModel.getSourceEncoding();
        String targetEncoding = stepModel.getTargetEncoding();
        String volser = stepModel.getVolser();
        
        
        copy.setDataset(dataset);
        copy.setFile(new File(file));
        
        if (stepModel.getMode() != null) {
            copy.setCopyMode(stepModel.getMode());
        }
        if (append != null) {
            copy.setAppend(append);
        }        
        // Here the source encoding describes the data set side and the target encoding the file
        // side, and both are passed even when null.
        copy.setPDSEncoding(sourceEncoding);
        copy.setHFSEncoding(targetEncoding);
        copy.setVolser(volser);
        
        return copy;
        
    }
    
    // Generates a CopyToPDS based on the model which can be configured by the parameters
    private static IExecute CopyToPDSIExecute(TaskVariables config, IStepModel stepModel) throws BuildException {
        CopyToPDS copy = new CopyToPDS();
        
        String qDataset = stepModel.getTarget();
        // Throws ConfigurationException when the target is not a quoted "//'NAME(MEMBER)'" form,
        // so nothing is set up for a bad target.
        Dataset dataset = new Dataset(stepModel, qDataset);
        String file = stepModel.getSource();
        String sourceEncoding = stepModel.getSourceEncoding();
        String targetEncoding = stepModel.getTargetEncoding();
        String volser = stepModel.getVolser();
        
        copy.setFile(new File(file));
        copy.setDataset(dataset.getName());
        copy.setMember(dataset.getMember());
        
        if (stepModel.getMode() != null) {
            copy.setCopyMode(stepModel.getMode());
        }
        // Setting a deploy type also marks the copy as build output.
        if (stepModel.getDeployType() != null) {
            copy.setDeployType(stepModel.getDeployType());
            copy.setOutput(true);
        }       
        // The encodings are the mirror of CopyToHFSIExecute: the source encoding is the file side
        // and the target encoding the data set side.
        if (sourceEncoding != null) {
            copy.setHFSEncoding(sourceEncoding);
        }
        if (targetEncoding != null) {
            copy.setPDSEncoding(targetEncoding);
        }
        if (volser != null) {
            copy.setVolser(volser);
        }
        
        return copy;
        
    }
    
    /**
     * Builds a nested TaskExec whose configuration is loaded from the step's file source. The
     * configuration holds the task name, plus the class and script when they are given.
     */
    private static IExecute taskIExecute(LanguageTask task, TaskVariables config, IStepModel stepModel) throws BuildException {
        String name = stepModel.getTaskName();
        // Without an explicit task name, the step's own name identifies the nested task.
        if (name == null) {
            name = stepModel.getName();
        }
        String taskClass = stepModel.getTaskClass();
        String script = stepModel.getScript();
        String fileSource = stepModel.getFileSource();
        
        // Only the keys whose values are present go into this map, so an absent class or script is
        // left to whatever the file source defines.
        Map<String, Object> taskMap = new HashMap<String, Object>();
        taskMap.put("task", name);
        
        if (taskClass != null) {
            taskMap.put("class", taskClass);
        }
        if (script != null) {
            taskMap.put("script", script);
        }
        
        TaskConfiguration taskConfig = new TaskConfiguration(
            name, 
            fileSource);
        taskConfig.load(fileSource, taskMap);
        
        // The nested task receives the calling task's context and variables under the keys
        // "context" and "config".
        Map<String, Object> propertyMap = new HashMap<String, Object>();
        propertyMap.put("context", task.getContext());
        propertyMap.put("config", config);
        
        return new TaskExec(taskConfig, propertyMap);
    }
    
    // Configures common features to all java exec classes
    private static AbstractExec abstractExecConfig(LanguageTask task, TaskVariables config, IStepModel stepModel, AbstractExec aExec) throws BuildException {
        return abstractExecConfig(task, config, stepModel, aExec, null);
    }

    // Configures common features to all java exec classes
    private static AbstractExec abstractExecConfig(LanguageTask task, TaskVariables config, IStepModel stepModel, AbstractExec aExec, List<String> scanList) throws BuildException {
        String file = stepModel.getFile();
        
        aExec.setFile(file);
        aExec.addAllDDStatements(generateDDStatements(task, config, stepModel, aExec, scanList));
        return aExec;        
    }
    
    // Configures common features to all java command exec classes
    private static AbstractCommandExec abstractCommandExecConfig(LanguageTask task, TaskVariables config, IStepModel stepModel, AbstractCommandExec aCExec) throws BuildException {
        aCExec = (AbstractCommandExec) abstractExecConfig(task, config, stepModel, aCExec);
        
        String command = stepModel.getCommand();
        String options = stepModel.getOptions();
        String logFile = stepModel.getLog();
        String logEncoding = stepModel.getLogEncoding();
        // logLevel must arrive as an Integer. A value such as the string "3" makes parseInteger
        // throw ClassCastException.
        Integer logLevel = parseInteger(stepModel.getLogLevel(), "logLevel");
        String procedure = stepModel.getProcedure();
        String account = stepModel.getAccount();
        String group = stepModel.getGroup();
        String region = stepModel.getRegion();
        Boolean reuse = parseBoolean(stepModel.isReuse(), "reuse");
        String confDir = stepModel.getConfDir();
        
        aCExec.setCommand(command);
        aCExec.setOptions(options);
        if (logFile != null) {
            aCExec.setLogFile(new File(logFile));
        }
        if (logLevel != null) {
            aCExec.setLogLevel(logLevel);
        }
        aCExec.setLogEncoding(logEncoding);
        if (reuse != null) {
            aCExec.setReuseIspfSession(reuse);
        }
        aCExec.setProcedureName(procedure);
        aCExec.setAccountNumber(account);
        aCExec.setGroupId(group);
        aCExec.setRegionSize(region);
        aCExec.setConfDir(confDir);
        
        return aCExec;
    }
    
    // Generates the list of DDStatements for an AbstractExec java class
    private static List<DDStatement> generateDDStatements(LanguageTask task, TaskVariables config, IStepModel stepModel, AbstractExec aExec, List<String> scanList) throws BuildException {
        List<DDStatement> dds = new ArrayList<DDStatement>();
        
        for(StepModel.DDModel ddModel: stepModel.getDds()) {
            if (ddModel.getCondition() != null && !Evaluate.eval(config, task.getBuildFile(), ddModel.getCondition())) {
                logger.debug("Not adding dd statement {} as condition '{}' is not satisfied.", ddModel.getName(), ddModel.getCondition());
                continue;
            }
            
            dds.add(generateDdStatement(task, config, aExec, ddModel, scanList));
        }
        
        return dds;
    }
    
    // Generate a single DDStatement for an AbstractExec java class
    private static DDStatement generateDdStatement(LanguageTask task, TaskVariables config, AbstractExec aExec, StepModel.DDModel ddModel, List<String> scanList) throws BuildException {
        DDStatement dd = new DDStatement();
        
        // The DD is proxied with the variables and build file, and all of its values below are
        // read from that proxy.
        StepModel.IDDModel iDdModel = (StepModel.IDDModel) ModelUtils.proxyObject(ddModel,
            StepModel.DDModel.class,
            config,
            task.getBuildFile());
        
        String name = iDdModel.getName();
        String dsn = iDdModel.getDsn();
        String options = iDdModel.getOptions();
        String instream = iDdModel.getInstream();
        // The input flag is mapped onto the statement's report setting.
        Boolean pass = parseBoolean(iDdModel.isPass(), "pass");
        Boolean input = parseBoolean(iDdModel.isInput(), "input");
        Boolean output = parseBoolean(iDdModel.isOutput(), "output");
        String deployType = iDdModel.getDeployType();
        String path = iDdModel.getPath();
        String ref = iDdModel.getRef();
        Boolean isScan = parseBoolean(iDdModel.isScan(), "scan");
        // Only the MVS path supplies a scan list; the TSO and ISPF overload passes null, and scans nothing.
        if (isScan != null && isScan == true && scanList != null) {
            scanList.add(dsn);
        }
        
        dd.setName(name);
        dd.setOptions(options);
        dd.setInstreamData(instream);
        if (pass != null) {
            dd.setPass(pass);
        }
        if (input != null) {
            dd.setReport(input);
        }
        if (output != null) {
            dd.setOutput(output);
        }
        dd.setDeployType(deployType);

        // At most one of path, dsn and ref may be set. For example, a DD with both a path and a
        // dsn throws before any of them is applied.
        if (path != null && dsn != null || path != null && ref != null || dsn != null && ref != null) {
            throw new IllegalArgumentException(Messages.getMessage("DDStatementPathDsnDDrefMutuallyExclusive"));
        }
        
        if (path != null) {
            dd.setPath(path);
        }
        if (dsn != null) {
            dd.setDsn(dsn);
        }
        if (ref != null) {
            dd.setDDref(ref);
        }
        
        // If executable is a MVSExec and logging is required then generate a CopyToHFS
        if (aExec instanceof MVSExec && iDdModel.getLog() != null) {
            String log = iDdModel.getLog();
            String logEncoding = iDdModel.getLogEncoding();
            DBBConstants.CopyMode mode = iDdModel.getLogMode();
            Boolean logAppend = parseBoolean(iDdModel.isLogAppend(), "logAppend");
            // A log without an explicit append flag overwrites its file.
            if (logAppend == null) {
                logAppend = false;
            }
            
            CopyToHFS copy = new CopyToHFS()
                .ddName(name)
                .file(new File(log))
                .append(logAppend);
            if (logEncoding != null) {
                copy.setHFSEncoding(logEncoding);
            }
            if (mode != null) {
                copy.setCopyMode(mode);
            }
            
            MVSExec mvsExec = (MVSExec) aExec;
            // The copy is attached to the MVSExec under this DD's name, which ties the log file to
            // this DD.
            mvsExec.copy(copy);
        }
        
        return dd;
    }
    
    // Class to help check the dataset of a copy action is valid
    protected static class Dataset {
        String name;
        String member;
        
        protected Dataset(IStepModel stepModel, String fullyQualifiedDS) throws BuildException {
            // The pattern requires the leading "//" and single quotes, and qualifiers of 1 to 8
            // characters starting with a letter or $#@. A member is optional and has no hyphen.
            // For example, "//'USER.SRC.COBOL(PROG1)'" gives name USER.SRC.COBOL and member PROG1.
            final String regex = "^\\/\\/'(?<Dataset>(?:[A-Za-z$#@][A-Za-z0-9$#@-]{0,7})(?:\\.[A-Za-z$#@][A-Za-z0-9$#@-]{0,7})*)(?:\\((?<Member>[A-Za-z$#@][A-Za-z0-9$#@]{0,7})\\))?'$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(fullyQualifiedDS);
            
            // Besides the pattern, the whole name is limited to 44 characters. Six 8-character
            // qualifiers joined by 5 dots make 53 and are rejected.
            if (!matcher.matches() || (name = matcher.group("Dataset")) == null || name.length() > 44) {
                throw new ConfigurationException(ZBuilderMessages.getMessage("LanguageTask_INVALID_DATASET", fullyQualifiedDS, stepModel.getName()));
            }
            // The member group is null when no parenthesised member was given.
            member = matcher.group("Member");
        }
        
        protected String getName() {
            return name;
        }
        
        protected void setName(String name) {
            this.name = name;
        }
        
        protected String getMember() {
            return member;
        }
        
        protected void setMember(String member) {
            this.member = member;
        }
    }
    
    /**
     * Helper method to parse a Boolean properly and throw a sensible error if it cannot be cast properly
     * @param input The variable to parse as a Boolean
     * @param field The field name of the input to be parsed
     * @return The parsed Boolean. Null if parsed input is null.
     */
    public static Boolean parseBoolean(Object input, String field) {
        if (input == null) {
            return null;
        }
        if (input instanceof Boolean) {
            return (Boolean) input;

        }
        throw new ClassCastException(ZBuilderMessages.getMessage("IExecuteFactory_BOOLEAN_CLASS_CAST_EXCEPTION", input.toString(), field));
    }
    
    
    /**
     * Helper method to parse an Integer properly and throw a sensible error if it cannot be cast properly
     * @param input The variable to parse as a Integer
     * @param field The field name of the input to be parsed
     * @return The parsed Integer. Null if parsed input is null.
     */
    public static Integer parseInteger(Object input, String field) {
        if (input == null) {
            return null;
        }
        if (input instanceof Integer) {
            return (Integer) input;
        }
        throw new ClassCastException(ZBuilderMessages.getMessage("IExecuteFactory_INTEGER_CLASS_CAST_EXCEPTION", input.toString(), field));
    }
}
