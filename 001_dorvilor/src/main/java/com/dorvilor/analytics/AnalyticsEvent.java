package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serializable so it can travel as a Bundle extra; AnalyticsManager reads it back under
 * "eventDetail".
 */
public class AnalyticsEvent implements Serializable {

	public static enum EventOrigin {
		CANVAS, INCODE, POWERHOOK
	}

	private static final long serialVersionUID = 2526590550665674885L;

	private String screen;
	private String category;
	private String control;
	private String label;
	private String action;
	private String location;
	private String controlEvent;
	/**
	 * -1 marks unset numeric fields; an unset timestamp is formatted as one millisecond before the
	 * epoch.
	 */
	private long timestamp = -1;
	private String type;
	private int index = -1;
	private int offset = -1;
	private int spanStart = -1;
	private int spanEnd = -1;
	private EventOrigin origin;

	private String key;
    private String name;
    private ActionSource source;

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final EventOrigin getOrigin() {
		return origin;
	}

	public final void setOrigin(EventOrigin origin) {
		this.origin = origin;
	}

	/**
	 * Every constructor starts with an empty list, but setVariables may replace it with null.
	 */
	private List<AnalyticsVariable> variables = null;
	private Session session = null;

	public AnalyticsEvent(String action, String type) {
		variables = new ArrayList<AnalyticsVariable>();
		this.action = action;
		this.type = type;
	}

	public AnalyticsEvent() {
		variables = new ArrayList<AnalyticsVariable>();
	}

	/**
	 * Leaves action null until setAction is called.
	 */
	public AnalyticsEvent(EventType type) {
		this(null, type);
	}

	/**
	 *
	 * @param type string containing the event action or view screen name
	 * @param eventType stored by its constant name (e.g. "PAGEVIEW"), the same text setType takes
	 */
	public AnalyticsEvent(String type, EventType eventType) {
		variables = new ArrayList<AnalyticsVariable>();
		action = type;
		this.type = (eventType == null) ? null : eventType.name();
	}

	public final List<AnalyticsVariable> getVariables() {
		return variables;
	}

	@JsonProperty("variables") // the setter JSON uses (profile.json reads events through AnalyticsVariable.sessions)
	public final void setVariables(List<AnalyticsVariable> variables) {
		this.variables = variables;
	}

	/**
	 * A set of additional variables to be used to add additional information to the tracked event.
	 * The set is copied into a new list; null leaves the event without variables.
	 * @param variables
	 */
	public final void setVariables(Set<AnalyticsVariable> variables) {
		this.variables = (variables == null) ? null : new ArrayList<AnalyticsVariable>(variables);
	}

	public final String getControl() {
		return control;
	}

	public final void setControl(String control) {
		this.control = control;
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * The user facing name given to the tracking event.
	 * @param label
	 */
	public final void setLabel(String label) {
		this.label = label;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	/**
	 * The epoch time in milliseconds the event was set up.
	 */
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final String getScreen() {
		return screen;
	}

	public final void setScreen(String screen) {
		this.screen = screen;
	}

	public final String getCategory() {
		return category;
	}

	public final void setCategory(String category) {
		this.category = category;
	}

	public final String getControlEvent() {
		return controlEvent;
	}

	public final void setControlEvent(String controlEvent) {
		this.controlEvent = controlEvent;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final Session getSession() {
		return session;
	}

	public final void setSession(Session session) {
		this.session = session;
	}

	public final String getAction() {
		return action;
	}

	public final void setAction(String newAction) {
		action = newAction;
	}

	/**
	 * Returns the type of analytics event.
	 * @return the name of an EventType constant, or null while unset
	 */
	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final String getLocation() {
		return location;
	}

	public final void setLocation(String location) {
		this.location = location;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		// A new formatter is built per call. The pattern uses a 12-hour clock with an AM/PM
		// marker, Locale.US fixes the marker text, and the device time zone applies.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.US);
		String formattedDate = dateFormat.format(new Date(timestamp));

		appendString(buffer, formattedDate);
		buffer.append("category:");
		appendString(buffer, category);
		buffer.append("control:");
		appendString(buffer, control);
		buffer.append("label:");
		appendString(buffer, label);
		buffer.append("action:");
		appendString(buffer, action);
		buffer.append("location:");
		appendString(buffer, location);
		buffer.append("controlEvent:");
		appendString(buffer, controlEvent);
		// These four ints carry no labels. They print as index, offset, spanStart, spanEnd, so an
		// unset event ends with "-1, -1, -1, -1, ".
		appendInt(buffer, index);
		appendInt(buffer, offset);
		appendInt(buffer, spanStart);
		appendInt(buffer, spanEnd);
		return buffer.toString();
	}

	private static void appendInt(StringBuilder buffer, int value) {
		String s = String.valueOf(value);
		appendString(buffer, s);
	}

	private static void appendString(StringBuilder buffer, String value) {
		// Null prints as empty, so a missing label reads "label:, ".
		if (value == null) {
			value = "";
		}

		String s = String.format("%s, ", value);
		buffer.append(s);
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ActionSource getSource() {
        return source;
    }

    public void setSource(ActionSource source) {
        this.source = source;
    }

    public enum ActionSource {
        CANVAS,
        INCODE,
        POWERHOOK
    }
}
