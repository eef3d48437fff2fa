package com.dorvilor.jackson.serialization;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.dorvilor.core.JsonParser;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.DeserializationContext;
import com.dorvilor.databind.JsonNode;
import com.dorvilor.deser.StdDeserializer;

import java.io.IOException;

public class DrawableDeserializer extends StdDeserializer<Drawable> {

	private static final long serialVersionUID = 891869915290853727L;

	public DrawableDeserializer() {
		super(Drawable.class);
	}
	
	/**
	 * Only color_drawable is rebuilt; any other drawable_type, including the unsupported tag
	 * written by DrawableSerializer, yields null.
	 */
	@Override
	public Drawable deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		JsonNode objNode = (JsonNode) jp.getCodec().readTree(jp);
		String drawableType = objNode.get("drawable_type").asText();
		if(drawableType.equals("color_drawable")) {
			int color = ColorUtils.colorIntFor(objNode.get("color").asText());
			return new ColorDrawable(color);
		}
		
		// Only color drawables are supported
		return null;
	}
	  

}
