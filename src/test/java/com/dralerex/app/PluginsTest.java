/*
 * Robolectric tests of the AlipayPay, ApkDownload and ImageSave plugins, called through WebLayer,
 * which returns each answer as {success, data}; the rejection and resolved helpers assert the
 * success flag and pull one field out of data. The tests cover empty-input rejections and
 * AlipayPay's result code. For ApkDownload they check the enqueue into the app's external
 * Downloads directory, the install that follows only its own completion broadcast, the receiver's
 * removal on destroy, and the settings detour when the install permission is missing. For
 * ImageSave they check that the file name and MIME type follow the URL's extension. The
 * DownloadManager shadow records each enqueued request, and the tests read it back by id.
 */
package com.dralerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Requests that the plugins enqueue are read back from this manager's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Asserts a failed call and returns data.message, the text the plugin rejected with.
     */
    private static String rejection(JSObject answer) {
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("data").getString("message");
    }

    /**
     * Asserts a successful call, putting the whole answer into the failure message, and returns
     * one string field of data.
     */
    private static String resolved(JSObject answer, String key) {
        assertTrue(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("data").getString(key);
    }

    @Test
    public void alipayPayRejectsAnEmptyOrderAndOtherwiseAnswersUnpaid() throws Exception {
        WebLayer web = new WebLayer(WebLayer.startMainActivity(null).get().getBridge());
        assertEquals("orderStr is empty", rejection(web.call("AlipayPay", "pay", new JSObject().put("orderStr", ""))));

        // The SDK refuses a second payment within 3 s of the last; Robolectric's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A non-empty order string gets past the empty check; the call resolves rather than
        // rejects, and the test expects resultCode "4000".
        JSObject order = new JSObject().put("orderStr", "app_id=2021000000000000&biz_content=%7B%7D&method=alipay.trade.app.pay");
        assertEquals("4000", resolved(web.call("AlipayPay", "pay", order), "resultCode"));
    }

    @Test
    public void apkDownloadEnqueuesThenInstallsWhenItsDownloadCompletes() throws Exception {
        // Granting the install permission up front sends the call down the download path instead
        // of the settings path.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Another app's download takes Robolectric's first id, 0, as DownloadManager never gives one.
        long otherId = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://example.com/other.zip")));
        ActivityController<MainActivity> main = WebLayer.startMainActivity(null);
        WebLayer web = new WebLayer(main.get().getBridge());
        assertEquals("url is empty", rejection(web.call("ApkDownload", "download", new JSObject().put("url", ""))));

        JSObject update = new JSObject().put("url", "https://example.com/dralerex-1.3.0.apk").put("version", "1.3.0");
        assertEquals("downloading", resolved(web.call("ApkDownload", "download", update), "status"));
        // The plugin stores the enqueued id and the version in the "apk_download" preferences; the
        // stored id locates the request in the shadow, whose destination must be dralerex.apk in
        // the app's external Downloads directory.
        long id = app.getSharedPreferences("apk_download", Context.MODE_PRIVATE).getLong("download_id", 0L);
        assertEquals("1.3.0", app.getSharedPreferences("apk_download", Context.MODE_PRIVATE).getString("version", ""));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dralerex.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());

        // The other download's completion is not ours; ours, once successful, opens the installer.
        Files.write(apk.toPath(), new byte[] {1});
        // Writing a file at the destination and marking the request successful lets the completion
        // handler find a finished download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, otherId));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast carrying otherId starts nothing, since only the stored id matches.
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallerOpened();

        // A repeat call for the same version, once the download has completed, answers
        // "installing" and opens the installer again.
        assertEquals("installing", resolved(web.call("ApkDownload", "download", update), "status"));
        assertInstallerOpened();

        // Destroying MainActivity must leave no receiver registered for ACTION_DOWNLOAD_COMPLETE.
        main.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    /**
     * The installer intent must be an ACTION_VIEW of the APK MIME type on a content URI from the
     * app's file provider authority, with read permission granted so the installer can open the
     * file.
     */
    private void assertInstallerOpened() {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.dralerex.app.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkDownloadWithoutInstallPermissionOpensTheUnknownSourcesSetting() throws Exception {
        WebLayer web = new WebLayer(WebLayer.startMainActivity(null).get().getBridge());
        JSObject update = new JSObject().put("url", "https://example.com/dralerex-1.3.0.apk").put("version", "1.3.0");
        // Without the install permission the call answers "permission" and opens the
        // unknown-sources setting for this package; request 0 still holds the APK URL, so the
        // download is enqueued anyway.
        assertEquals("permission", resolved(web.call("ApkDownload", "download", update), "status"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dralerex.app", settings.getDataString());
        assertEquals(Uri.parse("https://example.com/dralerex-1.3.0.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void imageSaveRejectsAnEmptyUrlAndSavesIntoPicturesByItsExtension() throws Exception {
        WebLayer web = new WebLayer(WebLayer.startMainActivity(null).get().getBridge());
        assertEquals("url is empty", rejection(web.call("ImageSave", "saveToGallery", new JSObject().put("url", ""))));

        // Each row holds a URL, the expected file suffix and the expected MIME type. The first row
        // shows the query and fragment stripped and the extension lower-cased (.JPEG becomes
        // .jpeg); .gif and a missing extension both fall back to .png.
        String[][] cases = {
            {"https://cdn.example.com/qr/Code.JPEG?v=2#top", ".jpeg", "image/jpeg"},
            {"https://cdn.example.com/qr/code.webp", ".webp", "image/webp"},
            {"https://cdn.example.com/qr/code.gif", ".png", "image/png"},
            {"https://cdn.example.com/qr/code", ".png", "image/png"},
        };
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Each call is the i-th enqueue on a fresh manager, so its id is i; the file lands in the
        // public Pictures directory as dralerex_wechat_qrcode plus the suffix.
        for (int i = 0; i < cases.length; i++) {
            JSObject answer = web.call("ImageSave", "saveToGallery", new JSObject().put("url", cases[i][0]));
            assertEquals("true", resolved(answer, "saved"));
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(i));
            assertEquals(Uri.parse(cases[i][0]), request.getUri());
            assertEquals(Uri.fromFile(new File(pictures, "dralerex_wechat_qrcode" + cases[i][1])), request.getDestination());
            assertEquals(cases[i][2], request.getMimeType());
        }
    }
}
