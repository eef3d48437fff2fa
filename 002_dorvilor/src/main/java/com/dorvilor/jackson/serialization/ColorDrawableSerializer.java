package com.dorvilor.jackson.serialization;

import android.graphics.drawable.ColorDrawable;

import com.dorvilor.core.JsonGenerator;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.SerializerProvider;
import com.dorvilor.ser.StdSerializer;

import java.io.IOException;

public class ColorDrawableSerializer extends StdSerializer<ColorDrawable> {



    public ColorDrawableSerializer() {
        super(ColorDrawable.class);
    }

    /**
     * The drawable_type tag is what DrawableDeserializer checks before reading the color field;
     * both strings must match.
     */
    @Override
    public void serialize(ColorDrawable value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

        jgen.writeStartObject();
        jgen.writeStringField("drawable_type", "color_drawable");
        jgen.writeStringField("color", ColorUtils.hexStringFromDrawable(value));
        jgen.writeEndObject();
    }

}
