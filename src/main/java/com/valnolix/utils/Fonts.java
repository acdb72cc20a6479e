/*
 * Loads a typeface from an asset path, such as either font constant, and applies it to a text
 * view; every call creates a new Typeface from the assets.
 */
package com.valnolix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class Fonts {
    public static final String MONTSERRAT_BOLD = "fonts/Montserrat-Bold.ttf";
    public static final String MONTSERRAT_REGULAR = "fonts/Montserrat-Regular.ttf";

    public static void setCustomFont(TextView tv,String font) {
        tv.setTypeface(getCustomFont(tv.getContext(), font));
    }

    public static Typeface getCustomFont(Context context, String font) {
        return Typeface.createFromAsset(context.getAssets(), font);
    }
}
