/*
 * Writes a Typeface as a family name and a style number by comparing it with the built-in default,
 * monospace, serif and sans-serif faces in all four styles. The candidate sets are rebuilt on
 * every call. A face found in none of them is written with the family "custom" and no other detail
 * of its font.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.Typeface;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.HashSet;

/**
 * Jackson serializer for {@link Typeface}.
 */
public class TypefaceSerializer extends StdSerializer<Typeface> {

    public TypefaceSerializer() {
        super(Typeface.class);
    }

    @Override
    public void serialize(Typeface value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        String familyName = "custom";

        // Membership uses the equals and hashCode of Typeface, so a face matches only when it
        // compares equal to one of these built-in or derived faces.
        HashSet<Typeface> defaultFaceCandidates = new HashSet<Typeface>();
        defaultFaceCandidates.add(Typeface.DEFAULT);
        defaultFaceCandidates.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        defaultFaceCandidates.add(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        defaultFaceCandidates.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));

        HashSet<Typeface> monospaceFaceCandidates = new HashSet<Typeface>();
        monospaceFaceCandidates.add(Typeface.MONOSPACE);
        monospaceFaceCandidates.add(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        monospaceFaceCandidates.add(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
        monospaceFaceCandidates.add(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC));

        HashSet<Typeface> serifFaceCandidates = new HashSet<Typeface>();
        serifFaceCandidates.add(Typeface.SERIF);
        serifFaceCandidates.add(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        serifFaceCandidates.add(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        serifFaceCandidates.add(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));

        HashSet<Typeface> sansSerifFaceCandidates = new HashSet<Typeface>();
        sansSerifFaceCandidates.add(Typeface.SANS_SERIF);
        sansSerifFaceCandidates.add(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        sansSerifFaceCandidates.add(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
        sansSerifFaceCandidates.add(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));

        // The checks run in this order and stop at the first hit. A face that sits in more than
        // one set, for instance if the default face equals a sans-serif face, gets the earlier
        // name.
        if (defaultFaceCandidates.contains(value)) {
            familyName = "default";
        } else if (monospaceFaceCandidates.contains(value)) {
            familyName = "monospace";
        } else if (sansSerifFaceCandidates.contains(value)) {
            familyName = "sans-serif";
        } else if (serifFaceCandidates.contains(value)) {
            familyName = "serif";
        }
        jgen.writeStringField("family", familyName);
        // The style is written separately from the family. For example, a bold face found only in
        // the serif set writes family "serif" with style 1, since BOLD is 1.
        jgen.writeNumberField("style", value.getStyle());
        jgen.writeEndObject();
    }
}
