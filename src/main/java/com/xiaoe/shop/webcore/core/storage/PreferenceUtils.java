package com.xiaoe.shop.webcore.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtils {
    private static SharedPreferences preferences;

    public static void init(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
