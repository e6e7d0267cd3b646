/*
 * Defines a fixed set of four content device service constants, carrying no data or behaviour.
 */
package com.sysavio.workflow.webservice.common;

public enum ContentDeviceServiceEnum {
	FILEMANAGER,
	FFMPEG,
	IMAGEMAGICK,
	METADATAMANAGER
}
