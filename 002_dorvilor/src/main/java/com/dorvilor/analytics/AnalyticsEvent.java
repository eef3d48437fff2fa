package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Serializable value object for one tracked event. The type is fixed at construction and every
 * other field is set afterwards.
 */
public final class AnalyticsEvent implements Serializable {
	
	private static final long serialVersionUID = 2526590550665674885L;
	private Set<AnalyticsVariable> variables = null; 
	private String screen;
	private String control;
	private String category;
	private String label;
	private String location;
	private String action;
	/**
	 * -1 marks a timestamp that was never set. toString still formats it as a date.
	 */
	private long timestamp = -1;
	private Session session = null;
	private String controlEvent;
	/**
	 * The four metrics start at -1 and have no setters in this class, so toString prints them as
	 * -1.
	 */
	private int metric1 = -1;
	private int metric2 = -1;
	private int metric3 = -1;
	private int metric4 = -1;
	private final EventType type;
    private String name;
    private ActionSource source;

	/**
	 * Leaves action null until setAction is called.
	 */
	public AnalyticsEvent(EventType type) {
		this(null, type);
	}

	/**
	 *
	 * @param type string containing the event action or view screen name
	 */
	public AnalyticsEvent(String type, EventType eventType) {
		// Starts with an empty set. setVariables replaces this set with the caller's set, which
		// may be null, rather than copying into it.
		variables = new HashSet<AnalyticsVariable>();
		action = type;
		this.type = eventType;
	}
	 
	/**
	 * A set of additional variables to be used to add additional information to the tracked event.
	 * @param variables
	 */
	public void setVariables(Set<AnalyticsVariable> variables) {
		this.variables = variables;
	}
	
	public Set<AnalyticsVariable> getVariables() {
		return variables;
	}
	
	public void setControl(String control) {
		this.control = control;
	}
	
	/**
	 * The user facing name given to the tracking event.
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getControl() {
		return control;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * The epoch time in milliseconds the event was set up.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setScreen(String screen) {
		this.screen = screen;
	}
	
	public String getScreen() {
		return screen;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setControlEvent(String controlEvent) {
		this.controlEvent = controlEvent;
	}
	
	public String getControlEvent() {
		return this.controlEvent;
	}
	
	public void setSession(Session session) {
		this.session = session;
	}
	
	public Session getSession() {
		return this.session;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public String getAction() {
		return action;
	}
	
	/**
	 * Returns the type of analytics event.
	 * @return
	 */
	public EventType getType() {
		return type;
	}


	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Built on each call because SimpleDateFormat holds mutable state. "hh" is a 12-hour
		// clock, so the English AM/PM marker fixed by Locale.US is what separates morning from
		// afternoon.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.US);
		String date = sdf.format(new Date(timestamp));

		// The result is a flat run of "value, " pieces, e.g. "03-02-2015 04:05:06 PM,  type:EVENT,
		// category:Custom, control:, ...".
		appendValue(builder, date);
		builder.append(" type:").append(type).append(", ");
		builder.append("category:"); appendValue(builder, category);
		builder.append("control:"); appendValue(builder, control);
		builder.append("label:"); appendValue(builder, label);
		builder.append("action:"); appendValue(builder, action);
		builder.append("location:"); appendValue(builder, location);
		builder.append("controlEvent:"); appendValue(builder, controlEvent);
		// Metrics are appended without labels, in the order 1 to 4.
		appendInt(builder, metric1);
		appendInt(builder, metric2);
		appendInt(builder, metric3);
		appendInt(builder, metric4);

		return builder.toString();
	}

	private static void appendInt(StringBuilder builder, int value) {
		String integerAsString = String.valueOf(value);
		appendValue(builder, integerAsString);
	}

	/**
	 * Every value, including the last, gets a trailing ", ". A null value prints as nothing.
	 */
	private static void appendValue(StringBuilder builder, String value) {
		//if the value is null, add empty string to output
		String shownValue = (value == null) ? "" : value;
		builder.append(String.format("%s, ", shownValue));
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
