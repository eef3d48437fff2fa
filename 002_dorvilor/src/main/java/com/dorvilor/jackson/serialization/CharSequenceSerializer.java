package com.dorvilor.jackson.serialization;

import com.dorvilor.core.JsonGenerationException;
import com.dorvilor.core.JsonGenerator;
import com.dorvilor.databind.SerializerProvider;
import com.dorvilor.ser.StdSerializer;

import java.io.IOException;

public class CharSequenceSerializer extends StdSerializer<CharSequence> {

	public CharSequenceSerializer() {
		super(CharSequence.class);
	}

	/**
	 * Only the toString text is written, so any styling on the sequence is dropped.
	 */
	@Override
	public void serialize(CharSequence value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
		jgen.writeString(value.toString());
	}

}
