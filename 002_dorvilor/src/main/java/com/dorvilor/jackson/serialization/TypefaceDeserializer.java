package com.dorvilor.jackson.serialization;

import android.graphics.Typeface;

import com.dorvilor.core.JsonParser;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.DeserializationContext;
import com.dorvilor.databind.JsonNode;
import com.dorvilor.deser.StdDeserializer;

import java.io.IOException;

public class TypefaceDeserializer extends StdDeserializer<Typeface> {

	private static final long serialVersionUID = -5273818813542753043L;

	public TypefaceDeserializer() {
		super(Typeface.class);
	}

	/**
	 * Reads the family and style fields written by TypefaceSerializer; style is passed unchanged
	 * to Typeface.create with the family name.
	 */
	@Override
	public Typeface deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

	    JsonNode objNode = (JsonNode) jp.getCodec().readTree(jp);
	    String typeface = objNode.get("family").asText();
	    int style = objNode.get("style").asInt();
	    return Typeface.create(typeface, style);
	}

}
