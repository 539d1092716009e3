package com.ibm.dbb.task;

import com.ibm.dbb.build.BuildException;
import com.ibm.dbb.build.internal.Utils;
import com.ibm.dbb.build.report.BuildReport;
import com.ibm.dbb.build.report.BuildReportFactory;
import com.ibm.dbb.build.report.records.PropertiesRecord;
import com.ibm.dbb.metadata.BuildResult;
import com.ibm.dbb.task.configuration.BuildContext;
import com.ibm.dbb.task.configuration.TaskVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Finish extends AbstractTask {

    public static final String LOG_ENCODING = "logEncoding";
    public static final String FILES_PROCESSED = "filesProcessed";
    public static final String DURATION = "duration";

    /**
     * Final build task: completes the build result, writes the build report
     * (json and html) and the build list, and prints the build summary
     * information on console.
     * 
     * @param context
     * @param config
     */
    public Finish(BuildContext context, TaskVariables config) {
        super(context, config);
    }

    /**
     * @return Integer indicating task success, where 0 is success and non-zero is
     *         failure.
     */
    @Override
    public Integer execute() throws BuildException, IOException {
        // START_TIME must already hold a Date. If it is absent, getTime() throws
        // NullPointerException.
        long startTime = ((Date) context.getVariable("START_TIME")).getTime();
        Date endTime = new Date();
        long millis = endTime.getTime() - startTime;
        Integer filesProcessed = context.getIntegerVariable("FILES_PROCESSED");
        // The default of 0 is written back so later readers of FILES_PROCESSED see the same value
        // that is printed.
        if (filesProcessed == null) {
            filesProcessed = 0;
            context.setVariable("FILES_PROCESSED", filesProcessed);
        }

        // Setup the build result
        BuildReport buildReport = BuildReportFactory.getBuildReport();
        BuildResult buildResult = getBuildResult();
        //Save build result if present
        if (buildResult != null) {
            buildResult.setProperty(FILES_PROCESSED, String.valueOf(filesProcessed));
            buildResult.setProperty(DURATION, formatDuration(millis));
            buildResult.setState(2);
            // Add any properties in build result to the build report
            PropertiesRecord buildReportRecord = new PropertiesRecord("DBB.BuildResultProperties"); 
            List<String> buildResultProps = buildResult.getPropertyNames();
            for (String buildResultPropName : buildResultProps) {
            	buildReportRecord.addProperty(buildResultPropName, buildResult.getProperty(buildResultPropName));
            }
        	// The properties record is added only when a build result exists.
        	buildReport.addRecord(buildReportRecord);
        }
        
        /*
         *  Write the build report to files.
         */
        String outputDirectory = (String) context.getStringVariable("LOGS");
        // Save the json report file to the same category as the html report.
        File buildReportJson = new File(outputDirectory, "BuildReport.json");
        String buildReportEncoding = config.getStringVariable(LOG_ENCODING, "UTF-8");			
        System.out.println(String.format("> Writing build report data to \"%s\"", buildReportJson));
        // The JSON file must be written before the streams below open it, and the HTML file
        // likewise.
        buildReport.save(buildReportJson, buildReportEncoding);

        File buildReportHtml = new File(outputDirectory, "BuildReport.html");
        System.out.println(String.format("> Writing build report to \"%s\"", buildReportHtml));
        try {
            buildReport.generateHTML(buildReportHtml);
        } catch (IOException e) {
            throw new BuildException(e);
        }      
        // if buildResult is not null, attach the html report and the json report data to it
        if (buildResult != null) {
            // Try-with-resources closes both report files after they are attached, even if
            // attaching fails.
            try (FileInputStream htmlFis = new FileInputStream(buildReportHtml); FileInputStream jsonFis = new FileInputStream(buildReportJson)) {
                buildResult.setBuildReport(htmlFis); 
                buildResult.setBuildReportData(jsonFis);  
            }
        }
        
        /*
         *  Write the documentation for this build.  
         */
        
        // Save list of files being built by this build - buildList.txt
        List<String> buildList = (List<String>) context.getListStringVariable("BUILD_LIST");
        File buildListLog = new File(outputDirectory, "buildList.txt");
        // Deleting first makes the file hold only this build's list. Each entry goes on its own
        // line with a trailing newline, and an empty list gives an empty file.
        if (buildListLog.exists()) buildListLog.delete();
        String content = "";
        for (String file : buildList) {
        	content += file + "\n";
        }
        Utils.createFile(buildListLog, content);

        /*
         * This is the beginning of the section for formatting the printout of the
         * build data
         */

        String timestampFormat = (String) context.getStringVariable("TIME_FORMAT");
        if (timestampFormat == null)
            timestampFormat = "yyyyMMdd.HHmmss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timestampFormat);

        System.out.println(String.format("> Build ended at %s", simpleDateFormat.format(endTime)));
        // Minutes are the total, not hours-wrapped, and seconds are the remainder. For example,
        // 3,725,000 ms prints "62 min, 05 sec".
        System.out.println(String.format("> Duration of build : %02d min, %02d sec",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
        System.out.println(String.format("> Total files processed : %s", filesProcessed));

        String status = (String) context.getStringVariable("STATUS");
        System.out.println("> Build Status : " + status);

        return 0;
    }

    //format the duration as hours:minutes:seconds
    private String formatDuration(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        String h = String.valueOf(hours);
        String m = String.valueOf(minutes);
        String s = String.valueOf(seconds);
        return h + ":" + m + ":" + s;
    }

}
