/*
 * Converts between Date and timestamp text with second or millisecond precision, writing UTC with
 * a Z suffix and turning a Z back into UTC before parsing.
 */
package com.dorvilor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {
	
    public static Date parseDate(String dateString) throws ParseException {
		// Every Z is replaced so that the Z zone pattern reads "UTC" as a general time zone. A '.'
		// anywhere selects the millisecond pattern.
		dateString = dateString.replace("Z", "UTC");
        SimpleDateFormat df_msec = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.US);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
        if (dateString.contains("."))
        	return df_msec.parse(dateString);
        else
        	return df.parse(dateString);
    }

    public static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The zone is forced to UTC, so the offset is always +0000 and becomes Z.
        return df.format(date).replaceAll("\\+0000", "Z");
    }

}
