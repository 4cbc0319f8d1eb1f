/*
 * Full-screen viewer for the image URLs in the intent's images extra, starting at current_item or
 * 0. Each move loads its bitmap on a new thread and hands it to the UI thread, where only the most
 * recently requested index is drawn.
 */
package com.xiaoe.shop.webcore.jssdk.image.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import shop.sdk.web.core.app.image.ImageUtils;

/** The viewer: a tap on the right half shows the next image, on the left half the previous. */
public class MoreImageShowActivity extends Activity {
    private String[] images;
    private int current;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = getIntent().getStringArrayExtra("images");
        imageView = new ImageView(this);
        setContentView(imageView);
        show(getIntent().getIntExtra("current_item", 0));
    }

    private void show(int index) {
        // Out-of-range steps are ignored, so a left tap on the first image or a right tap on the
        // last does nothing.
        if (index < 0 || index >= images.length) {
            return;
        }
        current = index;
        new Thread(() -> {
            Bitmap bitmap = ImageUtils.loadBitmap(this, images[index]);
            runOnUiThread(() -> {
                // Because current is set before loading, late arrivals are dropped: two right taps
                // from 0 make current 2, so a bitmap for 1 landing afterwards is discarded. A
                // failed load gives null, which clears the view.
                if (current == index) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            show(current + (event.getX() > imageView.getWidth() / 2f ? 1 : -1));
        }
        // Consuming ACTION_DOWN as well keeps the following ACTION_UP coming here.
        return true;
    }
}
