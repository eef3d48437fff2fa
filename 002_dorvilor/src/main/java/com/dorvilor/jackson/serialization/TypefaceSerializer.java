package com.dorvilor.jackson.serialization;

import android.graphics.Typeface;

import com.dorvilor.core.JsonGenerator;
import com.dorvilor.core.JsonProcessingException;
import com.dorvilor.databind.SerializerProvider;
import com.dorvilor.ser.StdSerializer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class TypefaceSerializer extends StdSerializer<Typeface>{

	public TypefaceSerializer(){
		super(Typeface.class);
	}

	/**
	 * A face is classified by membership in the four built-in families, each with its plain, bold,
	 * italic and bold-italic forms. Anything else is written as custom. The sets are rebuilt on
	 * every call.
	 */
	@Override
	public void serialize(Typeface value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
	    jgen.writeStartObject();
        Set<Typeface> defaultFaces = new HashSet<Typeface>();
        defaultFaces.add(Typeface.DEFAULT);
        defaultFaces.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        defaultFaces.add(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        defaultFaces.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));

        Set<Typeface> monospaceFaces = new HashSet<Typeface>();
        monospaceFaces.add(Typeface.MONOSPACE);
        monospaceFaces.add(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        monospaceFaces.add(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
        monospaceFaces.add(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC));

        Set<Typeface> serifFaces = new HashSet<Typeface>();
        serifFaces.add(Typeface.SERIF);
        serifFaces.add(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        serifFaces.add(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        serifFaces.add(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));

        Set<Typeface> sansSerifFaces = new HashSet<Typeface>();
        sansSerifFaces.add(Typeface.SANS_SERIF);
        sansSerifFaces.add(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        sansSerifFaces.add(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
        sansSerifFaces.add(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
		String family = "custom";

		// The first matching set wins, so if a face belongs to more than one family, the order of
		// these checks decides the family name written.
		if (defaultFaces.contains(value)) {
		    family = "default";
        }
        else if (monospaceFaces.contains(value)) {
            family = "monospace";
        }
        else if (sansSerifFaces.contains(value)) {
            family = "sans-serif";
        }
        else if (serifFaces.contains(value)) {
            family = "serif";
        }

        jgen.writeStringField("family", family);
        // The style int is written so TypefaceDeserializer can pass it back to Typeface.create
        // together with the family.
        jgen.writeNumberField("style", value.getStyle());
	    jgen.writeEndObject();
	}

}
