/*
 * Builds the picker screen in code: a title bar with a done button over a three-column grid whose
 * first cell launches the camera and whose other cells are images found by walking external
 * storage. Taps toggle paths in the selected list within the configured limit and redraw the grid.
 * The done button returns that list, while a successful camera shot returns only the new photo;
 * both leave through finishWith under the key select_result.
 */
package com.xiaoe.shop.webcore.jssdk.image.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The picker: a cell that takes a photo, then the images on external storage, newest first. */
public class ImageSelectorActivity extends Activity {
    private final List<File> images = new ArrayList<>();
    private ImageSelectorConfig config;
    private ArrayList<String> selected;
    private ArrayAdapter<File> adapter;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the config that ImageSelector.open stored just before the launch.
        config = ImageSelector.config;
        // A copy, so the caller's preselected paths start highlighted but toggling never changes
        // the caller's list; pathList must be non-null.
        selected = new ArrayList<>(config.pathList);
        getWindow().setStatusBarColor(config.statusBarColor);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(config.titleBgColor);
        // Width 0 with weight 1 and WRAP_CONTENT height let the title fill the space left of the
        // button.
        bar.addView(text("选择图片", config.titleTextColor), new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(text("完成", config.buttonTextColor));
        // The button is the bar's second child.
        bar.getChildAt(1).setOnClickListener(v -> finishWith(selected));
        findImages(Environment.getExternalStorageDirectory());
        // Newest first; the sort must run before the null camera entry is added, since the
        // comparator calls lastModified on every element.
        images.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Index 0 is the camera cell, so grid positions and list indexes line up and every real
        // image sits at position 1 or later.
        images.add(0, null);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        // Resource 0 is never inflated because getView builds every cell itself.
        grid.setAdapter(adapter = new ArrayAdapter<File>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh view per call, with no reuse of convertView; the text cell is kept only
                // at position 0.
                View cell = text("拍照", Color.DKGRAY);
                cell.setBackgroundColor(Color.LTGRAY);
                if (position > 0) {
                    String path = images.get(position).getPath();
                    ImageView image = new ImageView(ImageSelectorActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setPadding(12, 12, 12, 12);
                    // The 12-pixel padding lets this background show as a frame around a selected
                    // image.
                    image.setBackgroundColor(selected.contains(path) ? config.buttonTextColor : Color.TRANSPARENT);
                    config.loader.displayImage(path, image);
                    cell = image;
                }
                // A height of one third of the grid's width makes each of the three columns
                // square.
                cell.setLayoutParams(new AbsListView.LayoutParams(-1, parent.getWidth() / 3));
                return cell;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> onCellClick(position));
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(bar);
        screen.addView(grid);
        setContentView(screen);
    }

    private TextView text(String text, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setPadding(32, 32, 32, 32);
        return view;
    }

    private void findImages(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a folder it cannot read, which is then skipped.
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                findImages(file);
            } else if (file.getName().toLowerCase().matches(".+\\.(jpe?g|png|gif|webp|bmp)")) {
                images.add(file);
            }
        }
    }

    private void onCellClick(int position) {
        if (position == 0) {
            // filePath is appended as plain text to the storage root, so it must carry its own
            // leading separator.
            File folder = new File(Environment.getExternalStorageDirectory() + config.filePath);
            folder.mkdirs();
            // Named by the current time in milliseconds; the field keeps the file for
            // onActivityResult.
            photo = new File(folder, System.currentTimeMillis() + ".jpg");
            // Lets the file:// Uri reach the camera app.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)), 1);
            return;
        }
        String path = images.get(position).getPath();
        // remove returns true when the path was already picked, which deselects it; otherwise it
        // is added only below the limit, maxNum with multiSelect and 1 without. With maxNum 2 and
        // two picks, a third tap changes nothing, and in single mode the first pick must be undone
        // before another is taken.
        if (!selected.remove(path) && selected.size() < (config.multiSelect ? config.maxNum : 1)) {
            selected.add(path);
        }
        // Redraws every cell so the highlight frames match selected.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera is the only request started here; a cancelled shot leaves the picker open,
        // and a good one ignores any grid picks.
        if (resultCode == RESULT_OK) {
            finishWith(Collections.singletonList(photo.getPath()));
        }
    }

    private void finishWith(List<String> paths) {
        // Copied into an ArrayList, the type putStringArrayListExtra takes.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(paths)));
        finish();
    }
}
