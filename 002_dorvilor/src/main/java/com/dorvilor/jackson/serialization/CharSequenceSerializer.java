/*
 * Jackson serializer that writes any CharSequence, such as a StringBuilder, as one plain JSON
 * string from its toString text instead of as a bean.
 */
package com.dorvilor.jackson.serialization;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class CharSequenceSerializer extends StdSerializer<CharSequence> {

	public CharSequenceSerializer() {
		super(CharSequence.class);
	}

	@Override
	public void serialize(CharSequence value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
		jgen.writeString(value.toString());
	}

}
