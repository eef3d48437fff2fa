/*
 * Writes a ColorDrawable as a JSON object with "drawable_type" set to "color_drawable" and its
 * color as a "#AARRGGBB" string, which is the shape DrawableDeserializer reads back into a
 * ColorDrawable.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.drawable.ColorDrawable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson serializer for {@link ColorDrawable}.
 */
public class ColorDrawableSerializer extends StdSerializer<ColorDrawable> {

    public ColorDrawableSerializer() {
        // Passing the class sets the handled type that SimpleModule.addSerializer in JsonConfig
        // registers under, so ColorDrawable gets this serializer rather than DrawableSerializer.
        super(ColorDrawable.class);
    }

    @Override
    public void serialize(ColorDrawable value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        final String COLOR_DRAWABLE_TYPE = "color_drawable";

        String hexColor = ColorUtils.hexStringFromDrawable(value);
        jgen.writeStartObject();
        jgen.writeStringField("drawable_type", COLOR_DRAWABLE_TYPE);
        jgen.writeStringField("color", hexColor);
        jgen.writeEndObject();
    }
}
