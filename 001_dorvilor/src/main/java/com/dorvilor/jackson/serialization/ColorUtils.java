/*
 * Converts between ARGB color ints, "#AARRGGBB" strings and the color a ColorDrawable draws, for
 * the serializers in this package.
 */
package com.dorvilor.jackson.serialization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

/**
 * Methods for converting Android color structures to Strings for JSON serialization / deserialization
 */
public class ColorUtils {

    public static String hexStringFromColor(int color) {
        return String.format("#%08X", color);
    }

    public static int colorIntFor(ColorDrawable colorDrawable) {
        // Draws a copy so that the bounds of the original drawable stay unchanged, then takes the
        // single pixel of a 1x1 bitmap as the color.
        ColorDrawable copy = (ColorDrawable) colorDrawable.getConstantState().newDrawable();
        copy.setBounds(0, 0, 1, 1);
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        copy.draw(canvas);
        int color = bitmap.getPixel(0, 0);
        bitmap.recycle();
        return color;
    }

    public static int colorIntFor(String hexColor) {
        // Skips the leading '#' and parses as a long, because values of 0x80000000 or more
        // overflow an int parse. The cast keeps the low 32 bits, so "#FF336699" becomes the
        // negative int 0xFF336699.
        return (int) Long.parseLong(hexColor.substring(1), 16);
    }

    public static String hexStringFromDrawable(ColorDrawable colorDrawable) {
        return hexStringFromColor(colorIntFor(colorDrawable));
    }
}
