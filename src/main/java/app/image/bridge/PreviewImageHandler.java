/*
 * Opens a full-screen preview of a list of image URLs sent by a web page, starting at the image
 * the page names as current. handle keeps the parameters and callback, then asks for storage
 * permission. Only when every requested permission is granted does showPreview parse the
 * parameters, start the preview activity and answer the page.
 */
package app.image.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import shop.sdk.web.core.app.util.Permissions.PermissionGroup;
import shop.sdk.web.core.app.util.Permissions.PermissionListener;
import shop.sdk.web.core.app.util.Permissions.PermissionRequest;
import shop.sdk.web.core.app.util.ToastUtils;
import shop.sdk.web.core.app.image.ImageUtils;
import shop.sdk.web.core.app.handler.BaseJsHandler;

import com.xiaoe.shop.webcore.core.bridge.CallBackFunction;
import com.xiaoe.shop.webcore.jssdk.image.preview.MoreImageShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewImageHandler extends BaseJsHandler {
    /**
     * Raw JSON from the page, kept until permission is granted and parsed only then.
     */
    private String jsonParams;
    private CallBackFunction callback;

    public PreviewImageHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "previewImage";
    }

    @SuppressLint("CheckResult")
    private void requestPermissionAndShow() {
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
                ToastUtils.show("没有权限无法预览图片呦");
            }

            @Override
            public void hasPermission(List<String> granted, boolean allGranted) {
                if (allGranted) {
                    showPreview();
                } else {
                    ToastUtils.show("获取权限成功，部分权限未正常授予");
                }
            }
        });
    }

    @Override
    public void handle(String jsonParams, CallBackFunction callback) {
        this.jsonParams = jsonParams;
        this.callback = callback;
        requestPermissionAndShow();
    }

    private void showPreview() {
        if (null == this.callback) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            JSONArray urlArray = jsonObject.getJSONArray("urls");
            List<String> images = new ArrayList<>();
            for (int i = 0; i < urlArray.length(); i++) {
                images.add(urlArray.getString(i));
            }
            String current = jsonObject.getString("current");
            // indexOf finds the first equal URL. For example, urls [a, b, c] with current b opens
            // at index 1, and a current value not in the list opens at 0.
            if (images.indexOf(current) >= 0) {
                startPreviewActivity(images, images.indexOf(current));
            } else {
                startPreviewActivity(images, 0);
            }
            // The success answer is sent as soon as the activity has been started, not when the
            // user leaves the preview.
            JSONObject jsonObjectSuccessPreview = new JSONObject();
            jsonObjectSuccessPreview.put("action", "预览图片");
            callback.onCallBack(success(jsonObjectSuccessPreview));
        } catch (JSONException je) {
            // A missing urls array or current string, or params that are not JSON, send the parse
            // message as an error, and no activity is started.
            callback.onCallBack(error(je.getMessage()));
        }
    }

    private void startPreviewActivity(List<String> imgUrls, int current) {
        // A null list is replaced by an empty one, so the images extra is still set.
        if (null == imgUrls) {
            imgUrls = new ArrayList<>(3);
        }
        Intent intent = new Intent(activity, MoreImageShowActivity.class);
        intent.putExtra("images", ImageUtils.toStringArray(imgUrls));
        intent.putExtra("current_item", current);
        intent.putExtra("onlyRead", true);
        activity.startActivity(intent);
    }
}
