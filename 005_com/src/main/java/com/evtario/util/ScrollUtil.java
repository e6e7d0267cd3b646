package com.evtario.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScrollUtil
{
  private static Log  n2bbLog  = LogFactory.getLog("n2bbLog");
  
  /**
   * Rounds a record number to the first record of its page. For example, with pageSize 10 and 30
   * records, a request of 25 gives 21, and a request of 30 gives 21 instead of 31. A pageSize of 0
   * throws inside and returns 1.
   */
  public static int getStartRecord (int requestedStart, int pageSize, int numberOfRecords)
  {
    try {
      int start = 1;
      //if the selected start record is greater than the number of records
      if(requestedStart > numberOfRecords) {
        //set to the last record
        requestedStart = numberOfRecords;
      }
      //calculate the start number for the screen that has the start record
      int fullPages = requestedStart / pageSize;
      start = (fullPages * pageSize) + 1;
      //if the start record is the last record of its page (example record 30, 10 records per page, want the page to start with record 21)
      if (fullPages * pageSize == requestedStart)
        start -= pageSize;
      //if start is less than one reset it to one
      if(start <= 0) {
        start = 1;
      }
      return start;
    } catch (Exception e) {
      n2bbLog.error("exception - message... "+e.getMessage(),e);
      return 1;
    }
  }

  /**
   * Calculates the first record to show, either from the requested page
   * or, when no page is given, from the record start sent by the client.
   *
   * @param gotoPage the page number the user selected
   * @param prevNextRecStart record start passed from client
   */
  public static Integer calcScroll(String gotoPage, String prevNextRecStart,int numberOfRecords)
  {
    n2bbLog.debug("enter");
    int pageSize = N2bbSettings.PAGE_SIZE;
    try {
      if(gotoPage != null && !gotoPage.trim().equals("")) {
         n2bbLog.debug("gotoPage... "+gotoPage);
         int gotoPageInt = 1;
         try {
          gotoPageInt = Integer.parseInt(gotoPage);
         }catch(Exception e) {}
         if(gotoPageInt <= 0) {
           gotoPageInt = 1;
         }
         int gotoRec = (gotoPageInt * pageSize) - (pageSize-1);
         n2bbLog.debug("gotoRec (calculated)... "+gotoRec);
         gotoRec = getStartRecord(gotoRec,pageSize,numberOfRecords);
         n2bbLog.debug("gotoRec (final)... "+gotoRec);
         return new Integer(gotoRec);
      }
      else {
        n2bbLog.debug("prev next");
        int prevNextInt = 1;
        try {
         // A null or unparseable record start falls back to 1. This value is not clamped to
         // numberOfRecords.
         prevNextInt = Integer.parseInt(prevNextRecStart);
        }catch(Exception e) {}
        return new Integer(prevNextInt);
      }
    }
    catch (Exception e) {
      n2bbLog.error("exception - message... "+e.getMessage(),e);
      return new Integer(1);
    }
  }
}
