package com.dorvilor.playlist.model;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dorvilor.errors.StorageException;
import com.dorvilor.json.JsonConfig;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Representation of a property to set on a view in Artisan.
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistChangeSetValue {
	@JsonProperty("type")
	private String type;

	@JsonIgnore
	private Object attachedObject;

	@JsonIgnore
	private boolean attachedLocked;

	@JsonIgnore
	private String rawValue;

	@JsonProperty("value")
	public void setValue(JsonNode json) {
		// Text nodes keep their text. Other nodes are serialized: a number 5 becomes "5" and an
		// object keeps its JSON text. Outer quotes are stripped, then each backslash-quote pair
		// becomes a quote.
		String text = json.textValue();
		if (text == null) {
			this.rawValue = json.toString();
			this.rawValue = this.rawValue.replaceAll("^\"|\"$", "");
			this.rawValue = this.rawValue.replaceAll("\\\\\\\"", "\"");
		} else {
			this.rawValue = text;
		}
	}

	@JsonProperty("value")
	public String getValue() {
		return this.rawValue;
	}

	public PlaylistChangeSetValue(String value, String type) {
		this.rawValue = value;
		this.type = type;
	}

	public PlaylistChangeSetValue() {
	}

	/**
	 * @return This is the fully qualified name of the class this property
	 *         represents, in cases of primitives just the word "int", "float"
	 *         etc. in it's place.
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Converts the raw value to the declared type: floats, ints and strings
	 * are parsed directly, ColorStateList, Drawable and Typeface are
	 * deserialized with the JSON mapper.
	 * 
	 * @return the typed value
	 * @throws StorageException
	 *             if the value cannot be constructed
	 */
	public final Object getTypedValue() {
		try {
			Class type;
			// "float" and "int" are mapped by hand because Class.forName cannot load primitive
			// type names.
			if (this.type.equals("float")) {
				type = float.class;
			} else if (this.type.equals("int")) {
				type = int.class;
			} else {
				type = Class.forName(this.type);
			}

			String value = this.rawValue;
			// "java.lang.Float" and "float" both parse the same way. The result is boxed either
			// way because the method returns Object.
			if (type == Float.class) {
				return Float.parseFloat(value);
			}
			if (type == float.class) {
				return Float.valueOf(Float.parseFloat(value)).floatValue();
			}
			if (type == Integer.class) {
				return Integer.parseInt(value);
			}
			if (type == int.class) {
				return Integer.valueOf(Integer.parseInt(value)).intValue();
			}
			if (type == String.class || type == CharSequence.class) {
				return value;
			}

			return deserializeValue(type, value);
		} catch (Exception e) {
			throw new StorageException(
					"could not construct value for setter", e);
		}
	}

	private static Object deserializeValue(Class type, String value) {
		// The match is by exact class, so subclasses such as a specific Drawable type are
		// rejected.
		if (!(type == ColorStateList.class
				|| type == Drawable.class || type == Typeface.class)) {
			throw new StorageException(
					"attempted to construct value for a type not currently supported by Artisan for Android:"
							+ type.toString());
		}

		try {
			ObjectMapper mc = JsonConfig.getMapper();
			return mc.readValue(value, type);
		} catch (Exception e) {
			throw new StorageException("problem constructing "
					+ type.toString(), e);
		}
	}

	/**
	 * This method gets the object that this change set is attached to, so it
	 * can be applied if necessary.
	 * 
	 * @return Either the object or will be null
	 */
	public final Object getAttachedObject() {
		return this.attachedObject;
	}

	/**
	 * This method sets the object that this change set is attached to, so it
	 * can be applied if necessary. Only the first call has an effect.
	 * 
	 * @param object
	 *            This is the object to set
	 */
	public final void setAttachedObject(Object object) {
		// Only the first call takes effect, even if it passes null. Later calls are ignored.
		if (!attachedLocked) {
			this.attachedObject = object;
			attachedLocked = true;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PlaylistChangeSetValue)) {
			return false;
		}
		// Only type and value count toward equality. The attached object is ignored.
		PlaylistChangeSetValue other = (PlaylistChangeSetValue) obj;

		boolean typeEqual = this.type == null ? other.type == null
				: this.type.equals(other.type);
		boolean valueEqual = this.rawValue == null ? other.getValue() == null
				: this.rawValue.equals(other.getValue());

		return typeEqual && valueEqual;
	}

	@Override
	public int hashCode() {
		int result = 1961 + ((this.type == null) ? 0 : this.type.hashCode());
		result = 37 * result
				+ ((this.rawValue == null) ? 0 : this.rawValue.hashCode());
		return result;
	}
}
