/*
 * Drives the media bridge module from a loaded page under Robolectric. A call either answers at
 * once, or returns a request id whose result is later dispatched to the page. The tests play the
 * system picker or camera by answering the activity the app started for a result. One test follows
 * a picked image through compression and a single-use upload slot on the local storage server.
 * Another feeds two images back as ClipData, and the third writes a JPEG where the camera's output
 * Uri points.
 */
package jobs.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import server.LocalServer;

/** An image picked through the system picker comes back compressed, and is uploaded to a pre-signed URL. */
public class MediaTest extends PageTestBase {
    @Test
    public void pickedImageIsCompressedAndUploaded() throws Exception {
        page("https://webapp.example/app/chats/s1");
        // pickImage answers with a request id only; its result comes once the picker returns, so
        // the activity result must be delivered before awaiting it.
        String requestId = requestId(call("media", "pickImage", new JSONObject()));

        // The user picks an image in the picker the app started.
        ShadowActivity.IntentForResult picker = startedForResult("the picker");
        // While the picker is open, another media request is refused.
        assertEquals("BUSY", awaitDispatch(requestId(call("media", "takePhoto", new JSONObject())), 5000)
                .getJSONObject("error").getString("code"));
        // The picked file is a 640×480 solid red PNG in the cache directory, large enough that the
        // later compressImage call with maxSize 320 has to shrink it.
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering RESULT_OK with the file Uri as the intent's data completes the pending
        // pickImage; the result names a JPEG file even though a PNG was picked.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject result = awaitDispatch(requestId, 10000);
        assertTrue(result.toString(), result.getBoolean("ok"));
        JSONObject image = result.getJSONObject("data");
        File file = new File(image.getString("filePath"));
        assertTrue(file.exists());
        assertEquals("image/jpeg", image.getString("mime"));

        // The expected 320×240 is 640×480 scaled by 320/640 = 0.5, with the aspect ratio kept.
        JSONObject compressed = call("media", "compressImage", new JSONObject().put("uri", Uri.fromFile(picked).toString()).put("maxSize", 320));
        assertTrue(compressed.toString(), compressed.getBoolean("ok"));
        assertEquals(320, compressed.getJSONObject("data").getInt("width"));
        assertEquals(240, compressed.getJSONObject("data").getInt("height"));
        // Both a plain-http URL and an https URL on another host are refused as INVALID_PARAMS
        // straight from call, with no request id to await.
        assertEquals("INVALID_PARAMS", call("media", "saveRemoteImage", new JSONObject().put("url", "http://app.example/a.png"))
                .getJSONObject("error").getString("code"));
        assertEquals("INVALID_PARAMS", call("media", "saveRemoteImage", new JSONObject().put("url", "https://evil.example/a.png"))
                .getJSONObject("error").getString("code"));

        // The page gets an upload slot from the storage service and has the app upload the file to it.
        JSONObject slot = preSign(file.length());
        // The upload takes the slot's upload_url and the picked file; the bytes the backend stored
        // under object_key must equal the file byte for byte.
        JSONObject uploaded = awaitDispatch(requestId(call("media", "uploadToPresign", new JSONObject()
                .put("uploadUrl", slot.getString("upload_url")).put("filePath", file.getPath()).put("mime", "image/jpeg"))), 10000);
        assertTrue(uploaded.toString(), uploaded.getBoolean("ok"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), backend.uploaded(slot.getString("object_key")));
        // The slot is used up: a second upload to it is refused.
        JSONObject again = awaitDispatch(requestId(call("media", "uploadToPresign", new JSONObject()
                .put("uploadUrl", slot.getString("upload_url")).put("filePath", file.getPath()).put("mime", "image/jpeg"))), 10000);
        // Only ok is checked here, so any error counts as long as the second upload is not
        // reported as done.
        assertEquals(again.toString(), false, again.getBoolean("ok"));
    }

    @Test
    public void pickImagesReturnsEachCompressed() throws Exception {
        page("https://webapp.example/app/me");
        // maxCount 6 is refused up front while 2 is accepted below, so the module's limit lies
        // between those values.
        assertEquals("INVALID_PARAMS", call("media", "pickImages", new JSONObject().put("maxCount", 6))
                .getJSONObject("error").getString("code"));
        String requestId = requestId(call("media", "pickImages", new JSONObject().put("maxCount", 2)));
        ShadowActivity.IntentForResult picker = startedForResult("the picker");
        Uri first = Uri.fromFile(image("a.png", 100, 50));
        Uri second = Uri.fromFile(image("b.png", 60, 80));
        // Several picks come back as ClipData, one item per Uri, rather than as the intent's data
        // Uri used for a single pick.
        android.content.ClipData clip = android.content.ClipData.newRawUri(null, first);
        clip.addItem(new android.content.ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        JSONObject result = awaitDispatch(requestId, 10000);
        assertTrue(result.toString(), result.getBoolean("ok"));
        org.json.JSONArray files = result.getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        // Both sizes come back unchanged (100×50 keeps width 100, 60×80 keeps height 80), and
        // files keep the order of the clip items.
        assertEquals(100, files.getJSONObject(0).getInt("width"));
        assertEquals(80, files.getJSONObject(1).getInt("height"));
        assertTrue(new File(files.getJSONObject(1).getString("filePath")).exists());
    }

    @Test
    public void takePhotoCapturesIntoTheCameraFile() throws Exception {
        // FileProvider caches its roots statically: drop those of an earlier test's files directory.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so setAccessible is needed; the map is cleared before page() so the
        // first Uri built in this test already uses fresh roots.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // CAMERA is granted before the call, so the capture intent is the next activity the test
        // expects to find started for a result.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        page("https://webapp.example/app/chats/s1");
        String requestId = requestId(call("media", "takePhoto", new JSONObject()));
        ShadowActivity.IntentForResult camera = startedForResult("the camera");
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app writes the photo into the file behind the output Uri.
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output Uri's last segment is the file's name; the JPEG is written under that name in
        // the cache directory, where the provider's Uri is expected to resolve.
        assertTrue(output.getLastPathSegment().startsWith("camera_"));
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(activity.getCacheDir(), output.getLastPathSegment()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with no data intent, so the result comes only from the file the
        // output Uri named: 200×100, hence width 200.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject result = awaitDispatch(requestId, 10000);
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(200, result.getJSONObject("data").getInt("width"));
    }

    /**
     * Writes a width×height solid blue PNG into the cache directory under name and returns it, for
     * use as a picked image.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Signs in as u-media and posts a pre-sign request for a JPEG of size bytes to the storage
     * host with the bearer token. It expects HTTP 200 and returns the parsed JSON, which carries
     * upload_url and object_key.
     */
    private JSONObject preSign(long size) throws Exception {
        String token = backend.login("u-media").getString("access_token");
        HttpURLConnection connection = (HttpURLConnection) new URL(LocalServer.get().origin("uploads.example")
                + "/storage/pre-sign").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(new JSONObject().put("purpose", "realtime_evidence").put("filename", "picked.jpg")
                .put("mime", "image/jpeg").put("size", size).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The next activity the app started for a result, once it has (up to 5 s). */
    private ShadowActivity.IntentForResult startedForResult(String what) throws Exception {
        // Peeks first so nothing is consumed while polling, then takes the queued intent; on
        // timeout the failure names what.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000, what);
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
