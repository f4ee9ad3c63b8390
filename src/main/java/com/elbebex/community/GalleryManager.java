/*
 * Lets pages shown in the WebView ask the app to save a set of original images into the device
 * photo library, or to pass a zip archive to the system download manager. Requests arrive as web
 * messages or as WebView downloads. Both are checked against the page's current origin and a fixed
 * path pattern, then go through request, which may wait for a storage permission before proceed
 * runs. For a save, one worker thread loads a JSON manifest and the user confirms; a second worker
 * streams each image with the page's cookies, checks its header bytes and length, and records its
 * gallery URI in preferences so later runs skip it. Progress and results go back to the page
 * through the last reply proxy, while busy, cancelled, destroyed and connection coordinate the UI
 * thread with the workers.
 */
package com.elbebex.community;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class GalleryManager {
    /**
     * Request code passed to requestPermissions; permissionResult handles only callbacks that
     * carry it.
     */
    private static final int PERMISSION = 7314;
    private final Activity activity;
    private final WebView web;
    private final SharedPreferences saved;
    /**
     * Set by compareAndSet in proceed and cleared only in finish, so a second request is refused
     * while a save is running or awaiting confirmation.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Reset at the start of each save; the worker loops poll it between reads and between items.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private volatile boolean destroyed = false;
    /**
     * Connection currently open on a worker thread; volatile so cancel on the UI thread can
     * disconnect it and make a blocked read fail at once.
     */
    private volatile HttpURLConnection connection;
    /**
     * Proxy from the most recent accepted web message; while it is null, status posts nothing.
     */
    private JavaScriptReplyProxy reply;
    private ProgressDialog progress;
    /**
     * Request held across the permission prompt; a null pendingPath means nothing is pending.
     */
    private String pendingType, pendingOrigin, pendingPath;

    GalleryManager(Activity activity, WebView web) {
        this.activity = activity; this.web = web;
        // Maps "origin|id" to the URI string of the gallery entry written for that image.
        saved = activity.getSharedPreferences("hanlan-gallery-saved-v1", Activity.MODE_PRIVATE);
    }

    /**
     * Registers the two entry points; the message listener only where the WebView supports it, the
     * download listener always.
     */
    void attach() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The wildcard rule lets any origin post, so all filtering happens inside
            // onPostMessage.
            WebViewCompat.addWebMessageListener(web, "HanlanGalleryNative", Collections.singleton("*"),
                    new WebViewCompat.WebMessageListener() {
                        public void onPostMessage(WebView view, WebMessageCompat message, Uri uri, boolean mainFrame, JavaScriptReplyProxy proxyReply) {
                            String origin = originOf(uri.toString());
                            // Drops messages from subframes, from hosts trusted rejects, or from
                            // an origin other than the page the WebView currently shows.
                            if (!mainFrame || !trusted(uri) || !origin.equals(originOf(web.getUrl())))
                                return;
                            try {
                                JSONObject payload = new JSONObject(message.getData());
                                String type = payload.optString("type");
                                String path = payload.optString("path");
                                // The id must be exactly 48 lowercase hex characters; any other
                                // type or path is ignored without feedback.
                                if (type.equals("save") && path.matches("/api/library/gallery/[a-f0-9]{48}")) {
                                    // The reply proxy is replaced only for accepted requests, so
                                    // later status messages go to the page that sent the latest
                                    // one.
                                    reply = proxyReply;
                                    request("save", origin, path);
                                } else if (type.equals("zip") && path.matches("/api/library/downloads/[a-f0-9]{48}\\.zip")) {
                                    reply = proxyReply;
                                    request("zip", origin, path);
                                }
                            } catch (Exception e) {
                                // Reached when the message data is not a JSON object.
                                Toast.makeText(activity, "下载请求无效，请刷新页面重试", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
        web.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String agent, String disposition, String mime, long size) {
                String origin = originOf(url); Uri uri = Uri.parse(url);
                // Same origin and trust checks as for messages; any other download the page starts
                // is ignored.
                if (!trusted(uri) || !origin.equals(originOf(web.getUrl())) ||
                    uri.getPath() == null || !uri.getPath().matches("/api/library/downloads/[a-f0-9]{48}\\.zip"))
                    return;
                request("zip", origin, uri.getPath());
            }
        });
    }

    static String originOf(String text) {
        try {
            URI uri = new URI(text); String scheme = uri.getScheme(), host = uri.getHost();
            if (scheme == null || host == null) return "";
            int port = uri.getPort();
            return scheme.toLowerCase(Locale.US) + "://" + host.toLowerCase(Locale.US) +
                    ((port == -1 || (port == 443 && scheme.equalsIgnoreCase("https")) ||
                      (port == 80 && scheme.equalsIgnoreCase("http"))) ? "" : ":" + port);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Accepts one fixed host only over https on its default port; otherwise only http or https to
     * a loopback name or address, or a private IPv4 literal.
     */
    static boolean trusted(Uri uri) {
        String host = uri.getHost(), scheme = uri.getScheme();
        if (host == null || scheme == null) return false;
        if (host.equalsIgnoreCase("community.example"))
            return scheme.equalsIgnoreCase("https") && (uri.getPort() == -1 || uri.getPort() == 443);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        if (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")) return true;
        // Otherwise only private IPv4 ranges (10/8, 172.16/12, 192.168/16) are accepted.
        String[] p = host.split("\\.");
        // Anything without exactly four dot-separated parts, such as an IPv6 literal or a domain
        // name, is rejected here.
        if (p.length != 4) return false;
        int[] x = new int[4];
        try { for (int i = 0; i < 4; i++) {
            // Only 1 to 3 plain digits, so signs, spaces and "0010" fail before parsing.
            if (!p[i].matches("[0-9]{1,3}")) return false;
            x[i] = Integer.parseInt(p[i]); if (x[i] > 255) return false;
        } } catch (Exception e) { return false; }
        return x[0] == 10 || (x[0] == 192 && x[1] == 168) || (x[0] == 172 && x[1] >= 16 && x[1] <= 31);
    }

    private void request(String type, String origin, String path) {
        // Zip requests are refused too while a save holds busy, even though a zip never sets it.
        if (busy.get()) {
            Toast.makeText(activity, "已有保存任务，请等待完成或取消", Toast.LENGTH_LONG).show();
            return;
        }
        // Stored before the permission check so permissionResult can resume through proceed.
        pendingType = type; pendingOrigin = origin; pendingPath = path;
        // Below Android 10 writing to public Pictures needs the storage permission; from Android
        // 10 the MediaStore insert does not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION);
            return;
        }
        proceed();
    }

    /**
     * Returns true whenever the code is ours, so the caller can stop dispatching. A denial clears
     * pendingPath so no later callback can start the stored request.
     */
    boolean permissionResult(int code, int[] results) {
        if (code != PERMISSION) return false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) proceed();
        else {
            pendingPath = null;
            status("error", 0, 0, 0, 0, "未允许保存权限，没有保存照片");
            Toast.makeText(activity, "请允许保存权限后再试", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void proceed() {
        if (pendingPath == null || destroyed) return;
        final String type = pendingType, origin = pendingOrigin, path = pendingPath;
        // Clearing here makes each stored request run at most once.
        pendingPath = null;
        // The page may have navigated while the permission dialog was open; the request is dropped
        // if its origin no longer matches.
        if (!origin.equals(originOf(web.getUrl()))) {
            status("cancelled", 0, 0, 0, 0, "页面已变化，请重新选择"); return;
        }
        // Zips go straight to DownloadManager, with no busy flag, dialog or worker thread.
        if (type.equals("zip")) { queueZip(origin + path); return; }
        // compareAndSet stops two proceed calls that both passed request's busy check from
        // starting two saves.
        if (!busy.compareAndSet(false, true)) return;
        // The screen stays on until finish clears the flag.
        cancelled.set(false); activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress = new ProgressDialog(activity);
        // Not cancelable by back or outside touch; only the negative button stops the load.
        progress.setTitle("保存到手机相册"); progress.setMessage("正在读取照片列表…"); progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { cancel(); }
        });
        progress.show();
        new Thread(new Runnable() { public void run() {
            try {
                // Runs off the UI thread because loadManifest blocks on the network.
                final JSONObject manifest = loadManifest(origin, path); final int total = manifest.getJSONArray("items").length();
                // Rejects empty lists, more than 30000 items, or a count that disagrees with the
                // items array.
                if (total < 1 || total > 30000 || manifest.getInt("count") != total) throw new IOException("照片列表无效");
                activity.runOnUiThread(new Runnable() { public void run() {
                    // The activity may have been torn down while the manifest loaded.
                    if (destroyed) return;
                    if (progress != null) progress.dismiss();
                    new AlertDialog.Builder(activity).setTitle("保存 " + total + " 张原图？")
                        .setMessage("保存到系统相册的 Hanlanfur 文件夹。已通过本客户端保存且仍存在的照片会跳过。请保持客户端在前台，并留出足够空间。")
                        .setPositiveButton("开始保存", new DialogInterface.OnClickListener() {
                            // busy stays set through this dialog; every button and a cancel all
                            // reach finish, which clears it.
                            public void onClick(DialogInterface d, int w) { beginSaving(origin, manifest); }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { finish("cancelled", 0, 0, 0, total, "已取消，未保存新照片"); }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) { finish("cancelled", 0, 0, 0, total, "已取消"); }
                        }).show();
                }});
            } catch (final Exception e) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    // A failure after cancel, such as the read aborted by disconnect, is reported
                    // as cancelled rather than error.
                    finish(cancelled.get() ? "cancelled" : "error", 0, 0, 0, 0, message(e)); }});
            }
        }}, "Hanlan-gallery-list").start();
    }

    private void beginSaving(final String origin, final JSONObject manifest) {
        if (destroyed) return;
        progress = new ProgressDialog(activity); progress.setTitle("正在保存到手机相册");
        // count equals the items length here, because proceed checked it.
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(manifest.optInt("count"));
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { cancel(); }
        });
        progress.show();
        new Thread(new Runnable() { public void run() {
            final JSONArray items = manifest.optJSONArray("items"); final int total = items.length();
            int savedCount = 0, skipped = 0, failed = 0, consecutive = 0; String last = "";
            // Ends after the last item, on cancel, or via the consecutive-failure check below.
            for (int i = 0; i < total && !cancelled.get(); i++) {
                JSONObject item = items.optJSONObject(i);
                try {
                    if (item == null) throw new IOException("照片信息无效");
                    String id = item.getString("id");
                    // Ids must be 36 hex digits or hyphens.
                    if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("照片编号无效");
                    String key = origin + "|" + id, value = saved.getString(key, "");
                    // An item is skipped only if its recorded URI still resolves; otherwise it is
                    // downloaded again.
                    if (stillSaved(value)) skipped++;
                    else { value = saveOne(origin, item); saved.edit().putString(key, value).commit(); savedCount++; }
                    // A success or a skip breaks a failure run.
                    consecutive = 0;
                } catch (Exception e) {
                    // A failure caused by cancel is not counted.
                    if (cancelled.get()) break;
                    failed++; consecutive++; last = (item == null ? "未知照片" : item.optString("name")) + "：" + message(e);
                }
                // Snapshots the counters into final copies for the UI runnable.
                final int done = i + 1, savedNow = savedCount, skippedNow = skipped, failedNow = failed; final String info = last;
                activity.runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    if (progress != null) {
                        progress.setProgress(done);
                        progress.setMessage("已保存 " + savedNow + "，已存在 " + skippedNow + "，失败 " + failedNow);
                    }
                    status("progress", savedNow, skippedNow, failedNow, total, info);
                }});
                // Stop after three failures in a row.
                if (consecutive >= 3) break;
            }
            final int savedTotal = savedCount, skippedTotal = skipped, failedTotal = failed; final String info = last;
            activity.runOnUiThread(new Runnable() { public void run() {
                // Cancel wins; otherwise complete needs every item saved or skipped. With 10
                // items, 9 saved and 1 failed, the state is partial.
                String state = cancelled.get() ? "cancelled" : savedTotal + skippedTotal == total ? "complete" : "partial";
                finish(state, savedTotal, skippedTotal, failedTotal, total, info); }});
        }}, "Hanlan-gallery-save").start();
    }

    /**
     * Throws unless the server answers 200 directly: redirects are not followed, so a 3xx fails
     * too. The origin is rechecked after joining so a path cannot change the host.
     */
    private HttpURLConnection open(String origin, String path) throws Exception {
        URL url = new URL(origin + path);
        if (!origin.equals(originOf(url.toString()))) throw new IOException("下载地址无效");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(45000);
        // Identity encoding keeps the byte count comparable with the manifest size.
        c.setRequestProperty("Accept-Encoding", "identity");
        // The WebView's cookies are copied so the request carries the page's session.
        String cookies = CookieManager.getInstance().getCookie(origin);
        if (cookies != null) c.setRequestProperty("Cookie", cookies);
        // Stored before getResponseCode so cancel can also interrupt the wait for headers.
        connection = c;
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("服务器返回 " + status); }
        return c;
    }

    /**
     * Reads the whole body into memory, with cancel checked between reads.
     */
    private JSONObject loadManifest(String origin, String path) throws Exception {
        HttpURLConnection c = open(origin, path);
        try (InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (cancelled.get()) throw new IOException("已取消");
                // Size is checked before each write, so the buffer never passes 24 MiB.
                if (out.size() + read > 24 * 1024 * 1024) throw new IOException("照片列表过大，请分批选择");
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } finally { c.disconnect(); connection = null; }
    }

    /**
     * Returns the gallery URI string that beginSaving stores for skipping later.
     */
    private String saveOne(String origin, JSONObject item) throws Exception {
        String path = item.getString("url"), mime = item.getString("mime"); long expected = item.getLong("size");
        // Only two path shapes on the same origin are fetched.
        if (!path.matches("/api/files/[a-fA-F0-9-]{36}") && !path.matches("/images/[A-Za-z0-9_.-]+"))
            throw new IOException("照片地址不受支持");
        // Four MIME types and sizes from 1 byte to 100 MiB are allowed.
        if (!Arrays.asList("image/jpeg", "image/png", "image/gif", "image/webp").contains(mime) ||
            expected < 1 || expected > 100 * 1024 * 1024) throw new IOException("照片类型或大小不受支持");
        String extension = mime.equals("image/jpeg") ? ".jpg" : mime.equals("image/png") ? ".png" :
            mime.equals("image/gif") ? ".gif" : ".webp";
        // Path separators, reserved filename characters and control characters become "_", the
        // last extension is dropped, and the title is capped at 100 characters. For example
        // "a/b.jpg" becomes "a_b", then "a_b_<millis>.jpg".
        String title = item.optString("name", "照片").replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
        int dot = title.lastIndexOf('.'); if (dot > 0) title = title.substring(0, dot);
        if (title.length() > 100) title = title.substring(0, 100);
        String fileName = title + "_" + System.currentTimeMillis() + extension;
        HttpURLConnection c = open(origin, path);
        // target and tempFile record what was created so finally can remove it on failure.
        Uri target = null; File tempFile = null; boolean ok = false;
        try (PushbackInputStream input = new PushbackInputStream(new BufferedInputStream(c.getInputStream()), 16)) {
            // Check the file signature before creating the gallery entry.
            byte[] magic = new byte[12]; int read = 0;
            // Reads up to 12 bytes and stops early at end of stream; a shorter body then fails
            // validImage.
            while (read < magic.length) { int n = input.read(magic, read, magic.length - read); if (n <= 0) break; read += n; }
            // Puts the header back so it is copied into the output; the 16-byte pushback buffer
            // holds all 12.
            input.unread(magic, 0, read);
            if (!validImage(magic, read, mime)) throw new IOException("下载内容不是有效的原图");
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Hanlanfur");
                // A pending entry stays hidden from other apps until the flag is cleared after a
                // full copy.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                target = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (target == null) throw new IOException("无法创建相册照片");
                out = activity.getContentResolver().openOutputStream(target);
                if (out == null) throw new IOException("无法写入相册");
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hanlanfur");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建照片目录");
                tempFile = new File(directory, fileName);
                // Fails rather than overwriting a file that already has this name, and leaves that
                // file alone: it is not this run's to delete.
                if (!tempFile.createNewFile()) { tempFile = null; throw new IOException("照片文件名冲突，请重试"); }
                target = Uri.fromFile(tempFile);
                out = new FileOutputStream(tempFile);
            }
            long copied = 0;
            try (OutputStream output = out) {
                byte[] buffer = new byte[65536]; int n;
                while ((n = input.read(buffer)) != -1) {
                    if (cancelled.get()) throw new IOException("已取消");
                    // Stops as soon as more bytes arrive than the manifest size.
                    copied += n; if (copied > expected) throw new IOException("照片大小发生变化");
                    output.write(buffer, 0, n);
                }
            }
            // A stream that ends short fails here.
            if (copied != expected) throw new IOException("照片下载不完整");
            // Below Android 10 the new file is indexed by a media scan; from Android 10 clearing
            // the pending flag publishes the entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) MediaScannerConnection.scanFile(activity, new String[]{tempFile.getAbsolutePath()}, new String[]{mime}, null);
            else { ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.IS_PENDING, 0); activity.getContentResolver().update(target, values, null, null); }
            // ok is set only after the entry is complete, so finally keeps it.
            ok = true; return target.toString();
        } finally {
            c.disconnect(); connection = null;
            if (!ok) {
                // tempFile is set only below Android 10, so the else branch deletes only
                // MediaStore rows.
                if (tempFile != null) tempFile.delete();
                else if (target != null) {
                    try { activity.getContentResolver().delete(target, null, null); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Compares the leading bytes with a fixed signature for the declared type; n is how many bytes
     * were read, and too few fails. Any type not matched above falls through to the last check.
     */
    static boolean validImage(byte[] h, int n, String mime) {
        if (mime.equals("image/jpeg")) return n >= 3 && (h[0] & 255) == 255 && (h[1] & 255) == 216 && (h[2] & 255) == 255;
        if (mime.equals("image/png")) return n >= 8 && (h[0] & 255) == 137 && h[1] == 80 && h[2] == 78 && h[3] == 71 && h[4] == 13 && h[5] == 10 && h[6] == 26 && h[7] == 10;
        if (mime.equals("image/gif")) return n >= 6 && h[0] == 71 && h[1] == 73 && h[2] == 70 && h[3] == 56 && (h[4] == 55 || h[4] == 57) && h[5] == 97;
        return n >= 12 && h[0] == 82 && h[1] == 73 && h[2] == 70 && h[3] == 70 && h[8] == 87 && h[9] == 69 && h[10] == 66 && h[11] == 80;
    }

    /**
     * File URIs are checked on disk and content URIs by opening them for reading; a blank value,
     * another scheme or any exception means not saved.
     */
    private boolean stillSaved(String value) {
        if (value.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(value);
            if ("file".equals(uri.getScheme())) return new File(uri.getPath()).isFile();
            if (!"content".equals(uri.getScheme())) return false;
            ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(uri, "r");
            if (file == null) return false;
            file.close(); return true;
        } catch (Exception e) { return false; }
    }

    /**
     * DownloadManager fetches the URL itself, so the WebView cookies are attached as a header; the
     * timestamped name sits in the public Downloads folder.
     */
    private void queueZip(String url) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("汉澜栈道相册 ZIP"); request.setDescription("原图打包下载");
            request.setMimeType("application/zip");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Hanlanfur_" + System.currentTimeMillis() + ".zip");
            String cookies = CookieManager.getInstance().getCookie(url); if (cookies != null) request.addRequestHeader("Cookie", cookies);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(activity, "ZIP 已加入系统下载列表", Toast.LENGTH_LONG).show();
            status("zip", 0, 0, 0, 0, "ZIP 已加入系统下载列表");
        } catch (Exception e) { status("error", 0, 0, 0, 0, "无法开始 ZIP 下载：" + message(e)); }
    }

    /**
     * Posts a JSON update to the page; a no-op without a reply proxy or after destroy, and posting
     * errors are swallowed.
     */
    private void status(String type, int saved, int skipped, int failed, int total, String text) {
        if (reply == null || destroyed) return;
        try {
            JSONObject value = new JSONObject();
            value.put("type", type); value.put("saved", saved); value.put("skipped", skipped);
            value.put("failed", failed); value.put("total", total); value.put("message", text);
            reply.postMessage(value.toString());
        } catch (Exception ignored) {}
    }

    private void finish(String type, int saved, int skipped, int failed, int total, String info) {
        // busy is cleared even after destroy, before the UI is touched.
        busy.set(false); if (destroyed) return; if (progress != null) { progress.dismiss(); progress = null; }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String text = "已保存 " + saved + " 张，已存在 " + skipped + " 张，失败 " + failed + " 张。";
        // Items never reached because the loop stopped early; for example total 10, saved 4,
        // skipped 2, failed 1 leaves 3.
        int left = total - saved - skipped - failed;
        if (left > 0) text += "尚有 " + left + " 张未处理，可重新选择后继续。";
        status(type, saved, skipped, failed, total, text + info);
        new AlertDialog.Builder(activity).setTitle(type.equals("complete") ? "相册保存完成" : type.equals("cancelled") ? "已停止保存" : "保存结果")
            .setMessage(text + (info.isEmpty() ? "" : "\n" + info)).setPositiveButton("知道了", null).show();
    }

    /**
     * Falls back to a generic text when the exception has no message.
     */
    private static String message(Exception error) {
        String value = error.getMessage();
        return value == null ? "保存未完成，请检查网络或存储空间" : value;
    }

    /**
     * Sets the flag, then disconnects any live connection so a blocked read throws instead of
     * waiting for the timeout.
     */
    private void cancel() { cancelled.set(true); HttpURLConnection c = connection; if (c != null) c.disconnect(); }
    /**
     * Marks the manager destroyed so queued UI runnables and status calls do nothing.
     */
    void destroy() { destroyed = true; cancel(); if (progress != null) progress.dismiss(); }
}
