/*
 * Rebuilds a ColorStateList from the object that ColorStateListSerializer writes. Each field name
 * becomes a single-state entry, or an empty state set when the name is not selected, focused or
 * pressed. Each hex value becomes that entry's color, and entries keep the order in which the
 * fields appear.
 */
package com.dorvilor.jackson.serialization;

import android.content.res.ColorStateList;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Jackson deserializer for {@link android.content.res.ColorStateList}.
 */
public class ColorStateListDeserializer extends StdDeserializer<ColorStateList> {
    private static final long serialVersionUID = 1L;

    public ColorStateListDeserializer() {
        super(ColorStateList.class);
    }

    @Override
    public ColorStateList deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        // Sized for four entries, the number of fields ColorStateListSerializer writes.
        int[][] states = new int[4][];
        int[] colors = new int[4];
        int i = 0;
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String state = entry.getKey();
            String color = entry.getValue().asText();
            int stateConstant = getStateConstant(state);
            // An empty state array matches any view state, and ColorStateList uses the first entry
            // that matches, so "normal", which is written last, acts as the fallback. For example,
            // "focused":"#FF0000FF" followed by "normal":"#FF000000" shows blue when focused and
            // black when the view is in none of the listed states.
            states[i] = stateConstant == -1 ? new int[0] : new int[]{stateConstant};
            colors[i] = ColorUtils.colorIntFor(color);
            i++;
        }
        return new ColorStateList(states, colors);
    }

    /**
     * Returns the android.R.attr constant for the three known names and -1 for any other name,
     * which deserialize turns into an empty state set.
     */
    private int getStateConstant(String state) {
        if (state.equals("selected")) {
            return android.R.attr.state_selected;
        } else if (state.equals("focused")) {
            return android.R.attr.state_focused;
        } else if (state.equals("pressed")) {
            return android.R.attr.state_pressed;
        }
        return -1;
    }
}
