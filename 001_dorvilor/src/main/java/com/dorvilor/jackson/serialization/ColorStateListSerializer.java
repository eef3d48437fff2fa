/*
 * Flattens a ColorStateList into four hex strings: the colors it gives focused, selected and
 * pressed views, and its default color as "normal". Each lookup passes a single-state array and
 * falls back to the default color, so a state the list has no entry for is written with the
 * default color.
 */
package com.dorvilor.jackson.serialization;

import android.content.res.ColorStateList;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Jackson serializer for {@link android.content.res.ColorStateList}.
 */
public class ColorStateListSerializer extends StdSerializer<ColorStateList> {

    public ColorStateListSerializer() {
        super(ColorStateList.class);
    }

    @Override
    public void serialize(ColorStateList value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        int defaultColor = value.getDefaultColor();
        int[] focusedState = new int[]{android.R.attr.state_focused};
        int[] selectedState = new int[]{android.R.attr.state_selected};
        int[] pressedState = new int[]{android.R.attr.state_pressed};

        String normalColor = ColorUtils.hexStringFromColor(defaultColor);

        String focusedColor = ColorUtils.hexStringFromColor(value.getColorForState(focusedState, defaultColor));
        String selectedColor = ColorUtils.hexStringFromColor(value.getColorForState(selectedState, defaultColor));
        String pressedColor = ColorUtils.hexStringFromColor(value.getColorForState(pressedState, defaultColor));

        jgen.writeStringField("focused", focusedColor);
        jgen.writeStringField("selected", selectedColor);
        jgen.writeStringField("pressed", pressedColor);
        // Written last because ColorStateListDeserializer turns "normal" into a match-any entry
        // and the first matching entry wins, so this entry must follow the specific states.
        jgen.writeStringField("normal", normalColor);
        jgen.writeEndObject();
    }
}
