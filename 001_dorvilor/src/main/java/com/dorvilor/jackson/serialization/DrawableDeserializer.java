/*
 * Reads the object written by the drawable serializers back into a Drawable. A "color_drawable"
 * type becomes a ColorDrawable of its "color" hex value, and any other type, such as the
 * "unsupported" marker from DrawableSerializer, yields null.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Jackson deserializer for {@link Drawable}
 */
public class DrawableDeserializer extends StdDeserializer<Drawable> {
    private static final long serialVersionUID = 891869915290853727L;

    public DrawableDeserializer() {
        super(Drawable.class);
    }

    @Override
    public Drawable deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = p.getCodec().readTree(p);
        // Requires a "drawable_type" field, because the type alone decides which other fields are
        // read next.
        String type = node.get("drawable_type").asText();
        if (type.equals("color_drawable")) {
            int color = ColorUtils.colorIntFor(node.get("color").asText());
            return new ColorDrawable(color);
        }
        return null;
    }
}
