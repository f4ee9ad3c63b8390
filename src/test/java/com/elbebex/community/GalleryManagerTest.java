/*
 * Drives the app's gallery bridge end to end under Robolectric. Each test loads a page from a
 * local HTTP server that serves whatever photo list and image bytes the test places in `served`.
 * The test then posts page messages through the registered listener, answers dialogs and
 * permission prompts, and waits for the status JSON the app posts back. Assertions cover
 * MediaStore inserts and writes, files and media scans on older SDKs, download manager requests,
 * the paths the server was asked for, and the static helpers `trusted`, `originOf` and
 * `validImage`.
 */
package com.elbebex.community;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewStandIns.ServiceWorkers.class, WebViewStandIns.Features.class, WebViewStandIns.Listeners.class},
        instrumentedPackages = "androidx.webkit")
public class GalleryManagerTest {
    // A 48-character list path; the messages test shows that an upper-cased copy, or one with a
    // character appended, is ignored.
    private static final String LIST = "/api/library/gallery/" + "ab".repeat(24);
    // The download path sent with type "zip"; the same path without ".zip", or LIST sent as a zip,
    // is ignored.
    private static final String ZIP = "/api/library/downloads/" + "cd".repeat(24) + ".zip";
    // Each array is 64 bytes long with only the given leading bytes set and the rest zero, so
    // `validImage` decides on the head alone.
    private static final byte[] JPEG = image(0xFF, 0xD8, 0xFF, 0xE0), PNG = image(137, 80, 78, 71, 13, 10, 26, 10);
    // Requested only when SDK_INT is set to 28; the permission tests compare the request and
    // result against this array.
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // The community server's stand-in: serves what the test puts here, records each path asked.
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    // Maps a path to a redirect target; the handler answers such a path with 302 and `Location`
    // set to origin plus the target.
    private final Map<String, String> moved = new ConcurrentHashMap<>();
    // Every request path in arrival order, written on server threads while the test thread reads
    // it.
    private final List<String> asked = new CopyOnWriteArrayList<>();
    // A request for `held` blocks on this latch for up to 20 seconds; `close` and the leave-app
    // test count it down to let the response go out.
    private final CountDownLatch release = new CountDownLatch(1);
    // Volatile because server threads write these and the test thread reads them; `cookie` holds
    // the Cookie header of the most recent request.
    private volatile String held, cookie;
    private HttpServer server;
    private String origin;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private final WebViewStandIns.Page page = new WebViewStandIns.Page();
    // One buffer per MediaStore row URI with ids 1 to 4, enough for the largest list used here,
    // which has four photos.
    private final Map<Uri, ByteArrayOutputStream> written = new ConcurrentHashMap<>();

    @Before
    public void openCommunityPage() throws Exception {
        // Port 0 lets the OS choose a free port, so `origin` can only be built after `start`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the path and cookie, optionally holds, then answers with 302 for a moved
            // path, 200 for a served one, or 404 otherwise.
            String path = exchange.getRequestURI().getPath(), to = moved.get(path);
            asked.add(path); cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (path.equals(held)) try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            if (to != null) exchange.getResponseHeaders().set("Location", origin + to);
            byte[] body = to != null ? null : served.get(path);
            // A length of -1 tells HttpServer that no body follows; this is the case for both the
            // 302 and the 404 answers.
            exchange.sendResponseHeaders(to != null ? 302 : body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = WebViewStandIns.start(); activity = controller.get();
        web = activity.getBridge().getWebView();
        // Loading this URL makes `origin` the page the app accepts messages from.
        web.loadUrl(origin + "/library");
        // Checked by the save test on the fetch and by the zip test on each download request.
        CookieManager.getInstance().setCookie(origin, "session=s1");
        for (int id = 1; id <= 4; id++) {
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            written.put(uri, new ByteArrayOutputStream());
            // Output written to these rows by the app lands in `written`, where the save test
            // reads it back by the URI of each update.
            media().registerOutputStream(uri, written.get(uri));
        }
    }

    @After
    public void close() {
        // Counting down first frees any server thread still waiting, so `stop(0)` does not hang on
        // it.
        release.countDown(); server.stop(0);
        // Restores SDK_INT after the tests that lower it to 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void saveWritesEachPhotoIntoTheAlbum() throws Exception {
        list(photo("image/jpeg", JPEG), photo("image/png", PNG));
        JSONObject done = save(2, "complete");
        assertEquals(2, done.getInt("saved")); assertEquals(2, done.getInt("total"));
        assertTrue(page.posted.get(0).contains("\"type\":\"progress\""));
        assertTrue(cookie.contains("session=s1"));
        List<ShadowContentResolver.InsertStatement> inserts = media().getInsertStatements();
        List<ShadowContentResolver.UpdateStatement> updates = media().getUpdateStatements();
        assertEquals(2, inserts.size()); assertEquals(2, updates.size());
        for (int i = 0; i < 2; i++) {
            ContentValues values = inserts.get(i).getContentValues();
            assertEquals("Pictures/Hanlanfur", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            assertEquals(1, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
            assertEquals(0, (int) updates.get(i).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
            assertArrayEquals(i == 0 ? JPEG : PNG, written.get(updates.get(i).getUri()).toByteArray());
        }
        assertEquals("image/png", inserts.get(1).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("相册保存完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aPhotoThatIsNotItsTypeFailsAndTheRunEndsPartial() throws Exception {
        list(photo("image/jpeg", JPEG), photo("image/png", JPEG), photo("image/png", PNG));
        JSONObject done = save(3, "partial");
        assertEquals(2, done.getInt("saved")); assertEquals(1, done.getInt("failed"));
        assertTrue(done.getString("message").contains("下载内容不是有效的原图"));
        assertEquals(2, media().getInsertStatements().size());
    }

    @Test
    public void threeFailuresInARowStopTheRun() throws Exception {
        list(photo("image/jpeg", JPEG).put("size", JPEG.length + 1), photo("image/jpeg", JPEG).put("url", "/other/x"),
             photo("image/jpeg", JPEG).put("id", "x"), photo("image/jpeg", JPEG));
        JSONObject done = save(4, "partial");
        assertEquals(3, done.getInt("failed")); assertEquals(0, done.getInt("saved"));
        assertTrue(done.getString("message").contains("尚有 1 张未处理"));
        // The short download had its pending entry removed; the fourth photo was never fetched.
        assertEquals(1, media().getDeletedUris().size());
        // Only the list and photo 1 were fetched; photos 2 and 3 failed without a request.
        assertEquals(2, asked.size());
    }

    @Test
    public void cancelOnTheConfirmDialogSavesNothing() throws Exception {
        list(photo("image/jpeg", JPEG), photo("image/png", PNG));
        send("save", LIST);
        dialog("保存 2 张原图？").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject done = status("cancelled");
        assertEquals(0, done.getInt("saved")); assertTrue(done.getString("message").contains("尚有 2 张未处理"));
        assertEquals(Arrays.asList(LIST), asked);
    }

    @Test
    public void cancelDuringASaveCountsWhatIsLeft() throws Exception {
        saveUntilTheSecondPhotoIsAsked();
        dialog("正在保存到手机相册").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject done = status("cancelled");
        assertEquals(1, done.getInt("saved")); assertTrue(done.getString("message").contains("尚有 2 张未处理"));
        assertEquals(3, asked.size());
    }

    @Test
    public void leavingTheAppStopsARunningSave() throws Exception {
        saveUntilTheSecondPhotoIsAsked();
        controller.pause().stop().destroy();
        release.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Hanlan-gallery-save")) thread.join(20000);
        assertEquals(3, asked.size()); assertEquals(1, media().getInsertStatements().size());
        // Stopping by leaving the app posts no "cancelled" status to the page.
        assertFalse(page.posted.toString().contains("cancelled"));
    }

    @Test
    public void zipRequestsAndZipLinksGoToTheDownloadManager() throws Exception {
        send("zip", ZIP);
        assertEquals("zip", status("zip").getString("type"));
        assertEquals("ZIP 已加入系统下载列表", ShadowToast.getTextOfLatestToast());
        shadowOf(web).getDownloadListener().onDownloadStart(origin + ZIP, "agent", "", "application/zip", 1);
        ShadowDownloadManager downloads = downloads();
        assertEquals(2, downloads.getRequestCount());
        for (long id = 0; id < 2; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            assertEquals(origin + ZIP, request.getUri().toString());
            assertTrue(request.getRequestHeaders().toString().contains("session=s1"));
            assertTrue(request.getDestination().getPath().matches(".*/Download/Hanlanfur_\\d+\\.zip"));
        }
    }

    @Test
    public void refusedStoragePermissionSavesNothing() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        list(photo("image/jpeg", JPEG));
        send("save", LIST);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(7314, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("error", status("error").getString("type"));
        assertEquals("请允许保存权限后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(asked.isEmpty());
    }

    @Test
    public void grantedStoragePermissionSavesFilesAndLaterSkipsThem() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        list(photo("image/jpeg", JPEG), photo("image/png", PNG));
        send("save", LIST);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Another request's result goes on to the bridge and starts nothing here.
        activity.onRequestPermissionsResult(code + 1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // No confirm dialog means the mismatched request code was not taken as this save's answer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        dialog("保存 2 张原图？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, status("complete").getInt("saved"));
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hanlanfur").listFiles();
        assertEquals(2, files.length);
        for (File file : files) assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // Once granted, the permission is kept and the next save asks no more.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        page.posted.clear();
        send("save", LIST);
        dialog("保存 2 张原图？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject again = status("complete");
        assertEquals(2, again.getInt("skipped")); assertEquals(0, again.getInt("saved"));
    }

    @Test
    @Config(instrumentedPackages = "com.elbebex.community") // System.currentTimeMillis() reads the paused clock
    public void aFileNameThatIsTakenFailsAndLeavesTheFileThatIsThere() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowChoreographer.setFrameDelay(Duration.ZERO); // no frame moves the clock on, so the photo takes this name
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        list(photo("image/jpeg", JPEG));
        // The same name the app builds from the paused clock, pre-filled with PNG bytes; the save
        // must report the conflict and leave those bytes unchanged.
        File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Hanlanfur/photo_" + ShadowSystem.currentTimeMillis() + ".jpg");
        assertTrue(taken.getParentFile().mkdirs()); Files.write(taken.toPath(), PNG);
        assertTrue(save(1, "partial").getString("message").endsWith("照片文件名冲突，请重试"));
        assertArrayEquals(PNG, Files.readAllBytes(taken.toPath()));
    }

    @Test
    public void trustedTakesTheSiteOverHttpsAndLocalOrPrivateHosts() {
        for (String url : new String[]{"https://community.example/a", "https://COMMUNITY.example:443", "http://localhost:8080",
                "https://127.0.0.1", "http://10.1.2.3", "http://172.16.0.1", "http://172.31.255.255", "http://192.168.1.1:3000"})
            assertTrue(url, GalleryManager.trusted(Uri.parse(url)));
        for (String url : new String[]{"http://community.example", "https://community.example:8443", "ftp://127.0.0.1",
                "https://other.example", "http://172.32.0.1", "http://172.15.0.1", "http://192.169.1.1", "http://11.0.0.1",
                "http://10.0.0.256", "http://10.0.0", "http://10.+1.0.1", "file:///sdcard/a"})
            assertFalse(url, GalleryManager.trusted(Uri.parse(url)));
    }

    @Test
    public void originOfKeepsSchemeHostAndOnlyAnOtherPort() {
        assertEquals("https://community.example", GalleryManager.originOf("HTTPS://Community.Example:443/a?b"));
        assertEquals("http://127.0.0.1", GalleryManager.originOf("http://127.0.0.1:80/x"));
        assertEquals("http://127.0.0.1:8080", GalleryManager.originOf("http://127.0.0.1:8080/x"));
        assertEquals("https://localhost:80", GalleryManager.originOf("https://localhost:80"));
        for (String text : new String[]{null, "/relative", "not a url", "mailto:a@b"})
            assertEquals("", GalleryManager.originOf(text));
    }

    @Test
    public void validImageChecksTheSignatureOfEachType() {
        assertTrue(GalleryManager.validImage(JPEG, 3, "image/jpeg"));
        assertFalse(GalleryManager.validImage(PNG, 12, "image/jpeg"));
        assertTrue(GalleryManager.validImage(PNG, 8, "image/png"));
        assertFalse(GalleryManager.validImage(PNG, 7, "image/png"));
        assertTrue(GalleryManager.validImage("GIF87a".getBytes(UTF_8), 6, "image/gif"));
        assertTrue(GalleryManager.validImage("GIF89a".getBytes(UTF_8), 6, "image/gif"));
        assertFalse(GalleryManager.validImage("GIF88a".getBytes(UTF_8), 6, "image/gif"));
        assertTrue(GalleryManager.validImage("RIFF0000WEBP".getBytes(UTF_8), 12, "image/webp"));
        assertFalse(GalleryManager.validImage("RIFF0000WAVE".getBytes(UTF_8), 12, "image/webp"));
        assertFalse(GalleryManager.validImage("RIFF0000WEBP".getBytes(UTF_8), 11, "image/webp"));
    }

    @Test
    public void messagesFromOtherFramesOriginsPagesOrPathsAreIgnored() throws Exception {
        list(photo("image/jpeg", JPEG));
        String save = "{\"type\":\"save\",\"path\":\"" + LIST + "\"}", local = "http://localhost:" + server.getAddress().getPort();
        page.send(web, save, origin + "/library", false);
        page.send(web, save, local + "/library", true);
        send("delete", LIST);
        send("save", LIST.toUpperCase());
        send("save", LIST + "0");
        send("zip", ZIP.replace(".zip", ""));
        send("zip", LIST);
        shadowOf(web).getDownloadListener().onDownloadStart(local + ZIP, "agent", "", "application/zip", 1);
        shadowOf(web).getDownloadListener().onDownloadStart(origin + LIST, "agent", "", "application/zip", 1);
        // Once the WebView shows another site, even main-frame messages and downloads stating that
        // site's URL are dropped.
        web.loadUrl("https://other.example/library");
        page.send(web, save, "https://other.example/library", true);
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example" + ZIP, "agent", "", "application/zip", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(page.posted.isEmpty()); assertTrue(asked.isEmpty());
        assertEquals(0, downloads().getRequestCount());
        web.loadUrl(origin + "/library");
        page.send(web, "{not json", origin + "/library", true);
        assertEquals("下载请求无效，请刷新页面重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondRequestWhileASaveRunsIsRefused() throws Exception {
        list(photo("image/jpeg", JPEG));
        send("save", LIST);
        AlertDialog confirm = dialog("保存 1 张原图？");
        send("save", LIST);
        assertEquals("已有保存任务，请等待完成或取消", ShadowToast.getTextOfLatestToast());
        send("zip", ZIP);
        assertEquals(0, downloads().getRequestCount());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        status("cancelled");
        send("zip", ZIP);
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void aBadPhotoListEndsInAnError() throws Exception {
        JSONArray many = new JSONArray();
        // 30001 entries (i runs from 0 to 30000), one past the largest list the app accepts.
        for (int i = 0; i <= 30000; i++) many.put(new JSONObject());
        Object[][] lists = {{new JSONObject().put("count", 3).put("items", new JSONArray().put(new JSONObject())), "照片列表无效"},
                {new JSONObject().put("count", 0).put("items", new JSONArray()), "照片列表无效"},
                {new JSONObject().put("count", 30001).put("items", many), "照片列表无效"},
                {" ".repeat(24 * 1024 * 1024 + 1), "照片列表过大，请分批选择"},
                {null, "服务器返回 404"}};
        for (Object[] bad : lists) {
            // A null entry removes the list, so the server answers 404.
            if (bad[0] == null) served.remove(LIST); else served.put(LIST, bad[0].toString().getBytes(UTF_8));
            page.posted.clear();
            send("save", LIST);
            assertTrue(status("error").getString("message").endsWith((String) bad[1]));
        }
        // Redirects are not followed, even to a good list on the same origin.
        list(photo("image/jpeg", JPEG));
        // The list path answers 302 to a copy of the good list; the error names 302, showing the
        // copy was never fetched.
        moved.put(LIST, LIST + "/moved");
        served.put(LIST + "/moved", served.get(LIST));
        page.posted.clear();
        send("save", LIST);
        assertTrue(status("error").getString("message").endsWith("服务器返回 302"));
    }

    // Copies `head` into a 64-byte zero array, casting each int so values above 127 such as 0xFF
    // keep their low byte.
    private static byte[] image(int... head) {
        byte[] bytes = new byte[64];
        for (int i = 0; i < head.length; i++) bytes[i] = (byte) head[i];
        return bytes;
    }

    // Serves `body` under a fresh UUID path and returns a list item whose size matches it; tests
    // alter size, url or id afterwards to make an item fail.
    private JSONObject photo(String mime, byte[] body) throws Exception {
        String id = UUID.randomUUID().toString();
        served.put("/api/files/" + id, body);
        return new JSONObject().put("id", id).put("name", "photo.jpg").put("url", "/api/files/" + id)
                .put("mime", mime).put("size", body.length);
    }

    private void list(JSONObject... items) throws Exception {
        // `count` always equals the number of items here; the bad-list test breaks that on
        // purpose.
        JSONObject list = new JSONObject().put("count", items.length).put("items", new JSONArray(Arrays.asList(items)));
        served.put(LIST, list.toString().getBytes(UTF_8));
    }

    private void send(String type, String path) {
        // Always from the loaded origin and the main frame, the only combination the app acts on.
        page.send(web, "{\"type\":\"" + type + "\",\"path\":\"" + path + "\"}", origin + "/library", true);
    }

    // Sends a save, accepts the confirm dialog whose title names `total`, and returns the first
    // posted status of type `end`.
    private JSONObject save(int total, String end) throws Exception {
        send("save", LIST);
        dialog("保存 " + total + " 张原图？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return status(end);
    }

    /** Starts saving three photos; the server holds back the second until the test ends. */
    private void saveUntilTheSecondPhotoIsAsked() throws Exception {
        JSONObject second = photo("image/png", PNG);
        list(photo("image/jpeg", JPEG), second, photo("image/jpeg", JPEG));
        // The handler blocks on `release` when this URL is requested.
        held = second.getString("url");
        save(3, "progress");
        // Returns once the server thread has logged the held request and is waiting on the latch.
        await(() -> asked.contains(held));
    }

    // Polls up to 2000 times, 10 ms apart (about 20 seconds), idling the main looper each round so
    // dialogs and posts queued by the worker run.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }


    private AlertDialog dialog(String title) throws InterruptedException {
        // Waits for a showing dialog with exactly this title, so a dialog left from an earlier
        // step does not match.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private JSONObject status(String type) throws Exception {
        // Matches on the text prefix, so it relies on "type" being the first key of each posted
        // JSON; it returns the earliest matching message.
        await(() -> page.posted.stream().anyMatch(posted -> posted.startsWith("{\"type\":\"" + type + "\"")));
        for (String posted : page.posted) if (posted.startsWith("{\"type\":\"" + type + "\"")) return new JSONObject(posted);
        throw new AssertionError(type);
    }

    private ShadowContentResolver media() {
        return shadowOf(activity.getContentResolver());
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
