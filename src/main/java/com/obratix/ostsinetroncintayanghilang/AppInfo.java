/*
 * Reads the app's label resource id from its ApplicationInfo and resolves any string id through
 * the given Context.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;

/**
 * The app's label, as shown under its icon.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's label.
     */
    static int getAppNameRes(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(final Context context, final int id) {
        return context.getString(id);
    }
}
