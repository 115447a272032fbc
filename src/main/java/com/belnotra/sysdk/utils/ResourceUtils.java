package com.belnotra.sysdk.utils;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK works without a generated R class.
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getId(context, name, "color");
    }

    public static int getStyleId(Context context, String name) {
        return getId(context, name, "style");
    }

    /**
     * Returns 0 when the resource does not exist.
     */
    private static int getId(Context context, String name, String type) {
        // Searches the package of the given context. A misspelled name or a wrong type gives 0
        // instead of throwing, and the error only shows where the id is used.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
