package com.sysavio.neptune.widgettoolkit.client.application;

import com.sysavio.neptune.widgettoolkit.client.widget.container.Portlet;

/**
 * PortletFactory is a {@link TypedWidgetFactory} that produces a portlet widget.
 * 
 * The {@link #getInstance() getInstance()} method should always return such a widget.
 * 
 *
 */
public interface PortletFactory extends TypedWidgetFactory<Portlet> {}
