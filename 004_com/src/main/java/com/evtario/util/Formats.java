package com.evtario.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * A collection static of methods to handle general application formatting.
 */

public class Formats {
  /**
   * Format a runtime value for display as hh:mm:ss.
   *
   * @param runTime the runtime value.
   * @return a String containing the formatted runtime or "" if the runTime param is null.
   */
  public static String getRunTime(Long runTime) {
    return runTime == null ? "" : getRunTime(runTime.longValue());
  }

  /**
   * Format a runtime value for display as hh:mm:ss.
   *
   * @param runTime the runtime value.
   * @return a String containing the formatted runtime.
   */
  public static String getRunTime(long runTime) {
    DecimalFormat format = new DecimalFormat("00");
    // 3725 gives "01:02:05". Hours are not capped, so 100 or more prints with three or more
    // digits.
    int hours = (int) runTime / 3600;
    int minutes = (int) (runTime - hours * 3600) / 60;
    int seconds = (int) runTime % 60;
    return format.format(hours) + ":"
           + format.format(minutes) + ":"
           + format.format(seconds);
  }

  /**
   * Get the runtime in seconds from a formatted String.
   *
   * @param runTimeString the formatted String representation of the runtime.
   * @param hoursMinutesOnly true for the formatted String to contain only hours and minutes. False
   * for the formatted runtime to contain hours, minutes and seconds.
   * @return the runtime seconds.
   * @throws RuntimeException
   */
  public static long getRunTimeSeconds(String runTimeString, boolean hoursMinutesOnly) throws RuntimeException {
    StringTokenizer tokenizer = new StringTokenizer(runTimeString, ":");

    // StringTokenizer skips empty parts, so "1::5" counts as two tokens.
    if ((tokenizer.countTokens() > 3) || (tokenizer.countTokens() < 1))
      throw new RuntimeException("bad runtime format");

    long hours = 0, minutes = 0, seconds = 0, runTime;

    if (hoursMinutesOnly) {
      // Needs at least two tokens, otherwise nextToken throws NoSuchElementException. A third
      // token is ignored.
      hours = Long.parseLong(tokenizer.nextToken());
      minutes = Long.parseLong(tokenizer.nextToken());
    } else {
      // countTokens shrinks as tokens are read, so parts align from the right: "5" is seconds,
      // "2:5" is minutes and seconds, and "1:2:5" is 3725.
      if (tokenizer.countTokens() == 3) {
        hours = Long.parseLong(tokenizer.nextToken());
      }
      if (tokenizer.countTokens() == 2) {
        minutes = Long.parseLong(tokenizer.nextToken());
      }
      if (tokenizer.countTokens() == 1) {
        seconds = Long.parseLong(tokenizer.nextToken());
      }
    }

    // Non-numeric parts have already thrown NumberFormatException from parseLong.
    runTime = hours * 3600L + minutes * 60L + seconds;
    return runTime;
  }

  /**
   * Get a truncated String. If the truncation occurs the String "..." is appended to the String.
   *
   * @param str the String.
   * @param maxLength the maximum length of the truncated String.
   * @return the truncated String.
   */
  public static String getTruncated(String str, int maxLength) {
    // A truncated result is maxLength + 3 characters long. A null str is returned as null.
    if ((str != null) && (str.length() > maxLength))
      return str.substring(0, maxLength) + "...";
    return str;
  }

  // file size formatting
  private final static double kilo = 1024.0;
  /**
   * Binary units: a KB is 1024 bytes.
   */
  private final static double mega = kilo * kilo;
  private final static double giga = kilo * kilo * kilo;

  /**
   * Get the file size formatted for display.
   *
   * @param bytes the number of bytes.
   * @return a String containing the formatted file size. Example: "5 KB"
   */
  public static String getFileSize(long bytes) {
    // 1536 gives "1.5 KB". Values under 1024 are printed as whole bytes.
    if (bytes < kilo)
      return bytes + " bytes";
    else if (bytes < mega)
      return formatFileSize(bytes / kilo) + " KB";
    else if (bytes < giga)
      return formatFileSize(bytes / mega) + " MB";
    else
      return formatFileSize(bytes / giga) + " GB";
  }

  // helper for formatting file size
  private static String formatFileSize(double size) {
    int maxFractionDigits = 0;
    // Fewer decimals as the value grows: 9.876 shows "9.88", 98.76 shows "98.8", and 987.6 shows
    // "988".
    if (size < 10)
      maxFractionDigits = 2;
    else if (size < 100)
      maxFractionDigits = 1;

    NumberFormat format = NumberFormat.getInstance();
    format.setMaximumFractionDigits(maxFractionDigits);
    return format.format(size);
  }

  /**
   * Get the cent value of a monetary String. Example: "$12.99" returns 1299 cents.
   *
   * @param dollarsCents the monetary String.
   * @return the cent value of the monetary String.
   */
  public static int getCents(String dollarsCents) throws NumberFormatException {
    if (dollarsCents.startsWith("$"))
      dollarsCents = dollarsCents.substring(1);

    // Parsed as a double and rounded to the nearest cent: "$12.99" gives 1299. Only one leading "$"
    // is stripped.
    return (int) Math.round(Double.parseDouble(dollarsCents) * 100);
  }

  /**
   * Get a dollars/cents String from a cent value.
   *
   * @param cents the cent value.
   * @return the monetary String.
   */
  public static String getDollarsCents(int cents) {
    NumberFormat numberFormat = getPriceFormat();
    // 1299 gives "12.99" with default-locale separators and no currency sign.
    return numberFormat.format(cents / 100.00);
  }

  // get the price format with two decimal fractional digits
  private static NumberFormat getPriceFormat() {
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMinimumFractionDigits(2);
    numberFormat.setMaximumFractionDigits(2);
    return numberFormat;
  }

  /**
   *
   * @param price the price to validate.
   * @return whether the price is valid.
   */
  public static boolean isValidPrice(String price) {
    // Only NumberFormatException counts as invalid. A null price is not caught here.
    boolean isValid = true;
    try {
      getCents(price);
    } catch (NumberFormatException nfe) {
      isValid = false;
    }
    return isValid;
  }
}
