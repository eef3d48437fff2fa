package com.dorvilor.database;

public final class StringPair {
	private String key;
	private String value;

	/**
	 * Both values are set only here, and either may be null.
	 */
	public StringPair(String paramString1, String paramString2) {
		this.key = paramString1;
		this.value = paramString2;
	}

	public final String getKey() {
		return this.key;
	}

	public final String getValue() {
		return this.value;
	}
}
