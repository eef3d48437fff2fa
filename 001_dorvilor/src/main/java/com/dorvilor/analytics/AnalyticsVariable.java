package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AnalyticsVariable implements Serializable, Cloneable {

	private static final long serialVersionUID = 4411245813537009617L;
	private String name;
	private String value;
	private VariableScope scope;
	private VariableType type;
	private VariableSource source;

	public AnalyticsVariable() {
	}

	public AnalyticsVariable(String name, String value, VariableScope scope,
			VariableType type, VariableSource source) {
		this.name = name;
		this.value = value;
		this.scope = scope;
		this.type = type;
		this.source = source;
	}

	/**
	 * Filled only through the setter or JSON; it is left out of toString and toHashMap and is null
	 * after either constructor.
	 */
	@JsonProperty("sessions")
	private List<Session> sessions;

	public List<Session> getSessions() {
		return sessions;
	}

	public void setSessions(List<Session> sessions) {
		this.sessions = sessions;
	}

	@Override
	public String toString() {
		return "ARAnalyticsVariable name: " + name + " value: " + value + " scope: " +
				scope + " type: " + type + " source: " + source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public VariableScope getScope() {
		return scope;
	}

	public void setScope(VariableScope scope) {
		this.scope = scope;
	}

	public VariableType getType() {
		return type;
	}

	public void setType(VariableType type) {
		this.type = type;
	}

	public VariableSource getSource() {
		return source;
	}

	public void setSource(VariableSource source) {
		this.source = source;
	}

	/**
	 * Shallow copy: the clone shares the same sessions list.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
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
