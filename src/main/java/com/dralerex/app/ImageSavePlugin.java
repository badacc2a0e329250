/*
 * Saves an image from a URL into the public Pictures directory by enqueuing a DownloadManager
 * request under a fixed base name plus an extension taken from the URL, with a matching MIME type.
 * The call resolves with saved true once the request is enqueued, not when the file is written,
 * and rejects on an empty URL or an exception from building or enqueuing the request.
 */
package com.dralerex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ImageSave")
public class ImageSavePlugin extends Plugin {

    private static final String TAG = "ImageSavePlugin";
    private static final String IMAGE_BASE_NAME = "dralerex_wechat_qrcode";

    @PluginMethod
    public void saveToGallery(PluginCall call) {
        String url = call.getString("url", "");
        if (url.isEmpty()) {
            call.reject("url is empty");
            return;
        }
        try {
            String ext = resolveExtension(url);
            String fileName = IMAGE_BASE_NAME + ext;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(resolveMimeType(ext));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName);
            request.setTitle("微信二维码");
            request.setDescription("已保存到相册");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            JSObject ret = new JSObject();
            ret.put("saved", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "saveToGallery enqueue failed", e);
            call.reject("save failed: " + e.getMessage());
        }
    }

    private String resolveExtension(String url) {
        String tail = url.split("[?#]")[0];
        int dot = tail.lastIndexOf('.');
        if (dot < 0 || dot == tail.length() - 1) {
            return ".png";
        }
        String ext = tail.substring(dot).toLowerCase();
        if (ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".webp") || ext.equals(".png")) {
            return ext;
        }
        return ".png";
    }

    /**
     * Expects one of the four extensions from resolveExtension; anything other than jpg, jpeg or
     * webp maps to PNG.
     */
    private String resolveMimeType(String ext) {
        if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals(".webp")) {
            return "image/webp";
        }
        return "image/png";
    }
}
