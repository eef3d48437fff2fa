package com.dorvilor.jackson.serialization;

import android.content.res.ColorStateList;

import com.dorvilor.core.JsonParser;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.DeserializationContext;
import com.dorvilor.databind.JsonNode;
import com.dorvilor.deser.StdDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class ColorStateListDeserializer extends StdDeserializer<ColorStateList>{

	private static final long serialVersionUID = 1L;

	public ColorStateListDeserializer() {
		super(ColorStateList.class);
	}

	/**
	 * Each field maps a state name to a colour. The arrays hold four entries, so the object may
	 * have at most four fields.
	 */
	@Override
	public ColorStateList deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		JsonNode objNode = (JsonNode) jp.getCodec().readTree(jp);

		JsonNode stateListNode = objNode;
		int[][] states = new int[4][];
		int[] colours = new int[4];
		int index = 0;
		Iterator<Map.Entry<String, JsonNode>> iter = stateListNode.fields();
		while (iter.hasNext()) {
			Map.Entry<String, JsonNode> entry = iter.next();
			String state = entry.getKey();
			String colourNode = entry.getValue().asText();
			int stateConst = getStateConstant(state);
			// Unrecognised names such as normal get an empty state set, which matches every state.
			// ColorStateList takes the first matching entry, so that entry must come last.
			if (stateConst == -1) {
				states[index] = new int[] {};
			}
			else {
				states[index] = new int[] {stateConst};
			}
			colours[index] = ColorUtils.colorIntFor(colourNode);

			++index;
		}

		return new ColorStateList(states, colours);
	}

	private int getStateConstant(String state) {
		if (state.equals("selected")) {
			return android.R.attr.state_selected;
		}
		if (state.equals("focused")) {
			return android.R.attr.state_focused;
		}
		if (state.equals("pressed")) {
			return android.R.attr.state_pressed;
		}
		return -1;
	}
}
