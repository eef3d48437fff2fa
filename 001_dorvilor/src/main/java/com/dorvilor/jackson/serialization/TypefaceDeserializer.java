/*
 * Recreates a Typeface by passing the "family" name and the integer "style" written by
 * TypefaceSerializer to Typeface.create.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.Typeface;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Jackson deserializer for {@link android.graphics.Typeface}.
 */
public class TypefaceDeserializer extends StdDeserializer<Typeface> {
    private static final long serialVersionUID = -5273818813542753043L;

    public TypefaceDeserializer() {
        super(Typeface.class);
    }

    @Override
    public Typeface deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        String familyName = node.get("family").asText();
        // Both fields must be present. For example, "family":"serif" with "style":3 asks for a
        // bold italic serif face, and the "custom" family written for unrecognized faces is passed
        // through as an ordinary name.
        int style = node.get("style").asInt();
        return Typeface.create(familyName, style);
    }
}
