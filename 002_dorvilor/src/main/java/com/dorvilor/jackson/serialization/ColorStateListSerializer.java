package com.dorvilor.jackson.serialization;

import android.content.res.ColorStateList;

import com.dorvilor.core.JsonGenerator;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.SerializerProvider;
import com.dorvilor.ser.StdSerializer;

import java.io.IOException;

public class ColorStateListSerializer extends StdSerializer<ColorStateList> {


	public ColorStateListSerializer(){
		super(ColorStateList.class);
	}

	/**
	 * Each colour is looked up with a one-state set and falls back to the default when nothing
	 * matches. normal is written last so that, when read back, its catch-all entry follows the
	 * specific states.
	 */
	@Override
	public void serialize(ColorStateList value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {




	    jgen.writeStartObject();

		// Default color
		int defaultColor = value.getDefaultColor();

		// Single-state sets to look up
		int[] focused = {android.R.attr.state_focused};
		int[] selected = {android.R.attr.state_selected};
		int[] pressed = {android.R.attr.state_pressed};


		String normalColor = ColorUtils.hexStringFromColor(defaultColor);
		String focusedColor = ColorUtils.hexStringFromColor(value.getColorForState(focused, defaultColor));
		String selectedColor = ColorUtils.hexStringFromColor(value.getColorForState(selected, defaultColor));
		String pressedColor = ColorUtils.hexStringFromColor(value.getColorForState(pressed, defaultColor));

		jgen.writeStringField("focused", focusedColor);
		jgen.writeStringField("selected", selectedColor);
		jgen.writeStringField("pressed", pressedColor);
		jgen.writeStringField("normal", normalColor);


		jgen.writeEndObject();
	}
}
