/*
 * Names the three detail levels a serializer can be asked for; getEnum matches the lower-case
 * names exactly, so "Full" throws IllegalArgumentException.
 */
package com.sysavio.workflow.rest.util;

public enum RepresentationDetail {

	FULL("full"), SUMMARY("summary"), LIST("list");

	private String name;

	private RepresentationDetail(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static RepresentationDetail getEnum(String value) {
		for (RepresentationDetail detail : RepresentationDetail.values())
			if (detail.name.compareTo(value) == 0)
				return detail;
		throw new IllegalArgumentException("Invalid RepresentationDetail value: " + value);
	}
}
