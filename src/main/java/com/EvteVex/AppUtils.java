package com.EvteVex;

import android.content.Context;

/**
 * The app's name, used where a text has nothing better to name.
 */
final class AppUtils {
    private AppUtils() {
    }

    /**
     * The string id of the app's name.
     */
    static int getFallbackNameId(Context context) {
        // labelRes is 0 when the label is no string resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the app's label when the id is not a string.
     */
    static String getFallbackName(Context context, int nameId) {
        // An id of 0, such as labelRes with no resource, falls back to the loaded label.
        if (nameId > 0)
            return context.getString(nameId);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
