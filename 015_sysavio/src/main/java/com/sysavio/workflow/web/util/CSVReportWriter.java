/*
 * Writes a whole CSV report in one pass to an HTTP response as a file download. generateReport
 * creates the writer, sets a timestamped file name, sets the attachment and content-type headers,
 * and queues the header row in the inherited dataRows list. buildReport then adds one row per
 * record, printing all rows at once before flushing and closing the stream. Each cell comes from
 * reflection on a public getter named "get" plus the capitalised column name. The getter receives
 * String arguments split from that column's comma-separated parameter string. Subclasses reuse the
 * argument parsing and getter lookup.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

public class CSVReportWriter extends AbstractReportWriter {

    /**
     * Pattern for the timestamp part of the download file name.
     */
    protected static final String DATE_FORMAT = "MMM_dd_yyyy_hh_mm_ss_aa";
    protected HttpServletResponse response;
    protected List<String> columnDisplayNames;
    protected List<String> columnNames;
    protected List<String> parameters;
    protected Collection records;
    /**
     * Overwritten with the class of the record being read on every getColumnValue call.
     */
    protected Class recordClass;

    private static final Logger logger =
            new TitleWoContextLogger(Logger.getLogger(CSVReportWriter.class));

    /**
     * Constructor for CSVReportWriter.
     *
     * @param response
     * @param columnDisplayNames
     * @param columnNames
     * @param records
     */
    public CSVReportWriter(HttpServletResponse response, List<String> columnDisplayNames, List<String> columnNames, List<String> parameters, Collection records) {
        this.response = response;
        this.columnDisplayNames = columnDisplayNames;
        this.columnNames = columnNames;
        this.parameters = parameters;
        this.records = records;
        // Collects the header and body rows; nothing is printed until buildReport has built every
        // row.
        this.dataRows = new ArrayList<>();
    }

    /**
     * Generates entire report in CSV format as byte stream, set it in response.
     * This method creates report with file name as Report_<Month in words>_<Day of the month>_<Year>_<String(HH_MM_SS_AM|PM)> + .csv
     *
     * @param response
     * @param columnDisplayNames
     * @param columnNames
     * @param records
     */
    public static void generateReport(HttpServletResponse response, List<String> columnDisplayNames, List<String> columnNames,List<String> parameters, Collection records) {
        CSVReportWriter csvWriter = new CSVReportWriter(response, columnDisplayNames, columnNames, parameters, records);
        csvWriter.setFileName("Report_" + new SimpleDateFormat(DATE_FORMAT).format(new Date()).trim());
        // The order matters: headers go first, and buildColumns must precede buildReport so the
        // header row lands at the start of dataRows.
        csvWriter.prepareResponse(response);
        csvWriter.buildColumns();
        csvWriter.buildReport();

    }

    /**
     * @see com.sysavio.workflow.web.util.AbstractReportWriter#prepareResponse(javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void prepareResponse(HttpServletResponse response) {
        //Prepare response that will hold report
        response.setHeader("Content-Disposition", "attachment; " + "filename=" + fileName + ".csv");
        response.setContentType("text/csv; charset=utf-8");
    }

    /**
     * @see com.sysavio.workflow.web.util.AbstractReportWriter#buildReport()
     */
    @Override
    protected void buildReport() {
        CSVPrinter csvFilePrinter = null;
        OutputStreamWriter osw = null;
        try {
            // Output is encoded as UTF-8 to match the charset declared in prepareResponse.
            osw = new OutputStreamWriter(this.response.getOutputStream(), "UTF-8");
            //Create the CSVFormat object
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(',').
                    withRecordSeparator("\n");

            //initialize CSVPrinter object
            csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            for (Iterator recordsIterator = records.iterator(); recordsIterator.hasNext();) {
                Object record = recordsIterator.next();
                List<String> list = new ArrayList<String>();
                for (int j = 0; j < columnNames.size(); j++) {
                    String columnName = columnNames.get(j);
                    if (columnName == null || columnName.isEmpty()) {
                        list.add("");
                    } else {
                        // The parameter entry at the same index must not be null, because
                        // populateArguments calls equals on it.
                        Object[] arguments = populateArguments(parameters.get(j));
                        Object columnValue = getColumnValue(record, columnName, arguments);
                        if(columnValue != null) {
                        	list.add(columnValue.toString()); //Properties that are not set are written as empty cells.
                        }else {
                        	list.add("");
                        }
                    }
                }
                dataRows.add(list);
            }
            // Rows are printed only after all records are read, so a reflection failure on any
            // record stops the loop before the printer writes any data.
            csvFilePrinter.printRecords(dataRows);
            csvFilePrinter.flush();
            osw.flush();
        } catch (Exception ex) {
            logger.error("Exception occured while writing to CSV file: " + ex, ex);
            try {
                // reset discards the buffered body and the CSV headers so a 500 status is sent
                // instead. If the response is already committed, reset throws
                // IllegalStateException, which is only logged before the original error is
                // rethrown.
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException | IllegalStateException e) {
                logger.error("Exception occured while sending error response: " + e, e);
            }
            throw new IllegalStateException("CSV report could not be generated", ex);
        } finally {
            try {
                if (csvFilePrinter != null) {
                    csvFilePrinter.close();
                }
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                logger.error("Exception occured while closing stream: " + e, e);
            }
        }

    }

    /**
     * @see com.sysavio.workflow.web.util.AbstractReportWriter#buildColumns()
     */
    @Override
    protected void buildColumns() {
        // A null display-name list means the report has no header row.
        if(columnDisplayNames == null)
            return;
        //add columnsDisplayNames to list
        dataRows.add(columnDisplayNames);
    }

    /**
     * Splits a comma-separated parameter string into String arguments. For example, "a,b" gives
     * ["a","b"], and "" gives null rather than an empty array. StringTokenizer drops empty tokens,
     * so "a,,b" gives two arguments. Spaces are kept, so "a, b" gives "a" and " b". A null input
     * throws NullPointerException.
     */
    protected Object[] populateArguments(String concatenatedParameters) {
        String[] arguments = null;
        int index = 0;
        if (!concatenatedParameters.equals("")) {
            StringTokenizer strToken = new StringTokenizer(concatenatedParameters, ",");
            arguments = new String[strToken.countTokens()];
            while (strToken.hasMoreElements()) {
                arguments[index] = strToken.nextElement().toString();
                index++;
            }
        }
        return (Object[]) arguments;
    }

    protected Object getColumnValue(Object record, String columnName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        recordClass = record.getClass();
        // For example, column "workOrderNumber" calls getWorkOrderNumber(). An empty column name
        // makes substring throw, and getMethod only finds public methods.
        String methodName = "get" + columnName.substring(0, 1).toUpperCase() + columnName.substring(1);
        Method method = recordClass.getMethod(methodName, (Class[]) null);
        return method.invoke(record, (Object[]) null);
    }

    /**
     * Variant that passes arguments to the getter. For example, arguments ["x","y"] with column
     * "name" look up getName(String, String). Null arguments leave types null, so the no-argument
     * getter is used.
     */
    protected Object getColumnValue(Object record, String columnName, Object[] arguments) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Class[] types = null;
        recordClass = record.getClass();
        String methodName = "get" + columnName.substring(0, 1).toUpperCase() + columnName.substring(1);
        // When arguments are present, the getter must take one String parameter per argument.
        if (arguments != null) {
            types = new Class[arguments.length];
            Arrays.fill(types, String.class);
        }
        Method method = recordClass.getMethod(methodName,types);
        return method.invoke(record, (Object[])arguments);
    }

}
