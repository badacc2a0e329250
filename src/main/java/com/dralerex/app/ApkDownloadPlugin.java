/*
 * Downloads an APK with the system DownloadManager to one fixed path in the app's external
 * Downloads folder and opens the package installer when that download succeeds. The only shared
 * state is the last enqueued download id and version, kept in SharedPreferences. download() reads
 * them to pick between reusing a finished file, waiting on a running download, or deleting the old
 * file and enqueuing anew, and it saves them after each enqueue. The receiver set up in load()
 * installs only for the stored id, so load() must run before completions can trigger installation,
 * and handleOnDestroy removes it.
 */
package com.dralerex.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * ApkDownloadPlugin — Android 专用 APK 应用内下载与触发系统安装。
 *
 * 流程：
 *   1. 调本插件 download(url, version) —— DownloadManager 把 APK 下到应用外部下载目录
 *   2. 注册的 DOWNLOAD_COMPLETE 广播收到本插件发起的下载完成事件后，用
 *      FileProvider URI 拉起系统安装器
 *
 * 接口：
 *   download(url: string, version: string) -> {status: 'downloading' | 'installing' | 'permission'}
 *   - downloading: 已向 DownloadManager enqueue；等下载完成广播触发安装
 *   - installing: 目标版本已下载完成，已拉起安装器
 *   - permission: Android 8+ 且未授权"允许安装未知来源应用"；已跳转到设置页
 */
@CapacitorPlugin(name = "ApkDownload")
public class ApkDownloadPlugin extends Plugin {

    private static final String TAG = "ApkDownloadPlugin";
    private static final String PREFS_NAME = "apk_download";
    private static final String PREF_DOWNLOAD_ID = "download_id";
    private static final String PREF_VERSION = "version";

    // 固定文件名；新版本下载前删除旧文件。
    private static final String APK_FILE_NAME = "dralerex.apk";

    /**
     * Non-null only between load() and handleOnDestroy, which lets handleOnDestroy unregister at
     * most once.
     */
    private BroadcastReceiver downloadCompleteReceiver;

    @Override
    public void load() {
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1; any completion whose id differs from the stored one,
                // including downloads started by other code, is ignored.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                long pendingId = getStoredDownloadId();
                if (completedId != pendingId) return;
                // A completion broadcast also arrives for failed downloads, so the row status is
                // checked before opening the installer.
                if (!isDownloadSuccessful(completedId)) return;
                launchInstaller();
            }
        };
        // Not exported, so other apps cannot send to this receiver, while the system's completion
        // broadcast still reaches it.
        ContextCompat.registerReceiver(
            getContext(),
            downloadCompleteReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    protected void handleOnDestroy() {
        if (downloadCompleteReceiver != null) {
            getContext().unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        // The version is only compared with the stored one; for example, calling with "1.3" after
        // "1.2" was stored skips both reuse branches and starts a fresh download.
        String version = call.getString("version", "");
        if (url.isEmpty()) {
            call.reject("url is empty");
            return;
        }

        // Checks run in this order: a finished file for this version wins, then a download still
        // running for it, and only otherwise is a new one enqueued.
        if (hasCompletedDownload(version)) {
            if (lacksInstallPermission()) {
                // API 26+ 需"允许安装未知来源应用"授权，先引导用户去设置页
                guideToInstallPermissionSetting();
                resolveStatus(call, "permission");
                return;
            }
            launchInstaller();
            resolveStatus(call, "installing");
            return;
        }

        if (isDownloadRunning(version)) {
            // 同一版本仍在下载：不删文件、不重复 enqueue，等完成广播触发安装
            if (lacksInstallPermission()) {
                guideToInstallPermissionSetting();
                resolveStatus(call, "permission");
                return;
            }
            resolveStatus(call, "downloading");
            return;
        }

        // Removes the previous file so the file at the fixed path comes from this download; a
        // failed delete is only logged and the enqueue goes ahead.
        File stale = getApkFile();
        if (stale != null && stale.exists() && !stale.delete()) {
            Log.w(TAG, "stale apk delete failed: " + stale.getPath());
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            // Writes to the same directory and name that getApkFile builds, which is where
            // launchInstaller looks.
            request.setDestinationInExternalFilesDir(
                getContext(),
                android.os.Environment.DIRECTORY_DOWNLOADS,
                APK_FILE_NAME
            );
            request.setTitle("留个念新版本 v" + version);
            request.setDescription("下载完成后自动弹出安装");
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );

            long downloadId = getDownloadManager().enqueue(request);
            // Overwrites the stored id and version, so a later completion broadcast for an older
            // download no longer matches and is ignored.
            saveDownload(downloadId, version);

            // The download stays enqueued even when permission is missing; the call reports
            // "permission", and installation on completion still depends on the permission being
            // granted by then.
            if (lacksInstallPermission()) {
                guideToInstallPermissionSetting();
                resolveStatus(call, "permission");
                return;
            }
            resolveStatus(call, "downloading");
        } catch (Exception e) {
            Log.e(TAG, "download enqueue failed", e);
            call.reject("download failed: " + e.getMessage());
        }
    }

    private void launchInstaller() {
        // Also reached from the receiver, so the permission and file checks are repeated here
        // instead of relying on download().
        if (lacksInstallPermission()) {
            // 未授权安装未知来源应用时不拉起系统安装器
            Log.w(TAG, "install permission not granted, skip installer");
            return;
        }

        File apkFile = getApkFile();
        if (apkFile == null || !apkFile.exists()) {
            Log.w(TAG, "apk file missing, skip installer");
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // matching provider covers this file, and the catch only logs it.
            Uri contentUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apkFile
            );
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Read access lets the installer open the content URI, and NEW_TASK lets the start
            // work from a context that is not an activity.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(installIntent);
            Log.i(TAG, "installer launched");
        } catch (Exception e) {
            Log.e(TAG, "launch installer failed", e);
        }
    }

    /**
     * True only when a positive id is stored, its version equals the requested one, the file
     * exists and the row reports success; a fresh install has id 0 and returns false at the first
     * check.
     */
    private boolean hasCompletedDownload(String version) {
        long id = getStoredDownloadId();
        if (id <= 0) return false;
        if (!version.equals(getStoredVersion())) return false;
        File apk = getApkFile();
        if (apk == null || !apk.exists()) return false;
        return isDownloadSuccessful(id);
    }

    /**
     * A null cursor or no row, for example after the download was removed from DownloadManager,
     * counts as not successful.
     */
    private boolean isDownloadSuccessful(long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = getDownloadManager().query(query);
        if (cursor == null) return false;
        try {
            if (!cursor.moveToFirst()) return false;
            int col = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            return cursor.getInt(col) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }

    /**
     * Pending, running and paused all count as in progress; failed and successful downloads do
     * not, so a failed download for the same version falls through to a new enqueue.
     */
    private boolean isDownloadRunning(String version) {
        long id = getStoredDownloadId();
        if (id <= 0 || !version.equals(getStoredVersion())) return false;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = getDownloadManager().query(query);
        if (cursor == null) return false;
        try {
            if (!cursor.moveToFirst()) return false;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
        } finally {
            cursor.close();
        }
    }

    /**
     * Below API 26 this is always false, and no per-app permission is checked.
     */
    private boolean lacksInstallPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Opens the per-app unknown-sources settings page; if that fails it is only logged and the
     * caller still reports "permission".
     */
    private void guideToInstallPermissionSetting() {
        try {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "guide to install permission setting failed", e);
        }
    }

    /**
     * Returns null when external storage is unavailable; every caller treats null like a missing
     * file.
     */
    private File getApkFile() {
        File dir = getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return null;
        return new File(dir, APK_FILE_NAME);
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 0 means nothing was stored yet, which is why callers test the id with <= 0.
     */
    private long getStoredDownloadId() {
        return getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(PREF_DOWNLOAD_ID, 0L);
    }

    private String getStoredVersion() {
        return getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_VERSION, "");
    }

    /**
     * apply() writes asynchronously, but later reads in this process see the new values.
     */
    private void saveDownload(long downloadId, String version) {
        getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_DOWNLOAD_ID, downloadId)
            .putString(PREF_VERSION, version)
            .apply();
    }

    private void resolveStatus(PluginCall call, String status) {
        JSObject ret = new JSObject();
        ret.put("status", status);
        call.resolve(ret);
    }
}
