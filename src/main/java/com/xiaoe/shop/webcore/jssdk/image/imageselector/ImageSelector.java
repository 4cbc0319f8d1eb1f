/*
 * Starts the picker activity for a result under the config's request code; the config travels
 * through the static field, which ImageSelectorActivity reads in onCreate, so open must set it
 * before the launch.
 */
package com.xiaoe.shop.webcore.jssdk.image.imageselector;

import android.app.Activity;
import android.content.Intent;

public final class ImageSelector {
    static ImageSelectorConfig config;

    public static void open(Activity activity, ImageSelectorConfig config) {
        ImageSelector.config = config;
        activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class), config.requestCode);
    }
}
