/*
 * Writes a Drawable that has no more specific serializer as an object holding only
 * "drawable_type": "unsupported". Its content is dropped, and DrawableDeserializer reads the
 * object back as null.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson serializer for {@link Drawable}.
 */
public class DrawableSerializer extends StdSerializer<Drawable> {

    public DrawableSerializer() {
        // Registered for Drawable in JsonConfig, but a ColorDrawable gets its own serializer
        // first, because the lookup starts at the runtime class and then moves up to superclasses.
        super(Drawable.class);
    }

    @Override
    public void serialize(Drawable value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        final String UNSUPPORTED_DRAWABLE_TYPE = "unsupported";

        jgen.writeStartObject();
        jgen.writeStringField("drawable_type", UNSUPPORTED_DRAWABLE_TYPE);
        jgen.writeEndObject();
    }
}
