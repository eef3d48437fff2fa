/*
 * Holds one ObjectMapper, built once when the class loads, that accepts unquoted field names,
 * ignores unknown properties, formats dates as "yyyy-MM-dd HH:mm:ss" and applies this package's
 * custom serializers and deserializers. Callers share that mapper through getMapper. The two
 * writer factories wrap it with a "PlaylistFilter" filter: one excludes a single given name, and
 * the other drops a fixed set of date, experiment and value properties.
 */
package com.dorvilor.json;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dorvilor.jackson.serialization.CharSequenceSerializer;
import com.dorvilor.jackson.serialization.ColorDrawableSerializer;
import com.dorvilor.jackson.serialization.ColorStateListDeserializer;
import com.dorvilor.jackson.serialization.ColorStateListSerializer;
import com.dorvilor.jackson.serialization.CustomDateSerializer;
import com.dorvilor.jackson.serialization.DrawableDeserializer;
import com.dorvilor.jackson.serialization.DrawableSerializer;
import com.dorvilor.jackson.serialization.TypefaceDeserializer;
import com.dorvilor.jackson.serialization.TypefaceSerializer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static util class that contains configured ObjectMapper and
 * convenience methods for creating common ObjectWriter.
 * <p/>
 * Two filter methods exist for writing objects that use the "PlaylistFilter" filter.
 */
public final class JsonConfig {
    /**
     * Shared by every caller, so configuring it after the class loads changes behavior for all of
     * them.
     */
    private static final ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

        SimpleModule module = new SimpleModule();

        // addSerializer without a class relies on each serializer's handled type, which is why the
        // serializer constructors pass their class to super. Deserializers must be given their
        // class explicitly.
        module.addSerializer(new ColorStateListSerializer());
        module.addSerializer(new TypefaceSerializer());
        module.addSerializer(new ColorDrawableSerializer());
        module.addSerializer(new DrawableSerializer());
        module.addSerializer(new CustomDateSerializer());
        module.addSerializer(new CharSequenceSerializer());

        module.addDeserializer(ColorStateList.class, new ColorStateListDeserializer());
        module.addDeserializer(Typeface.class, new TypefaceDeserializer());
        module.addDeserializer(Drawable.class, new DrawableDeserializer());

        mapper.registerModule(module);
    }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static ObjectWriter createPlaylistWriter() {
        // Registers the "PlaylistFilter" id so that beans naming it can be written, since
        // SimpleFilterProvider by default fails on an unknown filter id. Each call builds a new
        // writer over the shared mapper.
        FilterProvider playlistFilterProvider = new SimpleFilterProvider().addFilter(
                "PlaylistFilter",
                SimpleBeanPropertyFilter.serializeAllExcept(""));
        return mapper.writer(playlistFilterProvider);
    }

    public static ObjectWriter createFilteredPlaylistWriter() {
        // These seven property names are left out of any bean serialized through the
        // "PlaylistFilter" filter. For example, a bean with only start_date and title writes just
        // title.
        Set<String> filterSet = new HashSet<>();
        filterSet.add("start_date");
        filterSet.add("end_date");
        filterSet.add("variation_id");
        filterSet.add("exp_value");
        filterSet.add("experiment_name");
        filterSet.add("value");
        filterSet.add("current_data");

        FilterProvider playlistFilterProvider = new SimpleFilterProvider().addFilter(
                "PlaylistFilter",
                SimpleBeanPropertyFilter.serializeAllExcept(filterSet));
        return mapper.writer(playlistFilterProvider);
    }
}
