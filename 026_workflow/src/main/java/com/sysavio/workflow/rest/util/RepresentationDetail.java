/*
 * Detail levels a serializer can render, each tied to the camel-case name used in requests.
 * getEnum matches that name exactly and with case, so "handledStatusOnly" maps to
 * HANDLED_STATUS_ONLY and any other text throws.
 */
package com.sysavio.workflow.rest.util;

public enum RepresentationDetail {
	FULL("full"), SUMMARY("summary"), LIST("list"), HANDLED_STATUS_ONLY("handledStatusOnly");

	private String name;

	RepresentationDetail(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public static RepresentationDetail getEnum(String value) {
		for (RepresentationDetail detail : RepresentationDetail.values()) {
			if (detail.name.compareTo(value) == 0) {
				return detail;
			}
		}
		throw new IllegalArgumentException("Invalid RepresentationDetail value: " + value);
	}
}
