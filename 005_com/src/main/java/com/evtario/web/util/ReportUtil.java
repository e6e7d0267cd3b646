/*
 * Writes a report into an HTTP response as tab-separated text sent as a download. generate sets
 * the download headers and prints a title, the filter and sort summaries and a row of column
 * headings, then one line per record. Cell values come from each record's public getters, found by
 * reflection, and subclasses can override getColumnValue and formatColumnValue to read or render
 * cells differently. Excel output differs only in content type and file extension, because the
 * body is the same text. Exceptions are logged rather than thrown.
 */
package com.evtario.web.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides methods to generate report output as a tab-delimited
 * text or Excel download.
 * A typical call sequence looks something like:
 *   ReportUtil report = new ReportUtil(response, outputType, headerName,
 *     filteredBy, sortedBy, columnDisplayNames, columnNames, records);
 *   report.generate();
 *
 */
public class ReportUtil {

  protected static Log n2bbLog = LogFactory.getLog(ReportUtil.class);

  /**
   * Null when getWriter failed in the constructor; generate's first println then throws, and the
   * exception is logged.
   */
  protected PrintWriter out;
  protected HttpServletResponse response;
  protected String outputType;
  protected String headerName;
  /**
   * Each row holds a filter name at index 0 and its value at index 1.
   */
  protected String[][] filteredBy;
  protected String sortedBy;
  protected String[] columnDisplayNames;
  protected String[] columnNames;
  protected Collection records;
  protected String[] parameters;
  protected Class recordClass;


  /**
  * Default method for generating report data.
  */
  public static void generateReport(HttpServletResponse response, String outputType, String headerName,
      String[][]filteredBy, String sortedBy, String[] columnDisplayNames, String[] columnNames, Collection records) {
    ReportUtil reportUtil = new ReportUtil(response, outputType, headerName, filteredBy, sortedBy,
      columnDisplayNames, columnNames, records);
    reportUtil.generate();
  }


  /**
  * Methods can be overriden by subclasses to format specific object data and types,
  * such as Date and List objects.
  */
  protected String formatColumnValue(String columnName, Object columnValue) {
    // String concatenation turns a null value into the text "null".
    return "" + columnValue;
  }

  /**
  * Methods can be overriden by subclasses to find specific object data types,
  * such as List objects.
  */
  protected Object getColumnValue(Object obj, String columnName)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    recordClass = obj.getClass();
    // For example, "dueDate" becomes getDueDate; an empty column name throws
    // StringIndexOutOfBoundsException.
    String methodName = "get" + columnName.substring(0, 1).toUpperCase() + columnName.substring(1);
    Method method = recordClass.getMethod(methodName, null);
    return method.invoke(obj, null);
  }

  public ReportUtil(HttpServletResponse response, String outputType, String headerName,
      String[][] filteredBy, String sortedBy, String[] columnDisplayNames, String[] columnNames,
      Collection records) {
    try {
      this.out = response.getWriter();
    }
    catch (IOException ex) {
      n2bbLog.error("", ex);
    }
    this.response = response;
    this.outputType = outputType;
    this.headerName = headerName;
    this.filteredBy = filteredBy;
    this.sortedBy = sortedBy;
    this.columnDisplayNames = columnDisplayNames;
    this.columnNames = columnNames;
    this.records = records;
  }

  protected ReportUtil() {
  }

  public void generate() {
    try {
      // Headers are set before anything is printed, because the response cannot change them once
      // output has been committed.
      generateHeaderInfo();
      printRecords();
      // The writer is closed only when every section was written without an exception.
      if (out != null)
        out.close();
    }
    catch (Exception ex) {
      n2bbLog.error(ex.getMessage(), ex);
    }
  }

  protected void generateHeaderInfo() {
    printHttpHeader();
    printReportHeader();
    // The printing methods end their own lines, so these println calls add blank lines between
    // sections; printColumnNames does not, so of the two calls after it, the first ends the
    // heading line and the second leaves one blank line.
    out.println();
    printFilterInfo();
    out.println();
    printSortInfo();
    out.println();
    printColumnNames();
    out.println();
    out.println();
  }

  protected void printRecords() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // With no records, only the header sections are written.
    if (records == null || records.size() < 1) return;

    Iterator recordsIterator = records.iterator();
    while (recordsIterator.hasNext()) {
      Object record = recordsIterator.next();

      // Cells are joined by tabs with none after the last. An exception from a getter stops the
      // report at that record and reaches generate, which logs it.
      for (int j = 0; j < columnNames.length; j++) {
        if (j > 0)
          out.print("\t");
        String columnName = columnNames[j];

        Object columnValue = getColumnValue(record, columnName);

        out.print(formatColumnValue(columnName, columnValue));
      }
      out.println();
    }
  }

  protected void printHttpHeader() {

    // Date and time are formatted for the JVM's default locale, so the file name varies with it.
    DateFormat date = DateFormat.getDateInstance();
    DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    String fullFileName = "";

    // Only the exact text "Excel" selects the spreadsheet branch; null or any other value yields a
    // text file.
    if (outputType != null && outputType.equals("Excel")) {

      fullFileName = "Report " +
          date.format(new Date()).trim().replaceAll(",", "-") +
          " " +
          time.format(new Date()).trim().replaceAll(":", "-") +
          ".xls";

      response.setContentType("application/microsoft.ms-excel");
      response.setHeader("Pragma", "public");
      response.setHeader("Cache-Control", "max-age=0");
      response.setHeader("Content-disposition", "attachment; filename=\"" + fullFileName + "\"");
    }

    else {
      response.setContentType("text/plain");

      // Unlike the Excel branch, spaces are removed from the date before commas become hyphens;
      // colons in the time become hyphens in both branches.
      fullFileName = "Report " +
          date.format(new Date()).trim().replaceAll(" ", "").replaceAll(",", "-") +
          " " +
          time.format(new Date()).trim().replaceAll(":", "-") +
          ".txt";

      response.setHeader("Pragma", "public");
      response.setHeader("Cache-Control", "max-age=0");
      response.setHeader("Content-disposition", "attachment; filename=\"" + fullFileName + "\"");
    }
  }

  protected void printReportHeader() {
    out.println("\t\t\t\t" + headerName);
  }

  protected void printFilterInfo() {
    if (filteredBy == null) return;

    String filterName = "";
    String filterValue = "";

    out.println("Filtered By:");

    // Every row needs at least two entries. A row whose value is null or empty is skipped, though
    // the "Filtered By:" line is printed regardless.
    for (int filters = 0; filters < filteredBy.length; filters++) {
      if (filteredBy.length < 1) return;

      filterName = filteredBy[filters][0];
      filterValue = filteredBy[filters][1];

      if (filterValue != null && !filterValue.equals(""))
        out.println("\t" + filterName + ": " + filterValue);
    }
  }


  protected void printSortInfo() {
    if (sortedBy == null) return;

    String sortedCriteria = "";

    out.println("Sorted By:");

    // Only the first letter is upper-cased; an empty sortedBy throws
    // StringIndexOutOfBoundsException.
    sortedCriteria = sortedBy.substring(0, 1).toUpperCase() + sortedBy.substring(1);
    out.println("\t" + sortedCriteria);
  }

  protected void printColumnNames() {
    if (columnDisplayNames == null) return;

    for (int columns = 0; columns < columnDisplayNames.length; columns++) {
      if (columns == 0) {
        out.print(columnDisplayNames[columns]);
      }
      else {
        out.print("\t" + columnDisplayNames[columns]);
      }
    }
  }

}
