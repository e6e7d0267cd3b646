/*
 * Shared CSS class names for widgets across the application, kept together so each spelling is
 * defined in one place and must match the stylesheet.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.style;

/**
 * Style Names anywhere in the app, regardless of where, can be kept here.
 */
public class StyleNames {
  /**
   * These are compile-time String constants, so Java inlines them into calling classes, and
   * changing a value requires recompiling those callers.
   */
  public final static String ACTION_BUTTON_STYLE = "action-button";
  public final static String DATALOSS_BUTTON_STYLE = "dataloss-button";
  public final static String COMMIT_BUTTON_STYLE = "commit-button";
  public final static String LOGGED_IN_AS = "loggedIn";
  public final static String ADVANCED_SEARCH_BACKGROUND = "advanced-search-background";
  public final static String TITLE_VIEW_BACKGROUND = "title-view-background";
  public final static String ASSET_CONTAINER = "asset-container";
  public final static String PORTLET_BODY = "portlet-body";
  public static final String HEADER_LABEL = "header-panel-label";
  public static final String HEADER = "header-panel";
  public static final String ASSET_TREE_CONTAINER = "asset-tree-container";
  public static final String ASSET_SPLIT_CONTAINER = "asset-split-container";
  public static final String INVALID_PAGE_LABEL_STYLE = "invalid-page-label";
}
