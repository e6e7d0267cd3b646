package com.sysavio.workflow.core;

/**
 * Where the workorders are searched: on the CMS server itself (Elasticsearch, database and REST
 * endpoint) or in the local copies saved under ~/.prepack/<server>.
 */
public enum SearchMode {

	MODE_ON_LINE,
	MODE_OFF_LINE;

}
