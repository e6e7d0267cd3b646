package com.sysavio.neptune.widgettoolkit.client.application;

import com.google.gwt.user.client.ui.Widget;

/**
 * WidgetFactories simply produces widgets when needed. 
 * 
 */
public interface WidgetFactory extends TypedWidgetFactory<Widget> {}
