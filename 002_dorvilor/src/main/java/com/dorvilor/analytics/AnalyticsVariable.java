package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ObjectUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents generic analytics variables used throughout analytics.
 * 
 */
public class AnalyticsVariable implements Serializable, Cloneable {
	/** Serial version ID required by Serializable for backwards compatibility */
	private static final long serialVersionUID = 4411245813537009617L;
	/** The name of the variable */
	private String name;
	/** The value of the variable */
	private String value;
	/** The scope of the variable */
	private VariableScope scope; 
	/** The type of the variable */
	private VariableType type; 
	/** The source of the variable */
	private VariableSource source;
	/** Signifies if the value is a tag */
	private boolean tag;
	/** Sessions for which this variable belongs to */
	@JsonProperty("sessions")
	private List<Session> sessions;

	/**
	 * Used when creating/adding a variable that is not a tag
	 * @param name Name of the variables
	 * @param value The value of the variable
	 * @param scope The scope of the variable
	 * @param type The type of the variable
	 * @param source The source of the variable
	 */
	public AnalyticsVariable(String name, String value, VariableScope scope,
			VariableType type, VariableSource source) {
		// A variable created this way is never a tag.
		this(name, value, scope, type, source, false);
	}

	/**
	 * Used when adding a variable
	 * @param name Name of the variables
	 * @param value The value of the variable
	 * @param scope The scope of the variable
	 * @param type The type of the variable
	 * @param source The source of the variable
	 * @param tag Signifies if the value is a tag
	 */
	public AnalyticsVariable(String name, String value, VariableScope scope,
			VariableType type, VariableSource source, boolean tag) {
		this.name = name;
		this.value = value;
		this.scope = scope;
		this.type = type;
		this.source = source;
		this.tag = tag;
	}

	/**
	 * All fields stay null and tag is false until they are set elsewhere.
	 */
	public AnalyticsVariable() {
	}

	/**
	 * Used when use this variable across multiple sessions
	 */
	public List<Session> getSessions() {
		return this.sessions;
	}

	/**
	 * Used when use this variable across multiple sessions
	 */
	public void setSessions(List<Session> sessions) {
		this.sessions = sessions;
	}

	@Override
	public String toString() {
		return new StringBuilder("ARAnalyticsVariable name: ").append(name)
				.append(" value: ").append(value).append(" scope: ")
				.append(scope).append(" type: ").append(type)
				.append(" source: ").append(source).append(" tag: ")
				.append(tag).toString();
	}

	/**
	 * Returns the name of the analytic variable
	 * 
	 * @return String representing the analytic variable name
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the value of the analytic variable
	 * 
	 * @return String representing the analytic variable value
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns the scope of the analytic variable
	 * 
	 * @return the analytic variable scope
	 */
	public VariableScope getScope() {
		return scope;
	}

	public void setScope(VariableScope scope) {
		this.scope = scope;
	}

	/**
	 * Returns the type of the analytic variable
	 * 
	 * @return the analytic variable type
	 */
	public VariableType getType() {
		return type;
	}

	public void setType(VariableType type) {
		this.type = type;
	}

	/**
	 * Returns the source of the analytic variable
	 * 
	 * @return the analytic variable source
	 */
	public VariableSource getSource() {
		return source;
	}

	public void setSource(VariableSource source) {
		this.source = source;
	}

	/**
	 * Returns if the analytic variable is a tag analytic variable
	 * 
	 * @return boolean representing is a tag
	 */
	public boolean isTag() {
		return tag;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The sessions list is shared with the clone, not copied, so changes to it show through
		// both objects.
		AnalyticsVariable result = new AnalyticsVariable(this.name, this.value,
				this.scope, this.type, this.source, this.tag);
		result.setSessions(this.sessions);
		return result;
	}

	@Override
	public boolean equals(Object value) {
		// Non-AnalyticsVariable arguments, including null, are never equal.
		if (value instanceof AnalyticsVariable) {
			AnalyticsVariable that = (AnalyticsVariable) value;

			// Name, value, scope, type, source and tag must all match. The sets built by the
			// managers rely on this to collapse duplicate variables.
			if (ObjectUtils.areEqual(this.name, that.name)
					&& ObjectUtils.areEqual(this.value, that.value)
					&& ObjectUtils.areEqual(this.scope, that.scope)
					&& ObjectUtils.areEqual(this.type, that.type)
					&& ObjectUtils.areEqual(this.source, that.source)
					&& this.tag == that.tag) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (tag ? 1231 : 1237);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * scope, type and source must be non-null or toString() throws NullPointerException; name and
	 * value may be null.
	 */
	public HashMap<String, String> toHashMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", this.name);
		map.put("value", this.value);
		map.put("scope", this.scope.toString());
		map.put("type", this.type.toString());
		map.put("source", this.source.toString());
		return map;
	}

}
