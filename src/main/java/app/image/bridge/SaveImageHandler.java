/*
 * Saves an image requested by a web page into a shopSdk/image folder on external storage, either
 * by decoding an inline base64 PNG or by downloading a URL in the background. handle stores the
 * parameters and callback and asks for storage permission, and saveImageData then reads imagePath
 * and picks one of the two ways. Each way shows where the file went, asks the media scanner to
 * index it and answers the page with a success or an error. The download way answers later, from
 * its background task.
 */
package app.image.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import shop.sdk.web.core.R;
import shop.sdk.web.core.app.util.Permissions.PermissionGroup;
import shop.sdk.web.core.app.util.Permissions.PermissionListener;
import shop.sdk.web.core.app.util.Permissions.PermissionRequest;
import shop.sdk.web.core.app.util.ToastUtils;
import shop.sdk.web.core.app.image.ImageUtils;
import shop.sdk.web.core.app.handler.BaseJsHandler;

import com.xiaoe.shop.webcore.core.bridge.CallBackFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveImageHandler extends BaseJsHandler {
    /**
     * Built once from the constructor's context and reused to show progress for every download.
     */
    private ProgressDialog progressDialog;
    private String jsonParams;
    private CallBackFunction callback;

    public SaveImageHandler(Context context) {
        super(context);
        progressDialog = new ProgressDialog(context);
    }

    @Override
    public String getName() {
        return "saveImage";
    }

    @SuppressLint("CheckResult")
    private void requestPermissionAndSave() {
        PermissionRequest request = PermissionRequest.with((Activity) activity);
        request.permission(PermissionGroup.STORAGE);
        request.request(new PermissionListener() {
            @Override
            public void noPermission(List<String> denied, boolean forever) {
                // A denial only shows a toast and sends no answer to the page; a permanent one
                // also opens the app's permission settings.
                if (forever) {
                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                    PermissionRequest.gotoPermissionSettings(activity);/*跳转到应用权限的设置页面*/

                    return;
                }
                ToastUtils.show("没有权限无法保存图片呦");
            }

            @Override
            public void hasPermission(List<String> granted, boolean allGranted) {
                if (allGranted) {
                    saveImageData();
                } else {
                    ToastUtils.show(activity.getString(R.string.part_permission_tip));
                }
            }
        });
    }

    /**
     * base64 保存
     */
    private void saveImageData() {
        // Without a stored callback nothing is saved at all.
        if (null == this.callback) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            String imagePath = jsonObject.getString("imagePath");
            // The prefix may appear anywhere in imagePath, not only at its start; any other value
            // is treated as an image URL.
            if (imagePath.contains("data:image/png;base64,")) {
                // Decodes only the text between the first and second comma. For example,
                // data:image/png;base64,AAAA yields AAAA.
                byte[] data = Base64.decode(imagePath.split(",")[1], Base64.DEFAULT);//解码base64串
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // Files are named by a timestamp down to milliseconds, with a .png extension.
                String savePath = Environment.getExternalStorageDirectory() + "/shopSdk/image/" + sdf.format(new Date()) + ".png";
                File saveFile = new File(savePath);
                // Missing folders are created first, because FileOutputStream does not create
                // parent directories.
                if (!saveFile.getParentFile().exists()) {
                    saveFile.getParentFile().mkdirs();
                }
                // Try-with-resources closes the stream even when the write fails; an IOException
                // then reaches the catch below, and the page gets an error.
                try (FileOutputStream fos = new FileOutputStream(savePath)) {
                    fos.write(data);
                    fos.flush();
                }
                ToastUtils.show("已保存到：" + savePath);
                ImageUtils.notifyMediaScanner(activity, savePath);
            } else {
                // Returns at once because the download task sends its own answer when it finishes.
                downloadImage(imagePath);
                return;
            }
            JSONObject jsonObjectSuccessSave = new JSONObject();
            jsonObjectSuccessSave.put("action", "保存图片");
            callback.onCallBack(success(jsonObjectSuccessSave));
        } catch (JSONException | IOException je) {
            callback.onCallBack(error(je.getMessage()));
        }
    }

    @Override
    public void handle(String jsonParams, CallBackFunction callback) {
        this.jsonParams = jsonParams;
        this.callback = callback;
        requestPermissionAndSave();
    }

    /**
     * 网络图片 保存
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadImage(String imgUrl) {
        if (TextUtils.isEmpty(imgUrl)) {
            ToastUtils.show("无效的图片资源");
            callback.onCallBack(error("无效的图片资源"));
            return;
        }
        // Captures the callback at launch, so this download answers the caller that started it
        // even if handle later stores a new callback.
        CallBackFunction answer = callback;
        class ImageDataSaveTask extends AsyncTask<Void, Integer, String> {
            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("正在保存...");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread and builds the same kind of timestamped path as the
                // base64 branch.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String savePath = Environment.getExternalStorageDirectory() + "/shopSdk/image/" + sdf.format(new Date()) + ".png";
                Bitmap saveBitmap = ImageUtils.loadBitmap(activity, imgUrl);
                if (ImageUtils.saveBitmap(saveBitmap, savePath)) {
                    return savePath;
                }
                // A null result means loading or saving failed: no toast, and an error answer.
                return null;
            }

            @Override
            protected void onPostExecute(String savePath) {
                // Runs on the main thread after the background step, so the dialog is closed
                // before either outcome is reported.
                progressDialog.dismiss();
                if (savePath != null) {
                    ToastUtils.show("已保存到：" + savePath);
                    ImageUtils.notifyMediaScanner(activity, savePath);
                    answer.onCallBack(success(new JSONObject(Collections.singletonMap("action", "保存图片"))));
                } else {
                    answer.onCallBack(error("保存失败"));
                }
            }
        }
        new ImageDataSaveTask().execute();
    }
}
