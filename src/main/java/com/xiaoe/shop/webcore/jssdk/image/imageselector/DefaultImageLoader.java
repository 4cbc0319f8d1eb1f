/*
 * Shows a local image file in a view, decoded at a size bounded by the view's width.
 */
package com.xiaoe.shop.webcore.jssdk.image.imageselector;

import android.widget.ImageView;

import shop.sdk.web.core.app.image.ImageUtils;

public class DefaultImageLoader {

    public void displayImage(String path, ImageView view) {
        // A width of 0 becomes 1, so the decode always gets a positive bound.
        view.post(() -> view.setImageBitmap(ImageUtils.decodeFile(path, Math.max(1, view.getWidth()))));
    }
}
