/*
 * Stand-in for the z/OS host under the build commands: the catalog and its data sets, dynamic allocation, program
 * calls (attach), TSO/ISPF commands, job entry (submit, spool output) and the binder's reading of load modules.
 *
 * Data sets are folders under one root folder (system property zos.standin.root, default <temp dir>/zos-standin),
 * members are files in them, and a sequential data set is a plain file. Text on the host is kept in IBM-1047.
 * Programs, commands and jobs do no work of their own: they open their DDs (which creates missing members and the
 * data sets a job allocates), end with rc 0 and write the output text a host shows. Nothing is compiled.
 */
package standin.zos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ZosHost {

    /** The system property naming the root folder of the data sets. */
    public static final String ROOT_PROPERTY = "zos.standin.root";
    /** The encoding of text on the host. */
    public static final Charset TEXT = Charset.forName("IBM-1047");

    private static final Pattern DSN = Pattern.compile("^([^()]+?)(?:\\(([^()]+)\\))?$");
    private static final Pattern DISPOSITION = Pattern.compile("(?i)\\b(new|old|shr|mod)\\b");
    private static final Pattern PARTITIONED = Pattern.compile("(?i)dsorg\\(po\\)|dsntype\\((library|pds)\\)|\\bdir\\(");
    private static final AtomicInteger numbers = new AtomicInteger();
    private static final Map<String, Set<String>> passedByJob = new ConcurrentHashMap<>();
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private ZosHost() {}

    public static File root() {
        String root = System.getProperty(ROOT_PROPERTY);
        return root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "zos-standin");
    }

    // ----------------------------------------------------------------------------------------------- data sets

    public static File dataset(String dsn) {
        return new File(root(), dsn.trim().toUpperCase(Locale.ROOT));
    }

    public static File member(String dsn, String member) {
        return new File(dataset(dsn), member.trim().toUpperCase(Locale.ROOT));
    }

    public static boolean exists(String dsn) {
        return dataset(dsn).exists();
    }

    /** Catalogs a new data set: partitioned when the options ask for it, otherwise sequential. */
    public static void create(String dsn, String options, boolean partitioned) throws IOException {
        File file = dataset(dsn);
        if (file.exists()) {
            throw new IOException("Data set " + file.getName() + " is already cataloged.");
        }
        Files.createDirectories(root().toPath());
        if (partitioned || (options != null && PARTITIONED.matcher(options).find())) {
            Files.createDirectory(file.toPath());
        } else {
            Files.createFile(file.toPath());
        }
    }

    public static void delete(String dsn) throws IOException {
        File file = dataset(dsn);
        if (file.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
                for (java.nio.file.Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    /** Reads a member, or a sequential data set when member is null. */
    public static byte[] read(String dsn, String member) throws IOException {
        File file = locate(dsn, member);
        if (!file.isFile()) {
            throw new IOException((member == null ? "Data set " + dsn : "Member " + dsn + "(" + member + ")")
                    + " not found.");
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Writes a member of an existing partitioned data set, or an existing sequential data set. */
    public static void write(String dsn, String member, byte[] data, boolean append) throws IOException {
        File file = locate(dsn, member);
        if (member != null && !dataset(dsn).isDirectory() || member == null && !file.isFile()) {
            throw new IOException("Data set " + dsn + " not found" + (member != null ? " or not partitioned." : "."));
        }
        Files.write(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static File locate(String dsn, String member) {
        return member == null ? dataset(dsn) : member(dsn, member);
    }

    // ---------------------------------------------------------------------------------------------- allocation

    /** A DD allocated to a data set, a member or a path. */
    public static class Allocation {
        public final String ddname;
        public final String dsn;
        public final String member;
        public final File file;
        final boolean temporary;
        final boolean passed;

        Allocation(String ddname, String dsn, String member, File file, boolean temporary, boolean passed) {
            this.ddname = ddname;
            this.dsn = dsn;
            this.member = member;
            this.file = file;
            this.temporary = temporary;
            this.passed = passed;
        }
    }

    /** Opens a scope for the steps of one job; its passed temporary data sets live until endJob. */
    public static String startJob() {
        String scope = String.format("J%07d", numbers.incrementAndGet());
        passedByJob.put(scope, ConcurrentHashMap.newKeySet());
        return scope;
    }

    public static void endJob(String scope) throws IOException {
        Set<String> passed = passedByJob.remove(scope);
        if (passed != null) {
            for (String dsn : passed) {
                delete(dsn);
            }
        }
    }

    /**
     * Allocates a DD to a data set as dynamic allocation does. A null dsn gives a new temporary data set;
     * {@code &&NAME} names a temporary data set of the job scope (a new step scope when scope is null), kept for
     * later steps when pass is set. The options give the status: new, old, shr or mod (shr by default).
     */
    public static Allocation allocate(String scope, String ddname, String dsn, String options, boolean pass)
            throws IOException {
        String name = dsn == null ? "&&A" + numbers.incrementAndGet() : dsn.trim();
        Matcher matcher = DSN.matcher(name);
        if (!matcher.matches()) {
            throw new IOException("Invalid data set name " + dsn + ".");
        }
        String member = matcher.group(2);
        boolean temporary = name.startsWith("&&");
        boolean jobScoped = scope != null && passedByJob.containsKey(scope);
        String real = temporary
                ? "SYSTMP." + (jobScoped ? scope : String.format("S%07d", numbers.incrementAndGet())) + "."
                        + matcher.group(1).substring(2)
                : matcher.group(1);
        Matcher status = DISPOSITION.matcher(options == null ? "" : options);
        String disposition = temporary ? "mod" : status.find() ? status.group(1).toLowerCase(Locale.ROOT) : "shr";
        if (!exists(real)) {
            if (disposition.equals("old") || disposition.equals("shr")) {
                throw new IOException("Data set " + real + " not found.");
            }
            create(real, options, member != null);
        } else if (disposition.equals("new") && member == null) {
            throw new IOException("Data set " + real + " is already cataloged.");
        }
        if (member != null && !dataset(real).isDirectory()) {
            throw new IOException("Data set " + real + " is not partitioned.");
        }
        boolean passed = temporary && pass && jobScoped;
        if (passed) {
            passedByJob.get(scope).add(real);
        }
        return new Allocation(ddname, real, member, locate(real, member), temporary, passed);
    }

    /** Allocates a DD to a z/OS UNIX file. */
    public static Allocation allocatePath(String ddname, String path) {
        return new Allocation(ddname, null, null, new File(path), false, false);
    }

    /** Frees a DD; a temporary data set that is not passed is deleted. */
    public static void free(Allocation allocation) throws IOException {
        if (allocation.temporary && !allocation.passed) {
            delete(allocation.dsn);
        }
    }

    // --------------------------------------------------------------------------------------- programs, commands

    /** Calls a program with its parameter and DDs. The program opens its DDs and ends with rc 0. */
    public static int attach(String pgm, String parm, List<String> ddnames, Map<String, List<Allocation>> dds)
            throws IOException {
        if (pgm == null || pgm.isBlank()) {
            throw new IOException("No program name.");
        }
        open(dds);
        return 0;
    }

    /** Runs a TSO (or ISPF) command with its DDs; the session's log text is appended to log. Ends with rc 0. */
    public static int command(String commandLine, boolean ispf, Map<String, List<Allocation>> dds, StringBuilder log)
            throws IOException {
        if (commandLine == null || commandLine.isBlank()) {
            throw new IOException("No command.");
        }
        open(dds);
        log.append(ispf ? "ISPF " : "").append("READY\n ").append(commandLine).append("\nREADY\nEND\n");
        return 0;
    }

    private static void open(Map<String, List<Allocation>> dds) throws IOException {
        for (List<Allocation> concatenation : dds.values()) {
            for (Allocation allocation : concatenation) {
                if (allocation.member != null && !allocation.file.exists()) {
                    Files.createFile(allocation.file.toPath());
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------------- jobs

    private static class Job {
        final String id;
        int rc;
        final Map<String, StringBuilder> spool = new LinkedHashMap<>();

        Job(String id) {
            this.id = id;
        }

        StringBuilder dd(String name) {
            return spool.computeIfAbsent(name, k -> new StringBuilder());
        }
    }

    /**
     * Submits JCL and runs it to its end: each step's DDs are allocated with their DISP (new and mod data sets
     * cataloged, members created as the program opens them, DELETE honoured at step end, temporary data sets
     * deleted at job end). A data set that is not found is a JCL error: rc -1.
     */
    public static String submit(String jcl) throws IOException {
        List<String[]> statements = statements(jcl);
        if (statements.isEmpty() || !statements.get(0)[1].equals("JOB")) {
            throw new IOException("The JCL has no JOB statement.");
        }
        Job job = new Job(String.format("JOB%05d", numbers.incrementAndGet() % 100000));
        String jobName = statements.get(0)[0];
        String scope = startJob();
        StringBuilder log = job.dd("JESMSGLG");
        StringBuilder jesjcl = job.dd("JESJCL");
        StringBuilder sysmsg = job.dd("JESYSMSG");
        log.append(job.id).append(' ').append(jobName).append(" STARTED\n");
        int number = 1;
        for (String line : jcl.split("\r?\n")) {
            jesjcl.append(String.format("%5d %s%n", number++, line));
        }
        String step = null;
        List<String> deletes = new ArrayList<>();
        try {
            for (String[] statement : statements) {
                if (statement[1].equals("EXEC")) {
                    endStep(step, deletes, sysmsg);
                    step = statement[0].isEmpty() ? "STEP" + number++ : statement[0];
                } else if (statement[1].equals("DD") && step != null) {
                    allocateJobDD(job, scope, statement, deletes, sysmsg);
                }
            }
            endStep(step, deletes, sysmsg);
        } catch (IOException e) {
            sysmsg.append(e.getMessage()).append("\nJCL ERROR\n");
            job.rc = -1;
        } finally {
            endJob(scope);
        }
        log.append(job.id).append(' ').append(jobName).append(" ENDED - ")
                .append(job.rc < 0 ? "JCL ERROR" : String.format("RC=%04d", job.rc)).append('\n');
        jobs.put(job.id, job);
        return job.id;
    }

    private static void allocateJobDD(Job job, String scope, String[] statement, List<String> deletes,
            StringBuilder sysmsg) throws IOException {
        String ddname = statement[0].substring(statement[0].indexOf('.') + 1);
        Map<String, String> operands = operands(statement[2]);
        if (operands.containsKey("SYSOUT")) {
            job.dd(ddname);
            return;
        }
        String dsn = operands.containsKey("DSN") ? operands.get("DSN") : operands.get("DSNAME");
        if (dsn == null) {
            return;
        }
        dsn = dsn.replace("&SYSUID.", System.getProperty("user.name", "USER").toUpperCase(Locale.ROOT));
        List<String> disp = List.of(operands.getOrDefault("DISP", "NEW").replaceAll("[()]", "").split(",", -1));
        Allocation allocation = allocate(scope, ddname, dsn, disp.get(0).isEmpty() ? "new" : disp.get(0), true);
        open(Map.of(ddname, List.of(allocation)));
        sysmsg.append(ddname).append(" ALLOCATED TO ").append(allocation.dsn)
                .append(allocation.member != null ? "(" + allocation.member + ")\n" : "\n");
        if (disp.size() > 1 && disp.get(1).equalsIgnoreCase("DELETE")) {
            deletes.add(allocation.dsn);
        }
    }

    private static void endStep(String step, List<String> deletes, StringBuilder sysmsg) throws IOException {
        if (step != null) {
            for (String dsn : deletes) {
                delete(dsn);
                sysmsg.append(dsn).append(" DELETED\n");
            }
            deletes.clear();
            sysmsg.append(step).append(" - STEP WAS EXECUTED - COND CODE 0000\n");
        }
    }

    /** Splits JCL into statements {name, operation, operands}, joining continuations and skipping in-stream data. */
    private static List<String[]> statements(String jcl) {
        List<String[]> statements = new ArrayList<>();
        String[] current = null;
        for (String line : jcl.split("\r?\n")) {
            if (!line.startsWith("//") || line.startsWith("//*")) {
                continue;
            }
            String text = line.substring(2).stripTrailing();
            if (current != null && current[2].endsWith(",")) {
                current[2] += text.strip().split("\\s+")[0];
                continue;
            }
            String[] words = text.split("\\s+", 4);
            String name = words[0];
            current = new String[] {name, words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : ""};
            if (!current[1].isEmpty()) {
                statements.add(current);
            }
        }
        return statements;
    }

    /** Splits JCL operands at the commas outside parentheses and quotes. */
    private static Map<String, String> operands(String text) {
        Map<String, String> operands = new LinkedHashMap<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                String operand = text.substring(start, i);
                int eq = operand.indexOf('=');
                operands.put(eq < 0 ? operand : operand.substring(0, eq).toUpperCase(Locale.ROOT),
                        eq < 0 ? "" : operand.substring(eq + 1));
                start = i + 1;
            }
        }
        return operands;
    }

    /** Waits for a job's end and returns its highest rc (-1 for a JCL error). The stand-in's jobs end at submit. */
    public static int waitFor(String jobId, long timeoutMillis) throws IOException {
        return job(jobId).rc;
    }

    /** The whole output of a job (all its spool DDs), in the host's text encoding. */
    public static byte[] output(String jobId) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, StringBuilder> dd : job(jobId).spool.entrySet()) {
            text.append("---- ").append(dd.getKey()).append('\n').append(dd.getValue());
        }
        return text.toString().getBytes(TEXT);
    }

    /** One spool DD of a job, in the host's text encoding, or null when the job has no such DD. */
    public static byte[] output(String jobId, String ddname) throws IOException {
        StringBuilder text = job(jobId).spool.get(ddname.toUpperCase(Locale.ROOT));
        return text == null ? null : text.toString().getBytes(TEXT);
    }

    private static Job job(String jobId) throws IOException {
        Job job = jobs.get(jobId);
        if (job == null) {
            throw new IOException("Job " + jobId + " not found.");
        }
        return job;
    }

    // ----------------------------------------------------------------------------------------------- binder

    /**
     * Reads the parts a load module was bound from, as "DSN(MEMBER)" entries. A stand-in load module is text
     * (IBM-1047) with one such entry a line; the stand-in's programs bind nothing, so theirs are empty.
     */
    public static List<String> loadModuleParts(String dsn, String member) throws IOException {
        List<String> parts = new ArrayList<>();
        for (String line : new String(read(dsn, member), TEXT).split("\r?\n")) {
            if (DSN.matcher(line.trim()).matches() && line.contains("(")) {
                parts.add(line.trim().toUpperCase(Locale.ROOT));
            }
        }
        return parts;
    }
}
