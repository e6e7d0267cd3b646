package com.evtario.web.util;

/**
 * One application link of the dashboard: its label, target, icon, whether it opens a new window
 * and its place in the order (lower first).
 */
public class DashItem {
  final String display;
  final String path;
  final String img;
  final boolean newWin;
  final int priority;

  /**
   * Takes the attribute values of a dashItem element; an empty or non-numeric priority orders
   * the item first.
   */
  public DashItem(String display, String path, String img, String newWin, String priority) {
    this.display = display;
    this.path = path;
    this.img = img;
    this.newWin = Boolean.valueOf(newWin).booleanValue();
    int p = 0;
    try {
      p = Integer.parseInt(priority.trim());
    }
    catch (NumberFormatException e) {
      p = 0;
    }
    this.priority = p;
  }

  public String getDisplay() {
    return display;
  }

  public String getPath() {
    return path;
  }

  public String getImg() {
    return img;
  }

  public boolean isNewWin() {
    return newWin;
  }

  public int getPriority() {
    return priority;
  }
}
