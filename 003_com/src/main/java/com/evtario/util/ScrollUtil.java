package com.evtario.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*  This class scrolls through a list when they
*  use the next and previous or goto buttons
*/
public class ScrollUtil 
{
  private static Log n2bbLog = LogFactory.getLog("n2bbLog");

  /**
   * Returns the 1-based first record of the page holding requestedStart. For example, with page
   * size 10 and 25 records, a request of 30 is clamped to 25 and gives 21.
   */
  public static int getStartRecord(int requestedStart, int pageSize, 
                                   int numberOfRecords)
  {
    try
    {
      int start = 1;

      if (requestedStart > numberOfRecords) {
        requestedStart = numberOfRecords;
      }

      int fullPages = requestedStart / pageSize;

      start = (fullPages * pageSize) + 1;

      // When the request is the last record of a page, this steps back to that page. For
      // example, a request of 21 with 20 records gives 11, not 21.
      if ((fullPages * pageSize) == requestedStart) {
        start = start - pageSize;
      }

      // With zero records the result would be negative, so it is raised to 1. A page size of zero
      // throws, which is caught and returns 1.
      if (start <= 0) {
        start = 1;
      }

      return start;
    } catch (Exception e) 
    {
      n2bbLog.error("exception - message... " + e.getMessage(), e);

      return 1;
    }
  }

  public static Integer calcScroll(String gotoPage, String prevNextRecStart,
                                   int numberOfRecords)
  {
    n2bbLog.debug("enter");

    int pageSize = N2bbSettings.PAGE_SIZE;

    try
    {
      // A blank goto page means next or previous was used. The given record start is then returned
      // unchecked, or 1 if it does not parse.
      if ( (gotoPage == null) || (gotoPage.trim().equals("")) )
      {
        n2bbLog.debug("prev next");

        int prevNextInt = 1;

        //  next/prev record start calculation. 
        try {
          prevNextInt = Integer.parseInt(prevNextRecStart);
        } catch (Exception e) {
          // do nothing
        }

        return new Integer(prevNextInt);
      }
  
      n2bbLog.debug("gotoPage... " + gotoPage);

      int gotoPageInt = 1;

      //  goto page calculation.
      try {
        gotoPageInt = Integer.parseInt(gotoPage);
      } catch (Exception e) {
        // do nothing
      }

      if (gotoPageInt <= 0) {
        gotoPageInt = 1;
      }

      // First record of the page. For example, page 3 with page size 10 gives 21.
      int gotoRec = (gotoPageInt * pageSize) - (pageSize - 1);

      n2bbLog.debug("gotoRec (calculated)... " + gotoRec);

      gotoRec = getStartRecord(gotoRec, pageSize, numberOfRecords);

      n2bbLog.debug("gotoRec (final)... " + gotoRec);

      return new Integer(gotoRec);
    } catch (Exception e) 
    {
      n2bbLog.error("exception - message... " + e.getMessage(), e);

      return new Integer(1);
    }
  }

}
