package com.sysavio.neptune.widgettoolkit.client.widget;

/**
 * Marker interface for this toolkit
 *
 */
public interface INeptuneWidget {

	

}
