/*
 * Streams a CSV report page by page instead of building it all in memory. The static factories set
 * a timestamped file name and the response headers, then write the header row at once. The caller
 * then passes each page of records to writeRecords and calls finish at the end to flush and close
 * the printer. The printer stays open on the response stream for the writer's whole life. Every
 * record must be a WorkOrderDetails, and work orders repeated from the page written just before
 * are dropped. The parent's one-shot buildReport is disabled.
 */
package com.sysavio.workflow.web.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.util.StringUtils;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

public class BulkCSVReportWriter extends CSVReportWriter {

  private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(BulkCSVReportWriter.class));

  /**
   * Opened in the constructor on the response's output stream as UTF-8; shared by the header row
   * and every page until finish closes it.
   */
  private CSVPrinter csvFilePrinter;

  /**
   * Work order numbers of the last page only; each call to savePageDataIds replaces the set, so
   * duplicates are detected just between consecutive pages.
   */
  private Set<Long> previousPageDataIds = Sets.newHashSet();

  public BulkCSVReportWriter(HttpServletResponse response, List<String> columnDisplayNames,
                             List<String> columnNames, List<String> parameters) throws IOException
  {
    // No records are passed to the parent, because records arrive later through writeRecords.
    super(response, columnDisplayNames, columnNames, parameters, null);
    CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(',').
            withRecordSeparator("\n");

    csvFilePrinter = new CSVPrinter(new OutputStreamWriter(this.response.getOutputStream(), "UTF-8"), csvFileFormat);
  }

  @Override
  protected void buildColumns()
  {
    // With no display names, no header line is written at all.
    if (columnDisplayNames == null)
    {
      return;
    }

    List<List<String>> dataRows = Lists.newArrayListWithCapacity(1);
    dataRows.add(columnDisplayNames);
    try
    {
      // The header is printed straight away instead of being queued in dataRows as the parent
      // does, so it precedes every page.
      csvFilePrinter.printRecords(dataRows);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Exception occured while writing to CSV title: ", e);
    }
  }

  @Override
  protected void buildReport()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Converts one page into rows, skipping repeats of the previous page, then prints them in one
   * call. Any failure is rethrown as IllegalStateException, including a record that is not a
   * WorkOrderDetails.
   */
  public void writeRecords(Collection<?> records)
  {
    try
    {
      List<List<String>> dataRows = Lists.newArrayList();
      for (Iterator recordsIterator = records.iterator(); recordsIterator.hasNext();)
      {
        Object record = recordsIterator.next();
        if (isDuplicateWithPreviousPage(record))
          continue;

        List<String> list = getRowData(record);
        dataRows.add(list);
      }
      csvFilePrinter.printRecords(dataRows);
      // The ids are saved only after printing. The skipped duplicates are included, so the next
      // page is compared with this whole page.
      savePageDataIds(records);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("Exception occured while writing to CSV file: ", ex);
    }

  }

  /**
   * One cell per column name. The parameters list is read at the same index, so it must be at
   * least as long as columnNames.
   */
  private List<String> getRowData(Object record) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    List<String> list = new ArrayList<>();
    for (int j = 0; j < columnNames.size(); j++)
    {
      String columnName = columnNames.get(j);
      String parameters = this.parameters.get(j);
      list.add(getColumnValue(record, columnName, parameters));
    }
    return list;
  }

  private String getColumnValue(Object record, String columnName, String parameters) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Object columnValue = null;
    // A blank column name yields an empty cell without reflection.
    if (!StringUtils.isBlank(columnName))
    {
      // An empty parameter string gives null arguments, which selects the no-argument getter.
      Object[] arguments = populateArguments(parameters);
      columnValue = getColumnValue(record, columnName, arguments);
    }
    return columnValue == null ? "" : columnValue.toString();
  }

  /**
   * Flushes then closes the printer and the response stream beneath it; an IOException is only
   * logged, so the caller is not told that the tail of the file may be lost.
   */
  public void finish()
  {
    try
    {
      if (csvFilePrinter != null) {
        csvFilePrinter.flush();
        csvFilePrinter.close();
      }

    }
    catch (IOException e)
    {
      logger.error("Exception occured while closing stream: " + e, e);
    }
  }

  public static BulkCSVReportWriter createBulkCSVReportWriter(HttpServletResponse response,
                                                              List<String> columnDisplayNames,
                                                              List<String> columnNames, List<String> parameters) throws IOException
  {
    BulkCSVReportWriter csvWriter = new BulkCSVReportWriter(response, columnDisplayNames, columnNames,parameters);
    // Month abbreviation, day, year, 12-hour time and AM/PM marker, formatted in the default
    // locale.
    csvWriter.setFileName("Report_" + new SimpleDateFormat("MMM_dd_yyyy_hh_mm_ss_aa").format(new Date()).trim());
    // Headers are set before buildColumns writes the first bytes, since headers can no longer
    // change once the body is committed.
    csvWriter.prepareResponse(response);
    csvWriter.buildColumns();
    return csvWriter;
  }
  public static BulkCSVReportWriter createBulkCSVReportWriter(HttpServletRequest request,
                                                              HttpServletResponse response, String propertiesFileName) {

    try {
      // A missing tableName parameter is looked up literally as "NO TABLE FOUND".
      String tableName = request.getParameter("tableName") == null ? "NO TABLE FOUND" : request.getParameter("tableName");

      Table table = TableConfigLoader.getConfigTable(tableName);
      Collection<Column> columns = table.getColumns();

      ArrayList<String> columnDisplayNamesList = new ArrayList<String>();
      ArrayList<String> methodNamesList = new ArrayList<String>();
      ArrayList<String> parameterList = new ArrayList<String>();

      ResourceBundle rbPaginationConstants  = ResourceBundle.getBundle(propertiesFileName);
      for(Column column:columns)
      {
        // Checkbox columns have no data, so they produce neither a header nor a cell.
        if(column.getIsCheckBox())
          continue;
        HashMap<?,?> map = column.getColumnAttributesMap();
        String columnDisplayName = map.get("ColumnName") == null ? null : map.get("ColumnName").toString();
        columnDisplayName = getI18nString(rbPaginationConstants, columnDisplayName);
        columnDisplayNamesList.add(columnDisplayName);
        // A column with only a ParmValue is read through getParamValue with the ParmValue split on
        // commas into String arguments. Otherwise MethodName names a no-argument getter and gets
        // an empty parameter string. If both attributes are absent, the toString call throws and
        // the export fails with the IllegalArgumentException below.
        if(map.get("MethodName") == null && map.get("ParmValue") != null)
        {
          methodNamesList.add("paramValue");
          parameterList.add(map.get("ParmValue").toString());
        }
        else
        {
          methodNamesList.add(map.get("MethodName").toString());
          parameterList.add("");
        }
      }
      return createBulkCSVReportWriter(response, columnDisplayNamesList, methodNamesList, parameterList);
    }
    catch (Exception ex)
    {
      // Any failure while reading the table configuration, the bundle or the response is reported
      // as IllegalArgumentException.
      throw new IllegalArgumentException("Exception happened while exporting to CSV: " + ex, ex);
    }

  }
  private static String getI18nString(ResourceBundle rbPaginationConstants, String columnDisplayName) {
    try {
      // A null display name is looked up under the empty key.
      columnDisplayName = rbPaginationConstants.getString((columnDisplayName == null ? "" : columnDisplayName));
    } catch (Exception ex){
      // Missing key: the column name is used unchanged.
      logger.debug("Key : " + columnDisplayName + " not found in resource bundle. Using the column name as-is.", ex);
    }
    return columnDisplayName;
  }

  private void savePageDataIds(Collection<?> records) {
    // Casts every record to WorkOrderDetails and keeps only the work order numbers.
    previousPageDataIds = records.stream()
            .map(e-> {WorkOrderDetails item = (WorkOrderDetails) e;
                      return item.getWorkOrderNumber();})
            .collect(Collectors.toSet());
    if (logger.isDebugEnabled())
      logger.debug("save " + previousPageDataIds.size() + " ids to previousPageDataIds");

  }

  private boolean isDuplicateWithPreviousPage(Object record)
  {
    WorkOrderDetails item = (WorkOrderDetails) record;
    // For example, if the previous page held orders A and B and this one holds B and C, B is
    // skipped and logged, and only C is written.
    boolean contains = previousPageDataIds.contains(item.getWorkOrderNumber());
    if (contains)
      logger.warn("Duplicate data record has detected.  " + item);

    return  contains;
  }
}
