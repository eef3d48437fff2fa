package com.dorvilor.jackson.serialization;

import android.graphics.drawable.Drawable;

import com.dorvilor.core.JsonGenerator;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.SerializerProvider;
import com.dorvilor.ser.StdSerializer;

import java.io.IOException;

public class DrawableSerializer extends StdSerializer<Drawable> {

	public DrawableSerializer(){
		super(Drawable.class);
	}

	/**
	 * Only the type tag is written, with no drawable data, so DrawableDeserializer returns null
	 * for it.
	 */
	@Override
	public void serialize(Drawable value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
	    String drawableType = "unsupported";
		jgen.writeStartObject();
        jgen.writeStringField("drawable_type", drawableType);
		jgen.writeEndObject();
	}

}
