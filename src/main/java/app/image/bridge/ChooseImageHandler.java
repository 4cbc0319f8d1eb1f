/*
 * Lets a web page pick several images from the device, then compresses each one and uploads it,
 * answering the page once with the list of uploaded URLs. handle stores the page's callback and a
 * maximum count, asks for storage permission and opens the image selector. The selector's result
 * comes back through handleResult, which refills selectedPaths and starts one compression per
 * path. Each compressed file goes to uploadImage, and each successful upload appends to
 * uploadedUrls until its size matches selectedPaths. Both lists and the stored callback are shared
 * by these asynchronous steps, and the error paths answer through the callback that handle stored.
 */
package app.image.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import shop.sdk.web.core.R;
import shop.sdk.web.core.app.util.Permissions.PermissionGroup;
import shop.sdk.web.core.app.util.Permissions.PermissionListener;
import shop.sdk.web.core.app.util.Permissions.PermissionRequest;
import shop.sdk.web.core.app.util.ToastUtils;
import shop.sdk.web.core.app.image.Compression.ImageCompressor;
import shop.sdk.web.core.app.image.Compression.ImageCompressor.ImageCompressorBuilder;
import shop.sdk.web.core.app.image.Compression.ImageCompressListener;
import shop.sdk.web.core.app.image.Compression.ImageFilter;
import shop.sdk.web.core.app.image.ImageUtils;
import shop.sdk.web.core.app.http.HttpClient;
import shop.sdk.web.core.app.http.UploadCallback;
import shop.sdk.web.core.app.config.ServerConfig;
import shop.sdk.web.core.app.handler.BaseJsHandler;

import com.xiaoe.shop.webcore.core.bridge.CallBackFunction;
import com.xiaoe.shop.webcore.core.cookie.CookieProvider;
import com.xiaoe.shop.webcore.core.storage.PreferenceUtils;
import com.xiaoe.shop.webcore.jssdk.image.imageselector.DefaultImageLoader;
import com.xiaoe.shop.webcore.jssdk.image.imageselector.ImageSelector;
import com.xiaoe.shop.webcore.jssdk.image.imageselector.ImageSelectorConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseImageHandler extends BaseJsHandler {
    private Context context;
    /**
     * Static, so every instance of this handler shares one list of chosen local paths; it is also
     * handed to the selector as its path list and gives the number of uploads to wait for.
     */
    public static List<String> selectedPaths = new ArrayList<>();
    /**
     * Server URLs from uploads that have succeeded so far in the current batch, kept in the order
     * their success callbacks fired rather than in selection order.
     */
    public List<String> uploadedUrls = new ArrayList<>();
    /**
     * Set by handle and read by every later asynchronous answer, so a new handle call also
     * redirects the answers of any batch still in progress.
     */
    private CallBackFunction callback;

    public ChooseImageHandler(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "chooseImage";
    }

    private void uploadImage(String imagePath) {
        // An empty path is skipped without sending anything to the page.
        if(imagePath.isEmpty()){
            return;
        }
        HashMap<String, Object> requestParam = new HashMap<>(3);
        requestParam.put("upload_file", new File(imagePath));
        HashMap<String, String> headParam = new HashMap<>(2);
        // The upload carries the current cookie string as a Cookie header, with the file under the
        // form key upload_file.
        headParam.put("Cookie", CookieProvider.getInstance().getCookie());
        PreferenceUtils.init(context.getApplicationContext(), "XIAO_E_SDK");
        HttpClient.getInstance().upload(true, ServerConfig.getInstance().getBaseUrl() + "/common_h5/upload_file", requestParam, headParam, new UploadCallback() {
            @Override
            public void onProgress(long progress, long total, String message) {

            }

            @Override
            public void onSuccess(File file, String successStr) {

                try {
                    if (null == callback) {
                        return;
                    }
                    if (new JSONObject(successStr).getInt("code") == 0) {//上传 服务端，返回了success 0，
                        // The reply is parsed a second time here, and its data field holds the URL
                        // string of the uploaded file.
                        String url_success = new JSONObject(successStr).getString("data");
                        uploadedUrls.add(url_success);
                        if (uploadedUrls.size() == selectedPaths.size()) {//最后一张上传成功了，才执行成功的回调
                            // Example: with three selected paths, the first two successes only
                            // append, and the third makes both sizes 3 and builds a reply such as
                            // {"code":0,"imgUrl":[url1,url2,url3]}.
                            JSONObject object = new JSONObject();
                            JSONArray imgUrls = new JSONArray();
                            for (int i = 0; i < uploadedUrls.size(); i++) {
                                imgUrls.put(uploadedUrls.get(i));
                            }
                            object.put("code", 0);
                            object.put("imgUrl", imgUrls);
                            callback.onCallBack(object.toString());
                            // Clearing both lists ends the batch, so a later selection starts
                            // counting from zero.
                            uploadedUrls.clear();
                            selectedPaths.clear();
                            return;
                        }
                        return;
                    }
                    // A reply whose code is not 0 sends the whole reply text to the page as an
                    // error, and that image is not added to uploadedUrls.
                    callback.onCallBack(error(successStr));
                } catch (JSONException e) {
                    callback.onCallBack(error(e.getMessage()));//json转换异常
                }
            }

            @Override
            public void onFailure(String s) {

                callback.onCallBack(error(s));
            }
        });
    }

    private void openImageSelector(int maxCount) {
        // Clears earlier choices before the list is handed to the selector below as its path list.
        if (selectedPaths.size() > 0) {
            selectedPaths.clear();
        }
        ImageSelectorConfig.Builder configBuilder = new ImageSelectorConfig.Builder(new DefaultImageLoader());
        configBuilder.statusBarColor(activity.getResources().getColor(R.color.transparent));
        configBuilder.titleBgColor(activity.getResources().getColor(R.color.white));
        configBuilder.titleTextColor(activity.getResources().getColor(R.color.title_color));
        configBuilder.buttonTextColor(activity.getResources().getColor(R.color.title_color));
        configBuilder.maxNum(maxCount);
        configBuilder.pathList(selectedPaths);
        configBuilder.filePath("/shopSdk/camera");
        configBuilder.multiSelect();
        // The selector's result arrives under request code 1003, and handleResult reads its
        // select_result extra.
        configBuilder.requestCode(1003);
        ImageSelectorConfig config = configBuilder.build();
        ImageSelector.open((Activity) activity, config);
    }

    @Override
    public void handle(String jsonParams, CallBackFunction callback) {
        this.callback = callback;
        int imgCount;
        try {
            JSONObject jsonObj = new JSONObject(jsonParams);
            imgCount = jsonObj.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
            // A count that is missing or cannot be read as a number, or params that are not JSON,
            // fall back to a limit of 9, and the permission request still goes ahead.
            imgCount = 9;
        }
        requestPermissionAndPick(imgCount);
    }

    @SuppressLint("CheckResult")
    private void requestPermissionAndPick(int imgCount) {
        // Storage permission must be fully granted before the selector opens. A denial only shows
        // a toast, and a permanent denial also opens the app's permission settings; the page gets
        // no answer in any of these cases.
        PermissionRequest request = PermissionRequest.with((Activity) activity);
        request.permission(PermissionGroup.STORAGE);
        request.request(new PermissionListener() {
            @Override
            public void noPermission(List<String> denied, boolean forever) {
                if (forever) {
                    ToastUtils.show("被永久拒绝授权，请手动授予权限");
                    PermissionRequest.gotoPermissionSettings(activity);/*跳转到应用权限的设置页面*/

                    return;
                }
                ToastUtils.show("没有权限无法选择图片呦");
            }

            @Override
            public void hasPermission(List<String> granted, boolean allGranted) {
                if (allGranted) {
                    openImageSelector(imgCount);
                } else {
                    ToastUtils.show("获取权限成功，部分权限未正常授予");
                }
            }
        });
    }

    /**
     * Takes the selector's result Intent. A null Intent or an empty select_result list leaves both
     * lists untouched.
     */
    public void handleResult(Intent data) {
        if (data == null) {
            return;
        }

        ArrayList<String> paths = data.getStringArrayListExtra("select_result");
        if (ImageUtils.isEmpty(paths)) {//null 或者 size为0
            return;
        }
        // Both lists are reset before the new paths are added, so uploadedUrls counts only this
        // batch and selectedPaths.size() becomes the number of uploads to wait for.
        selectedPaths.clear();
        uploadedUrls.clear();
        selectedPaths.addAll(paths);
        ToastUtils.show("已选择的图片路径：\n" + selectedPaths.toString());
        //压缩图片
        for (String path : selectedPaths) {
            // Starts one compression per path; each one reports back asynchronously through the
            // listener set in compressImage.
            compressImage(path);
        }
    }

    private void compressImage(String imagePath) {
        ImageCompressorBuilder builder = ImageCompressor.with(context);
        builder.load(new File(imagePath));
        builder.ignoreBy(100);
        builder.filter(new ImageFilter() {
            @Override
            public boolean apply(String path) {
                // Paths that are empty or end in .gif, checked without regard to case, are
                // rejected by this filter. For example, photo.GIF fails and photo.jpg passes.
                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
            }
        });
        builder.setCompressListener(new ImageCompressListener() {

            @Override
            public void onSuccess(File result) {
                // Only a non-null compressed file is uploaded, and the path of the compressed
                // file, not the original one, is what gets sent.
                if (result != null) {
                    uploadImage(result.getPath());
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(Throwable error) {
                // A compression failure answers the page with an error right away, using the
                // exception's message.
                callback.onCallBack(error(error.getMessage()));
            }
        });
        builder.launch();
    }
}
