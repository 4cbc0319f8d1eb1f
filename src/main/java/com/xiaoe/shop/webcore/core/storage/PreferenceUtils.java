/*
 * Opens or creates the app-private shared-preferences file of the given name, keeping no reference
 * to it.
 */
package com.xiaoe.shop.webcore.core.storage;

import android.content.Context;

public final class PreferenceUtils {

    public static void init(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
