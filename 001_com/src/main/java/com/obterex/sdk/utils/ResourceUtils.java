/*
 * Turns a resource name into its generated int id by calling Resources.getIdentifier with a fixed
 * type and the app's own package name; each public method only fixes the type.
 */
package com.obterex.sdk.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's package; 0 when there is none.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        // Only the context's own package is searched. An unknown name gives 0, which callers must
        // check before using the id. Example: getLayoutId(ctx, "main") looks up layout/main.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getArrayId(Context context, String name) {
        return getIdentifier(context, name, "array");
    }
}
