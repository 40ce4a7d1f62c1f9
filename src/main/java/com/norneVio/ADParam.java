package com.norneVio;

import java.util.HashMap;

/**
 * The settings of one ad position as name/value strings.
 */
public class ADParam {
	private HashMap<String, String> mValues = new HashMap<String, String>();

	/** Gives "" for a name that is unset. */
	public String getValue(String name) {
		String value = mValues.get(name);
		return value == null ? "" : value;
	}

	public void setValue(String name, String value) {
		mValues.put(name, value);
	}
}
