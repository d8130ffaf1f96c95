/*
 * Loads each typeface from the fonts folder of the app's assets on first request and keeps it in a
 * static map keyed by file name, so later calls with that name return the same object.
 */
package cz.com.belrinix.lab.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets/fonts/, each created once.
 */
public class FontCache {

    private static final String FONTS_FOLDER = "fonts/";

    private static final Map<String, Typeface> sCache = new HashMap<>();

    /**
     * @param fontName file name in assets/fonts/, e.g. "manrope_regular.ttf"
     */
    public static synchronized Typeface get(String fontName, Context context) {
        Typeface typeface = sCache.get(fontName);
        // A miss creates and stores the font; because the method is synchronized on the class, two
        // callers cannot both create the same one.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONTS_FOLDER + fontName);
            sCache.put(fontName, typeface);
        }
        return typeface;
    }
}
