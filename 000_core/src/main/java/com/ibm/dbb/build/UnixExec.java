package com.ibm.dbb.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.ibm.dbb.build.internal.Messages;
import com.ibm.dbb.build.report.records.ExecuteRecord;

/**
 * Runs a z/OS UNIX command with its options in a working directory, with standard input from a file and standard
 * output and error written to files in their encodings (error merged into output when asked).
 */
public class UnixExec implements IExecute {

    private String command;
    private List<String> options;
    private String file;
    private String output;
    private String outputEncoding;
    private String error;
    private String errorEncoding;
    private boolean mergeErrors;
    private String workingDirectory;
    private String input;
    private final List<String[]> outputs = new ArrayList<>();

    public UnixExec() {}

    public void setCommand(String command) {
        this.command = command;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    /** Sets the build file the command is run for. */
    public void setFile(String file) {
        this.file = file;
    }

    /** Sets the file that receives standard output; without one it goes to this process's output. */
    public void setOutput(String output) {
        this.output = output;
    }

    public void setOutputEncoding(String outputEncoding) {
        this.outputEncoding = outputEncoding;
    }

    /** Sets the file that receives standard error; without one it goes to this process's error. */
    public void setError(String error) {
        this.error = error;
    }

    public void setErrorEncoding(String errorEncoding) {
        this.errorEncoding = errorEncoding;
    }

    /** Writes standard error into standard output. */
    public void setMergeErrors(boolean mergeErrors) {
        this.mergeErrors = mergeErrors;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /** Sets the file read as standard input. */
    public void setInput(String input) {
        this.input = input;
    }

    /** Records a file the command writes, under rootDir, as an output of the build with its deploy type. */
    public void addOutput(String rootDir, String file, String deployType) {
        outputs.add(new String[] {rootDir, file, deployType});
    }

    /**
     * Runs the command and waits for its end.
     *
     * @return the command's exit code; 0 in preview, where nothing is run
     */
    @Override
    public int execute() throws BuildException {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(command);
        if (options != null) {
            commandLine.addAll(options);
        }
        ExecuteRecord record = new ExecuteRecord(command);
        for (String[] output : outputs) {
            record.addOutput(null, new File(output[0], output[1]).getPath(), output[2]);
        }
        AbstractExec.report(record);
        if (AbstractExec.isReportOnly("UnixExec " + String.join(" ", commandLine))) {
            return 0;
        }
        AbstractExec.requireNonNull(command, "command");
        ProcessBuilder builder = new ProcessBuilder(commandLine).redirectErrorStream(mergeErrors);
        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }
        builder.redirectInput(input != null ? ProcessBuilder.Redirect.from(new File(input))
                : ProcessBuilder.Redirect.INHERIT);
        File outputFile = output != null ? new File(output) : null;
        File errorFile = error != null && !mergeErrors ? new File(error) : null;
        try {
            File rawOutput = redirect(outputFile, outputEncoding);
            File rawError = redirect(errorFile, errorEncoding);
            builder.redirectOutput(rawOutput != null ? ProcessBuilder.Redirect.to(rawOutput)
                    : ProcessBuilder.Redirect.INHERIT);
            if (!mergeErrors) {
                builder.redirectError(rawError != null ? ProcessBuilder.Redirect.to(rawError)
                        : ProcessBuilder.Redirect.INHERIT);
            }
            int rc = builder.start().waitFor();
            convert(rawOutput, outputFile, outputEncoding);
            convert(rawError, errorFile, errorEncoding);
            return rc;
        } catch (IOException e) {
            throw new BuildException(Messages.getMessage("UnixExec_FAILED", String.join(" ", commandLine), file,
                    e.getMessage()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BuildException(Messages.getMessage("UnixExec_FAILED", String.join(" ", commandLine), file,
                    e.getMessage()), e);
        }
    }

    /** The file the process writes to: the target itself, or a temporary file when the text must be converted. */
    private static File redirect(File target, String encoding) throws IOException {
        if (target == null) {
            return null;
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return encoding == null ? target : File.createTempFile("unixexec", ".txt");
    }

    /** Converts what the process wrote, in this system's encoding, to the target's encoding. */
    private static void convert(File raw, File target, String encoding) throws IOException {
        if (raw == null || raw.equals(target)) {
            return;
        }
        String text = new String(Files.readAllBytes(raw.toPath()), Charset.defaultCharset());
        Files.write(target.toPath(), text.getBytes(encoding));
        Files.delete(raw.toPath());
    }
}
