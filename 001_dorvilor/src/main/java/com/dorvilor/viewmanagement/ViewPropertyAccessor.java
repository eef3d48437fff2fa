/*
 * Sets and reads a fixed set of view properties by name, passing values as plain objects that are
 * cast to what each View or TextView method expects. setViewProperty applies at most one property
 * and silently does nothing for unknown names or wrong types. getViewProperty returns
 * Optional.absent for those cases. Scale and translation are handled only from API 11 on, and text
 * size is read back in scaled pixels so that the value it returns can be passed straight back to
 * setViewProperty.
 */
package com.dorvilor.viewmanagement;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.optional.Optional;
import com.dorvilor.reverseengineering.models.PropertyMetaData;

/**
 * Reads and sets view properties by name
 */
public final class ViewPropertyAccessor {

    /**
     * Example: name "textSize" with Float 14f sets 14 sp on a TextView. Passing it an Integer or a
     * non-TextView view throws inside, which is caught below.
     */
    @SuppressWarnings({"deprecation"}) // for setBackgroundDrawable
    public static void setViewProperty(String name, Object value, View view)
            throws ArtisanException {
        try {
            // setScaleX, setTranslationX and their siblings exist only from Honeycomb (API 11) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if ("scaleX".equals(name)) {
                    view.setScaleX((Float) value);
                } else if ("scaleY".equals(name)) {
                    view.setScaleY((Float) value);
                } else if ("translationX".equals(name)) {
                    view.setTranslationX((Float) value);
                } else if ("translationY".equals(name)) {
                    view.setTranslationY((Float) value);
                }
            }
            if ("visibility".equals(name)) {
                view.setVisibility((Integer) value);
            } else if ("text".equals(name)) {
                TextView textView = (TextView) view;
                textView.setText((CharSequence) value);
            } else if ("background".equals(name)) {
                // setBackground was added in Jelly Bean (API 16); older devices need the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable((Drawable) value);
                } else {
                    view.setBackground((Drawable) value);
                }
            } else if ("textColors".equals(name)) {
                TextView textView = (TextView) view;
                textView.setTextColor((ColorStateList) value);
            } else if ("textSize".equals(name)) {
                TextView textView = (TextView) view;
                textView.setTextSize((Float) value);
            } else if ("typeface".equals(name)) {
                TextView textView = (TextView) view;
                textView.setTypeface((Typeface) value);
            }
        } catch (Exception e) {
            // A cast or setter failure ends the call quietly; the caller sees no error and the
            // view keeps its old value.
            return;
        }
    }

    /**
     * Values are boxed Floats. A name outside the four scale and translation names leaves value
     * null, giving absent, which lets getViewProperty fall through to its general list.
     */
    private static Optional<Object> readScaleProperty(PropertyMetaData property, View view)
            throws ArtisanException {
        String name = property.getName();
        Object value = null;
        try {
            if ("scaleX".equals(name)) {
                value = view.getScaleX();
            } else if ("scaleY".equals(name)) {
                value = view.getScaleY();
            } else if ("translationX".equals(name)) {
                value = view.getTranslationX();
            } else if ("translationY".equals(name)) {
                value = view.getTranslationY();
            }
            return Optional.fromNullable(value);
        } catch (Exception e) {
            return Optional.absent();
        }

    }


    public static Optional<Object> getViewProperty(PropertyMetaData property, View view)
            throws ArtisanException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Optional<Object> scaleTransOption = readScaleProperty(property, view);
            if (scaleTransOption.isPresent()) {
                return scaleTransOption;
            }
        }
        try {
            Object value = null;
            String name = property.getName();
            if ("visibility".equals(name)) {
                value = view.getVisibility();
            } else if ("text".equals(name)) {
                TextView textView = (TextView) view;
                value = textView.getText();
            } else if ("background".equals(name)) {
                value = view.getBackground();
            } else if ("textColors".equals(name)) {
                TextView textView = (TextView) view;
                value = textView.getTextColors();
            } else if ("textSize".equals(name)) {
                TextView textView = (TextView) view;
                Context context = view.getContext();
                // getTextSize returns pixels, so dividing by scaledDensity gives sp, the unit
                // setTextSize(float) takes. Example: 28 px at scaledDensity 2.0 reads as 14, and
                // setting 14 restores the same size.
                value = textView.getTextSize() /
                        context.getResources().getDisplayMetrics().scaledDensity;
            } else if ("typeface".equals(name)) {
                TextView textView = (TextView) view;
                value = textView.getTypeface();
            }
            return Optional.fromNullable(value);
        } catch (Exception e) {
            return Optional.absent();
        }

    }

}
