/*
 * Keeps a process-wide map from asset path to Typeface. The first request for a path creates the
 * typeface from the assets and stores it, and later requests return that same object.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, each loaded once.
 */
public class FontManager {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
