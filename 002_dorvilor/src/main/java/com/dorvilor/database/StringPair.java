/*
 * Holds a key and a value that only the constructor sets, since there are no setters.
 */
package com.dorvilor.database;

public final class StringPair {
	private String key;
	private String value;

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public final String getKey() {
		return this.key;
	}

	public final String getValue() {
		return this.value;
	}
}
