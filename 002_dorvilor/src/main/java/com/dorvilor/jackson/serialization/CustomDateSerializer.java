/*
 * Jackson serializer that writes Date values as strings in a year-month-day, 24-hour time pattern,
 * using the JVM default time zone.
 */
package com.dorvilor.jackson.serialization;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class CustomDateSerializer extends StdSerializer<Date> {



    public CustomDateSerializer(){
        super(Date.class);
    }

    @Override
    public void serialize(Date date, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {

        // Builds a new formatter on each call because SimpleDateFormat has mutable state, and a
        // shared instance could garble output under concurrent serialization.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        jgen.writeString(sdf.format(date) );

    }
}
