/*
 * Drives WebActivity through callHandler as page script would, against a local HTTP server serving
 * a temp folder, and reads each answer back from the last JavaScript the WebView evaluated. The
 * tests cover routing by name, saving a data URL and a downloaded image, a refused permission, the
 * preview viewer, and choosing, compressing and uploading images. Picker and viewer activities are
 * built from the intents the host started, and their results are fed back to the host.
 */
package shop.sdk.web.core.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.xiaoe.shop.webcore.jssdk.image.imageselector.ImageSelectorActivity;
import com.xiaoe.shop.webcore.jssdk.image.preview.MoreImageShowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shop.sdk.web.core.app.util.Permissions.PermissionGroup;
import stubs.ShopServer;

/** Plays the script of a page from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The external storage root where pictures are written and where the picker and saveImage
     * look.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private File served;
    private String base;
    private WebActivity host;
    private HttpServer server;

    @Before
    public void openPage() throws Exception {
        // Files placed here are served, and uploads land here, which uploaded reads back.
        served = Files.createTempDirectory(new File("target").toPath(), "shop").toFile();
        // Port 0 takes any free port; base is built from the one actually bound.
        server = ShopServer.start(0, served);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The page URI as intent data makes the host load it and set its base URL to base.
        host = Robolectric.buildActivity(WebActivity.class, new Intent(null, Uri.parse(base + "/index.html"))).setup().get();
        // With storage granted, saveImage and chooseImage go ahead without a dialog.
        shadowOf(host.getApplication()).grantPermissions(PermissionGroup.STORAGE);
        // The session cookie the server expects; removing it later produces the login failure.
        CookieManager.getInstance().setCookie(base, "sid=1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void opensThePageAndRoutesItsCallsByName() throws Exception {
        assertEquals(base + "/index.html", shadowOf((WebView) content(host)).getLastLoadedUrl());
        // A missing key's JSON message is passed through as the error text.
        assertEquals("{\"code\":-1,\"msg\":\"No value for urls\"}", call("previewImage", "{\"current\":\"a\"}").toString());
        assertEquals("no handler named shareImage", call("shareImage", "{}").getString("msg"));
    }

    @Test
    public void saveImageSavesADataUrlAndADownloadedImage() throws Exception {
        // A 4×4 solid red PNG.
        byte[] red = png(4, () -> 0xFF0000);
        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(red);
        assertEquals("保存图片", call("saveImage", "{\"imagePath\":\"" + dataUrl + "\"}").getJSONObject("data").getString("action"));
        File folder = new File(storage, "shopSdk/image");
        File saved = folder.listFiles()[0];
        // The data URL's bytes are saved unchanged in shopSdk/image, and the toast shows the saved
        // path.
        assertArrayEquals(red, Files.readAllBytes(saved.toPath()));
        assertEquals("已保存到：" + saved, ShadowToast.getTextOfLatestToast());
        // Deleting it makes listFiles()[0] below the downloaded file.
        saved.delete();

        Files.write(new File(served, "blue.png").toPath(), png(4, () -> 0x0000FF));
        assertEquals(0, call("saveImage", "{\"imagePath\":\"" + base + "/blue.png\"}").getInt("code"));
        // The answer comes first and the second toast later, so the download is saved after
        // answering.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
        saved = folder.listFiles()[0];
        // Bytes 1 to 3 of a PNG spell PNG; the corner pixel confirms the blue content.
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3));
        assertEquals(0x0000FF, ImageIO.read(saved).getRGB(3, 3) & 0xFFFFFF);
        assertEquals(-1, call("saveImage", "{\"imagePath\":\"" + base + "/none.png\"}").getInt("code"));
        assertEquals("No value for imagePath", call("saveImage", "{}").getString("msg"));
    }

    @Test
    public void aDeniedPermissionShowsItsToastAndSendsNoAnswer() {
        shadowOf(host.getApplication()).denyPermissions(PermissionGroup.STORAGE);
        host.callHandler("saveImage", "{\"imagePath\":\"" + base + "/blue.png\"}", "save");
        var request = shadowOf(host).getLastRequestedPermission();
        // Both storage permissions come back denied.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
        // The page gets the denial toast but no answer script at all.
        assertNull(shadowOf((WebView) content(host)).getLastEvaluatedJavascript());
    }

    @Test
    public void previewImageOpensTheViewerOnTheCurrentImageOrTheFirst() throws Exception {
        assertEquals("预览图片", preview(1).getJSONObject("data").getString("action"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(MoreImageShowActivity.class, intent).setup().get();
        ImageView image = (ImageView) content(viewer);
        // Each served image's pixels equal its index, so colour 1 means image 1 is shown.
        assertTrue(waitFor(() -> shownColour(image) == 1));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP near the right edge steps to the next image.
            viewer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, image.getWidth() - 9, 99, 0));
        }
        assertTrue(waitFor(() -> shownColour(image) == 2));

        preview(3);
        // A current URL not in the list opens the viewer at 0.
        assertEquals(0, shadowOf(host).getNextStartedActivity().getIntExtra("current_item", -1));
    }

    @Test
    public void chooseImageUploadsTheCompressedPicksAndAnswersTheirUrls() throws Exception {
        // Seeded noise keeps this 300×300 PNG large and the same on every run.
        byte[] photo = png(300, new Random(7)::nextInt);
        picture("a.png", photo);
        picture("b.png", photo);
        host.callHandler("chooseImage", "{\"count\":2}", "picked");
        var request = shadowOf(host).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImageSelectorActivity.class, request.intent).setup().get();
        ViewGroup screen = (ViewGroup) content(picker);
        GridView grid = (GridView) screen.getChildAt(1);
        // Positions 1 and 2 are the two images, since 0 is the camera cell.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        ((ViewGroup) screen.getChildAt(0)).getChildAt(1).performClick();
        // Hands the picker's result to the host under the request it started.
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONArray urls = answer("picked").getJSONArray("imgUrl");
        assertEquals(2, urls.length());
        for (int i = 0; i < 2; i++) {
            byte[] uploaded = uploaded(urls.getString(i));
            // Byte 1 of a JPEG is 0xD8 from its FF D8 start marker, so each upload was re-encoded;
            // the smaller size confirms compression.
            assertEquals((byte) 0xD8, uploaded[1]);
            assertTrue(uploaded.length < photo.length);
        }
    }

    @Test
    public void chooseImageUploadsAGifAsItIsAndAnswersALoginFailureAsTheError() throws Exception {
        // 200 KB of zero bytes with an upper-case GIF extension, which comes back from the server
        // byte for byte.
        byte[] gif = new byte[200 * 1024];
        File file = picture("c.GIF", gif);
        assertArrayEquals(gif, uploaded(pick("first", file).getJSONArray("imgUrl").getString(0)));
        CookieManager.getInstance().removeAllCookies(null);
        // Without the cookie, the answer's msg is itself JSON whose code is 401.
        assertEquals(401, new JSONObject(pick("second", file).getString("msg")).getInt("code"));
        CookieManager.getInstance().setCookie(base, "sid=1");
        // A path to a file that does not exist makes the whole answer an error.
        assertEquals(-1, pick("third", file, new File(storage, "d.png")).getInt("code"));
        // Waits until the handler's uploadedUrls holds one entry before the next pick.
        assertTrue(waitFor(() -> host.chooseImageHandler.uploadedUrls.size() == 1));
        assertEquals(1, pick("fourth", file).getJSONArray("imgUrl").length());
    }

    private JSONObject call(String name, String params) throws Exception {
        // The parameters double as the callback id, so answer can find the reply.
        host.callHandler(name, params, params);
        return answer(params);
    }

    private JSONObject answer(String id) throws Exception {
        String[] script = new String[1];
        assertTrue(waitFor(() -> (script[0] = shadowOf((WebView) content(host)).getLastEvaluatedJavascript()) != null && script[0].contains(JSONObject.quote(id))));
        // The script looks like window.onShopBridgeAnswer("id","data"); the text between the first
        // ( and the final ) becomes a two-item JSON array, and item 1 is parsed as the answer.
        // Only the last evaluated script is seen, so each answer must be read before the next
        // call.
        return new JSONObject(new JSONArray("[" + script[0].substring(script[0].indexOf('(') + 1, script[0].length() - 1) + "]").getString(1));
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the view given to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 9 seconds, idling the main looper every 10 ms so posted UI work runs.
        for (long end = System.currentTimeMillis() + 9000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static byte[] png(int size, IntSupplier rgb) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < size * size; i++) {
            // Fills row by row: with size 4, i = 5 sets pixel (1, 1).
            image.setRGB(i % size, i / size, rgb.getAsInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject preview(int current) throws Exception {
        JSONArray urls = new JSONArray();
        for (int colour = 0; colour < 3; colour++) {
            int rgb = colour;
            // Images 0.png to 2.png are filled with the value of their own index, so shownColour
            // returns the index.
            Files.write(new File(served, colour + ".png").toPath(), png(4, () -> rgb));
            urls.put(base + "/" + colour + ".png");
        }
        // optString gives other for an index past the list, e.g. 3.
        return call("previewImage", new JSONObject().put("urls", urls).put("current", urls.optString(current, "other")).toString());
    }

    private static int shownColour(ImageView image) {
        // -1 until a drawable is set; the mask drops alpha from the top-left pixel.
        return image.getDrawable() == null ? -1 : ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
    }

    /**
     * Skips the picker UI and answers the host's started request directly with the given paths.
     */
    private JSONObject pick(String id, File... files) throws Exception {
        host.callHandler("chooseImage", "{}", id);
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        Intent picked = new Intent().putStringArrayListExtra("select_result", paths);
        // Uses the intent of the request the host just started, so the result reaches the
        // chooser's request code.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        return answer(id);
    }

    private File picture(String name, byte[] bytes) throws Exception {
        // Written to the storage root, where the picker's scan finds it.
        return Files.write(new File(storage, name).toPath(), bytes).toFile();
    }

    private byte[] uploaded(String url) throws Exception {
        // The URL path after base and / names a file in the served folder, so base + "/x.jpg"
        // reads served/x.jpg.
        return Files.readAllBytes(new File(served, url.substring(base.length() + 1)).toPath());
    }
}
