/*
 * Drives an in-app update: from the server-supplied version, URL, URL type, MD5 and optional patch
 * fields, it either redirects to a store or web page, or downloads an APK or patch through
 * DownloadService and installs it. showDefaultUI shows LCMUpdateDialog, whose confirm button runs
 * positiveButtonClickProcess, which calls download with a progress listener. download compares any
 * local file's size with the server's and then either reports completion at once or starts the
 * service. When progress reaches the total, the listener verifies MD5s with checkMd5, applies a
 * patch with PatchUtil if one was given, and calls install. A failed patch falls back to the full
 * APK through downloadFullApk, and each stage reports a tracking status through
 * setUpdateExtraData.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.socialprovider.cellphone.SPResource;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.auth.dena.common.MD5;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * LCMUpdater是更新包(APK/补丁包)下载、安装、下载进度变化的工具类。
 * LCMUpdater为您提供了如下帮助：
 * 1. 下载。该工具为您提供了将更新包下载到指定路径的方法。
 * 2. 安装。Android 8.0(SDK = 26)及以上，Android平台会检测应用是否具有“安装未知应用”权限，没有该权限则提升权限，否则正常安装。
 * 3. 下载进度变化。更新包下载过程中，您可以获取下载总量与当前已下载量的监听。
 * Google Play和One Store商店版本，LCMUpdater会自动跳转到Google Play/One Store中下载最新版本应用。
 */
@SuppressWarnings({"checkstyle:ImportOrder", "checkstyle:WhitespaceAround", "checkstyle:NeedBraces", "checkstyle:HideUtilityClassConstructor", "checkstyle:Indentation"})
public class LCMUpdater {

    /**
     * 目标应用版本。
     */
    private String targetAppVersion;
    /**
     * 下载地址。
     */
    private String downloadUrl;
    /**
     * 是否可跳过更新。true: 可跳过更新，false：不可跳过更新。
     */
    private boolean canSkip;
    /**
     * 被更新应用域名。0：Google Play，1：下载后台，2：指定Web URL。
     */
    private int urlType;
    /**
     * 更新包文件的md5编码。
     */
    private String fileMd5;
    /**
     * 版本更新功能描述。
     */
    private String description;
    /**
     * 保存下载文件的路径。
     */
    private String targetFilePath;
    // Static, so it is shared by every LCMUpdater instance: each call to download overwrites it,
    // and getProcessChangeListener returns whichever listener was set last.
    private static ProcessChangeListener mProcessChangeListener;
    // Used as the Context for paths, preferences, the dialog singleton, starting DownloadService
    // and posting work to the UI thread.
    private Activity mActivity;
    // The urlType values compared in checkMd5, download and install; 0 and 2 skip the file
    // download and MD5 checks, and 1 or any other value goes through the APK download path.
    private static final int URL_TYPE_GOOGLE_PLAY = 0;
    private static final int URL_TYPE_DOWNLOAD_BACKGROUND = 1;
    private static final int URL_TYPE_WEB_LINK = 2;
    /**
     * 补丁下载地址。
     */
    private String patchUrl;
    /**
     * 补丁MD5。
     */
    private String patchMd5;
    /**
     * 补丁维护字段。
     */
    private PreferencesUtils pUtils;
    /**
     * 补丁下载保存路径。
     */
    private String targetPatchPath;
    // Log tag, the class's simple name "LCMUpdater".
    private static final String TAG = LCMUpdater.class.getSimpleName();
    // Looks up localized strings by name, such as the download error toast text in
    // positiveButtonClickProcess.
    private SPResource R;

    // Passed to HttpURLConnection.setConnectTimeout, which takes milliseconds, so the connect
    // timeout is 30 seconds.
    public static final int CONNECTION_TIMEOUT_SEC = 30000;

    /**
     * LCMUpdater的构造方法。
     * @param activity Activity。
     * @param targetAppVersion 目标应用版本。
     * @param downloadUrl 下载路径。
     * @param canSkip 是否可跳过。true：可跳过，false：不可跳过。
     * @param urlType 被更新应用域名。0：Google Play，1：下载后台，2：指定Web URL。
     * @param fileMd5 更新文件的md5编码。
     * @param description 版本更新功能描述。
     * @param patchUrl 补丁下载地址。
     * @param patchMd5 补丁的MD5。
     */
    public LCMUpdater(Activity activity, String targetAppVersion, String downloadUrl, boolean canSkip, int urlType, String fileMd5, String description, String patchUrl, String patchMd5) {
        // R is set first, so the error toast in the download listener can look up its string.
        R = SPResource.getInstance(activity);
        mActivity = activity;
        this.targetAppVersion = targetAppVersion;
        this.downloadUrl = downloadUrl;
        this.canSkip = canSkip;
        this.urlType = urlType;
        this.fileMd5 = fileMd5;
        this.description = description;
        // The APK path is always built, even in patch mode, because downloadFullApk may later
        // switch to it.
        this.targetFilePath = genDefaultTargetFilePath(mActivity, targetAppVersion);
        this.patchUrl = patchUrl;
        this.patchMd5 = patchMd5;
        // isPatch reads patchMd5 and patchUrl, so it must run after both fields are assigned
        // above.
        if (isPatch()) {
            this.targetPatchPath = getDefaultPatchPatch(mActivity, targetAppVersion);
        }

        // Holds the URL and save path of an unfinished download task and its flag; the network
        // callback below reads and clears them.
        pUtils = new PreferencesUtils(mActivity);

        // Registers a callback that restarts the download when the network receiver reports a
        // state; download clears it with null once a complete local file is found.
        NetWorkConnectionChangeReceiver.setOnGetNetworkState(new OnGetNetworkState() {
            @Override
            public void onGetState(int netType) {
                LCMLog.d(TAG, "onGetState");

                // Only netType 0 or 1 triggers a restart; any other value leaves the callback
                // doing nothing.
                if (1 == netType || 0 == netType) {

                    String url;
                    String path;

                    if (!isPatch()) {
                        url = downloadUrl;
                        path = targetFilePath;
                    } else {
                        url = patchUrl;
                        path = targetPatchPath;
                    }
                    //如果有未完成的下载
                    if (pUtils.getUTaskUrl() != null) {
                        //如果url和上一次存储的一样，则继续下载
                        if (url.equals(pUtils.getUTaskUrl())) {
                            //更新状态为正在下载状态
                            pUtils.setUnfinishedTaskFlag(false);
                        } else {
                            //如果url和上一次存储的不一样，则放弃上一次失败的任务。
                            if (pUtils.getUTaskSPath() != null) {
                                // When the stored URL differs, the stale task is dropped only if a
                                // save path was stored: its file is deleted and both stored values
                                // are cleared, so the new URL starts from an empty file.
                                pUtils.setUnfinishedTaskFlag(false);
                                (new File(pUtils.getUTaskSPath())).delete();//删除上一次错误的下载文件
                                pUtils.setUTaskUrl(null);
                                pUtils.setUTaskSPath(null);
                            }
                        }
                    }

                    // Starts DownloadService whether or not a stored task matched, passing the URL
                    // and path in the same extras that download uses.
                    LCMLog.d(TAG, "Do download");
                    Intent intent = new Intent(mActivity, DownloadService.class);
                    intent.putExtra("KeyDownloadURL", url);
                    intent.putExtra("KeyDownloadPATH", path);
                    mActivity.startService(intent);
                }
            }
        });
    }

    // Fetches the expected size on a new thread, so onGetFileSize runs on that worker thread, not
    // the UI thread; callers must post UI work back themselves.
    private void asyncGetFileSizeFromUrl(final String downloadUrl, final OnGetFileSize onGetFileSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only the content length is read from this GET connection; getContentLength
                    // returns -1 when the server sends no length, and any exception is reported as
                    // 0.
                    conn.setConnectTimeout(CONNECTION_TIMEOUT_SEC);
                    conn.setRequestMethod("GET");
                    int length = conn.getContentLength();
                    onGetFileSize.onGetFileSize(length);
                } catch (Exception e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    onGetFileSize.onGetFileSize(0);
                }
            }
        }).start();
    }

    // Emptying both patch fields makes isPatch false from here on, so rerunning the confirm flow
    // downloads downloadUrl into targetFilePath and installs that APK instead of the patched one.
    private void downloadFullApk() {
        patchMd5 = "";
        patchUrl = "";
        positiveButtonClickProcess();
    }

    /**
     * 生成默认的target文件路径。
     * @param context activity。
     * @param targetAppVersion 目标应用版本。
     * @return String类型的路径。
     */
    private static String genDefaultTargetFilePath(Context context, String targetAppVersion) {
        // Example: with root dir "/r" and version "2.1", this yields "/r/download/" plus the hex
        // MD5 of the package name, then "_2.1.apk"; the patch and patched paths below differ only
        // in their suffix.
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getAppRootDir(context))
                .append("/")
                .append("download")
                .append("/")
                .append(MD5.encode2Hex(Utils.getPackageName(context)))
                .append("_")
                .append(targetAppVersion)
                .append(".apk");
        return sb.toString();
    }

    /**
     * 生成默认的target补丁路径。
     * @param context activity。
     * @param targetAppVersion 目标应用版本。
     * @return String类型路径。
     */
    private static String getDefaultPatchPatch(Context context, String targetAppVersion) {
        // Same prefix as the APK path, ending in ".patch"; the constructor only builds it when
        // isPatch is true.
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getAppRootDir(context))
                .append("/")
                .append("download")
                .append("/")
                .append(MD5.encode2Hex(Utils.getPackageName(context)))
                .append("_")
                .append(targetAppVersion)
                .append(".patch");
        return sb.toString();
    }

    /**
     * 生成打完补丁之后的apk补丁路径。
     * @param context activity。
     * @param targetAppVersion 目标应用版本。
     * @return String类型的路径。
     */
    private static String getPatchedApkPath(Context context, String targetAppVersion) {
        // Output path for PatchUtil.patch; checkMd5 and installApk read this file instead of
        // targetFilePath whenever isPatch is true.
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getAppRootDir(context))
                .append("/")
                .append("download")
                .append("/")
                .append(MD5.encode2Hex(Utils.getPackageName(context)))
                .append("_")
                .append(targetAppVersion)
                .append("_patched.apk");
        return sb.toString();
    }

    /**
     * get process change listener.
     * @return the interface.
     */
    public static ProcessChangeListener getProcessChangeListener() {
        // Returns the listener set by the most recent download call, or null if download has not
        // run yet.
        return mProcessChangeListener;
    }


    // Chooses the patched APK in patch mode, otherwise targetFilePath, and opens it with the
    // package-archive MIME type.
    private void installApk(Activity activity) {
        Intent key = new Intent(Intent.ACTION_VIEW);
        File file = new File(isPatch() ? getPatchedApkPath(activity, targetAppVersion) : targetFilePath);
        // Below API 24 a plain file Uri is passed; from 24 on the file is shared through
        // FileProvider instead.
        if (Build.VERSION.SDK_INT < 24) {
            key.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            key.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        } else {//  Android 版本是否大于Andoid7.0。
            key.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            key.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//  增加读权限。
            // The authority is the package name plus ".fileProvider" and must match a provider
            // declared in the app manifest, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);//  File xxx转换为Cobtent://xxx(a uri)
            key.setDataAndType(fileUri, "application/vnd.android.package-archive");
        }
        activity.startActivity(key);
    }

    // Patch mode requires both patch fields to be non-empty; either one null or empty means a full
    // APK download.
    private boolean isPatch() {
        return !TextUtils.isEmpty(patchMd5) && !TextUtils.isEmpty(patchUrl);
    }

    // Handles the confirm action: switches the dialog to the progress view, then downloads and, on
    // completion, verifies, patches if needed and installs.
    private void positiveButtonClickProcess() {
        /*隐藏按钮，显示进度条*/
        if (LCMUpdateDialog.getInstance(mActivity).isShowing()) {
            LCMUpdateDialog.getInstance(mActivity).getButtonParent().setVisibility(View.GONE);
            LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.VISIBLE);
        }
        // A skippable update dismisses the dialog and resumes the login flow at once, while the
        // download below keeps running and can still call install when it finishes.
        if (canSkip) {//继续进游戏或切换账号等流程
            LCMUpdateDialog.getInstance(mActivity).dismiss();
            continueProcessing();
        }

        // The views are captured once here; the listener updates these references even after the
        // dialog is dismissed.
        ProgressBar pb = LCMUpdateDialog.getInstance(mActivity).getProcessbar();
        TextView percentTv = LCMUpdateDialog.getInstance(mActivity).getPercentTextView();
        download(new ProcessChangeListener() {//下载apk
            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "download error. " + error.toString());
                // Only the download-error code shows a toast; every other error is just logged.
                if (error.getErrorCode() == LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR.getErrorCode()) {
                    if (R != null)
                        Utils.showLongToast(mActivity, R.getString("lcm_update_download_encounter_error"));
                }
            }

            @Override
            public void onProcessChange(long totalSize, long currentSize) {
                Log.d(TAG, "downloading. currentSize: " + currentSize + "; totalSize: " + totalSize);
                //设置进度条
                if (pb != null) {
                    // Sizes are cast to int for the ProgressBar, so sizes above Integer.MAX_VALUE
                    // would not fit.
                    pb.setMax((int) totalSize);
                    pb.setProgress((int) currentSize);
                }
                //设置百分比
                if (percentTv != null) {
                    // Example: currentSize 512 and totalSize 2048 give 512*100/2048 = 25, shown as
                    // "25%".
                    String showText = String.valueOf((int) (currentSize * 100f / totalSize)) + "%";
                    percentTv.setText(showText);
                }

                //下载完毕
                if (totalSize == currentSize) {
                    LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.GONE);
                    LCMUpdateDialog.getInstance(mActivity).getInstallParent().setVisibility(View.VISIBLE);

                    // In patch mode the check is deferred, because checkMd5 also needs the patched
                    // APK, which only exists after PatchUtil.patch runs below.
                    boolean ok = isPatch() || checkMd5();
                    LCMLog.d(TAG, "isOK:" + ok);
                    if (!ok) {
                        LCMLog.w(TAG, "Check MD5 of downloaded file error");
                        //下载失败
                    } else {
                        //如果是补丁，开始打补丁
                        if (isPatch()) {
                            // The currently installed APK is the base the patch is applied to.
                            String oldApkPath = mActivity.getApplicationContext().getApplicationInfo().sourceDir;
                            Log.d(TAG, "current apk path: " + oldApkPath);
                            String newApkPath = getPatchedApkPath(mActivity, targetAppVersion);
                            try {
                                PatchUtil.patch(oldApkPath, newApkPath, targetPatchPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A patching IOException restarts the flow as a full APK download;
                                // return stops this listener from going on to verify a patched
                                // file.
                                downloadFullApk();
                                return;
                            }
                            // Now verifies both the patch file against patchMd5 and the patched
                            // APK against fileMd5.
                            ok = checkMd5();
                            //补丁做的不好
                            if (!ok) {
                                downloadFullApk();
                            } else {
                                //正常安装流程
                                install(mActivity);
                            }
                        } else {
                            //正常安装流程
                            install(mActivity);
                        }
                    }
                }
            }
        });
    }

    // Opens downloadUrl with ACTION_VIEW; when no activity can handle it, only an error is logged
    // and nothing is started.
    private void redirectToBrowser(Activity activity) {
        LCMLog.d(TAG, "redirectToBrowser()");
        Intent key = new Intent(Intent.ACTION_VIEW);
        key.setData(Uri.parse(downloadUrl));
        // The new ResolveInfo is only a non-null marker meaning an activity resolved; its fields
        // are never read.
        ResolveInfo resInfo = key.resolveActivity(activity.getPackageManager()) == null ? null : new ResolveInfo();
        if (resInfo == null) {
            LCMLog.e(TAG, "No Market Application is installed, even no browser is installed!");
        } else {
            activity.startActivity(key);
        }
    }

    // Opens the store listing for this app; any exception in the block, such as from the
    // Application cast or from starting the store, falls back to redirectToBrowser.
    private void redirectToMarket(Activity activity) {
        LCMLog.d(TAG, "redirectToMarket()");
        try {//  防止跳转的商店不存在而崩溃
            // storeType comes from the LCMApplication app info map; a non-String value fails the
            // cast and lands in the catch.
            String storeType = (String) ((LCMApplication) activity.getApplication()).getAppInfo().get("storeType");
            if ("ONESTORE".equalsIgnoreCase(storeType) || "ONESTORE2".equalsIgnoreCase(storeType)) {
                Intent intentToSKTStore = activity.getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                activity.startActivity(intentToSKTStore);
            } else {
                Intent key = new Intent(Intent.ACTION_VIEW);
                key.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                ResolveInfo resInfo = key.resolveActivity(activity.getPackageManager()) == null ? null : new ResolveInfo();
                if (resInfo == null) {
                    redirectToBrowser(activity);
                } else {
                    activity.startActivity(key);
                }
            }
        } catch (Exception e) {
            redirectToBrowser(activity);
        }
    }

    // Sends one "forceupdate" tracking record with the current update fields, the status and the
    // current time; the patch fields are not included.
    private void setUpdateExtraData(int status) {
        //设置相应的响应时间和状态status：0，开始下载，1结束下载成功，2：结束下载失败，3：因为是Google Play的url，跳转到Play，4浏览器跳转。
        Map<String, Object> extra = new HashMap<>();
        extra.put("targetAppVersion", targetAppVersion);
        extra.put("downloadUrl", downloadUrl);
        extra.put("canSkip", canSkip);
        extra.put("urlType", urlType);
        extra.put("fileMd5", fileMd5);
        extra.put("status", status);
        extra.put("time", System.currentTimeMillis());
        LCMSDK.setTrackData("forceupdate", new JSONObject(extra));
    }

    /**
     * Check the MD5 of downloaded file.
     * @return true: OK.
     */
    public boolean checkMd5() {
        LCMLog.d(TAG, "Invoke checkMd5()");
        // Redirect types have no local file, so they pass without hashing anything and without
        // sending a tracking status.
        if (URL_TYPE_GOOGLE_PLAY == urlType || URL_TYPE_WEB_LINK == urlType) {
            return true;
        }
        // Computed before branching: in patch mode this is the hash of the patched APK, which is
        // only compared after the patch file itself passes.
        String localfileMD5 = MD5.fileCheckSum(isPatch() ? getPatchedApkPath(mActivity, targetAppVersion) : targetFilePath);
        boolean result;

        if (!isPatch()) {
            // Hex strings are compared ignoring case, so "ABC1" matches "abc1"; status 1 is
            // tracked on a match and 2 on a mismatch.
            result = fileMd5.equalsIgnoreCase(localfileMD5);
            if (result) {
                LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result + "\nfileMd5_server: " + fileMd5 + "\npatchMd5_server: " + patchMd5 + "\nfileMd5_locale: " + localfileMD5);
                setUpdateExtraData(1);
            } else {
                LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result + "\nfileMd5_server: " + fileMd5 + "\npatchMd5_server: " + patchMd5 + "\nfileMd5_locale: " + localfileMD5);
                setUpdateExtraData(2);
            }
            return  result;
        } else {
            // Patch mode needs two matches: the downloaded patch against patchMd5, then the
            // patched APK against fileMd5, so fileMd5 describes the final APK in both modes.
            result = patchMd5.equalsIgnoreCase(MD5.fileCheckSum(targetPatchPath));
            if (result) {
                boolean result2 = fileMd5.equalsIgnoreCase(localfileMD5);
                if (result2) {
                    LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localfileMD5);
                    setUpdateExtraData(1);
                } else {
                    LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result2 + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localfileMD5);
                    setUpdateExtraData(2);
                }
                return result2;
            } else {
                LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result + "\nfileMd5_server: " + fileMd5 + "\nfileMd5_locale: " + localfileMD5);
                setUpdateExtraData(2);
                return result;
            }
        }
    }

    /**
     * Continue to process login.
     */
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        // Hands control back to the SDK's agreement and login flow; both the skip button and the
        // skippable confirm path call it.
        LCMSDK.checkAgreementAndLogin();
    }

    /**
     * download file.
     * @param processChangeListener process change listener.
     */
    public void download(ProcessChangeListener processChangeListener) {
        LCMLog.d(TAG, "Invoke download()");
        // Status 0 is tracked on every call, including the redirect types and the offline case
        // that returns early.
        setUpdateExtraData(0);
        mProcessChangeListener = processChangeListener;
        final ProcessChangeListener finalProcessChangeListener = processChangeListener;

        if (URL_TYPE_GOOGLE_PLAY == urlType || URL_TYPE_WEB_LINK == urlType) {
            // Called synchronously on the caller's thread; positiveButtonClickProcess treats (1,
            // 1) as a finished download.
            finalProcessChangeListener.onProcessChange(1, 1);
        } else {
            // When offline this returns without calling the listener, so no progress or error is
            // reported; the network callback from the constructor can start the service later.
            if (!NetworkUtils.getInstance(mActivity).isOnline()) {
                return;
            }
            // Only downloadUrl is checked for emptiness, even in patch mode, where patchUrl is the
            // URL actually used.
            if (!Utils.isEmpty(downloadUrl)) {
                final String tempDownloadUrl;
                final String tempFilePath;
                if (!isPatch()) {
                    tempDownloadUrl = downloadUrl;
                    tempFilePath = targetFilePath;
                } else {
                    tempDownloadUrl = patchUrl;
                    tempFilePath = targetPatchPath;
                }
                asyncGetFileSizeFromUrl(tempDownloadUrl, new OnGetFileSize() {
                    @Override
                    public void onGetFileSize(int expectedFileSize) {
                        String checkFileSize;
                        final File localFile = new File(tempFilePath);
                        // A missing path gives 0. Example with expectedFileSize 1000: a local 600
                        // resumes, a local 1000 goes to the MD5 check, and a local 1200 is deleted
                        // and downloaded again.
                        final int localFileSize = localFile.isFile() ? (int) localFile.length() : 0;
                        checkFileSize = "Compare file size.\nlocalFileSize: " + localFileSize + "\nexpectedFileSize: " + expectedFileSize;
                        LCMLog.d(TAG, checkFileSize);
                        if (localFile.isFile()) {//  本地存在文件。
                            LCMLog.d(TAG, "File exists");
                            // If the server gave no length, expectedFileSize is -1 (or 0 after an
                            // error), so any existing file counts as larger and is deleted.
                            if (localFileSize <= expectedFileSize) {
                                if (localFileSize != expectedFileSize) {
                                    LCMLog.d(TAG, "Local file size < expected file size, continue download");

                                } else {
                                    // A complete file is present, so the network callback is
                                    // removed to stop it starting a second download.
                                    NetWorkConnectionChangeReceiver.setOnGetNetworkState(null);//  清掉。
                                    boolean checkRes = checkMd5();
                                    if (checkRes) {
                                        LCMLog.d(TAG, "Local file size == expected file size, and check MD5 success, return!You can install it now!");
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Posted to the UI thread because this callback runs
                                                // on the size-fetch thread, and the listener updates
                                                // views; equal sizes make it take the completion
                                                // path.
                                                finalProcessChangeListener.onProcessChange(localFileSize, localFileSize);
                                            }
                                        });
                                        return;
                                    } else {
                                        LCMLog.d(TAG, "Local file size == expected file size, but check MD5 failure, delete and download again!");
                                        // In patch mode the run stops here and restarts as a full
                                        // APK download; otherwise it falls through and downloads
                                        // the same file again from scratch.
                                        localFile.delete();
                                        if (isPatch()) {
                                            downloadFullApk();
                                            return;
                                        }
                                    }
                                }
                            } else {
                                LCMLog.d(TAG, "Local file size > expected file size, delete and download again");
                                localFile.delete();
                            }
                        }
                        LCMLog.d(TAG, "Do download");
                        // Reached for a missing file, a partial file, an oversize file after
                        // deletion, or a failed full-APK check; the service gets the chosen URL
                        // and save path.
                        Intent intent = new Intent(mActivity, DownloadService.class);
                        intent.putExtra("KeyDownloadURL", tempDownloadUrl);
                        intent.putExtra("KeyDownloadPATH", tempFilePath);
                        mActivity.startService(intent);
                    }
                });
            } else {
                LCMLog.e(TAG, "Download url is empty.");
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    /**
     * Get file path.
     * @return string type file path.
     */
    public String getTargetFilePath() {
        return targetFilePath;
    }

    /**
     *  Get url type.
     *  @return url type.
     */
    public int getUrlType() {
        return urlType;
    }

    /**
     * install the update file.
     * @param activity activity.
     */
    public void install(Activity activity) {
        LCMLog.d(TAG, "Invoke install()");
        // urlType 0 opens the store and 2 opens the browser, each tracked as status 3 or 4 after
        // the redirect; 1 and any other value install the downloaded APK.
        switch (urlType) {
            case URL_TYPE_GOOGLE_PLAY:
                //Google Play
                redirectToMarket(activity);
                setUpdateExtraData(3);
                break;
            case URL_TYPE_WEB_LINK:
                //Web Link
                redirectToBrowser(activity);
                setUpdateExtraData(4);
                break;
            default:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    installApk(activity);
                } else {
                    // From API 26, installing needs the unknown-sources permission; without it the
                    // settings screen for this package is opened, and installApk is still called
                    // right after.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        installApk(activity);
                    } else {
                        installApk(activity);
                    }
                }
                break;
        }
    }

    /**
     * If can skip.
     * @return true - allow user to cancel/skip the upgrade process.
     */
    public boolean isCanSkip() {
        return canSkip;
    }

    /**
     * Set file path.
     * @param targetFilePath target file path.
     */
    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    /**
     * Show default dialog.
     */
    public void showDefaultUI() {
        LCMLog.d(TAG, "showDefaultUI()");
        LCMLog.d(TAG, "canSkip:" + canSkip);

        DialogInterface.OnClickListener negativeButtonOnClickListener = null;
        DialogInterface.OnClickListener positiveButtonOnClickListener;
        //case 1: 用户选择“跳過不更新”按钮则继续进游戏或切换账号等流程
        if (canSkip) {
            negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Negative button clicked");
                    LCMUpdateDialog.getInstance(mActivity).dismiss();
                    continueProcessing();
                }
            };
        }

        //case 2: 用户选择“确定”按钮，开始下载并显示下载进度
        positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Positive button clicked");
                positiveButtonClickProcess();
            }
        };

        //case 3: /*如果下载服务任务没有结束*/
        final DialogInterface.OnClickListener finalNegativeButtonOnClickListener = negativeButtonOnClickListener;
        final DialogInterface.OnClickListener finalPositiveButtonOnClickListener = positiveButtonOnClickListener;
        LCMLog.d(TAG, "DownloaderThread.isAlive:" + DownloaderThread.isAlive);
        // When skipping is allowed and DownloaderThread.isAlive reports a running download, no
        // dialog is shown: positiveButtonClickProcess dismisses and continues at once while
        // reattaching a progress listener.
        if (canSkip && DownloaderThread.isAlive) {
            positiveButtonClickProcess();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown on the UI thread because showDefaultUI may be called from another
                    // thread; the negative listener is null when skipping is not allowed.
                    LCMUpdateDialog.getInstance(mActivity).showDialog(null, description, null, finalPositiveButtonOnClickListener, null, finalNegativeButtonOnClickListener, false);
                    LCMUpdateDialog.getInstance(mActivity).setInstallBtnOnClick(new View.OnClickListener() {//实际下载成功时才有意义
                        @Override
                        public void onClick(View v) {
                            // The install button reruns install, so a redirect or install can be
                            // tried again after the first attempt.
                            install(mActivity);
                        }
                    });
                }
            });
        }
    }


    @Override
    public String toString() {
        // Lists the main update fields for logging; the patch fields and paths other than
        // targetFilePath are left out.
        return "{targetAppVersion:" + targetAppVersion + ", downloadUrl:" + downloadUrl
            + ", canSkip:" + canSkip + ", urlType:" + urlType
            + ", fileMd5:" + fileMd5 + ", description:" + description
            + ", targetFilePath:" + targetFilePath + "}";
    }

    // Receives the content length from asyncGetFileSizeFromUrl, -1 when unknown or 0 after an
    // error, on the worker thread.
    private interface OnGetFileSize {
        void onGetFileSize(int size);
    }

    /**
     * process change listener.
     */
    public interface ProcessChangeListener {

        /**
         * Called with an LCMError; in positiveButtonClickProcess only the download-error code
         * leads to a toast.
         */
        void onError(LCMError error);
        /**
         * 更新包下载进度变化。
         * @param totalSates 总进度。
         * @param downloadedSates 已下载进度。
         */
        void onProcessChange(long totalSates, long downloadedSates);
    }

    /**
     * 强制更新过程中的响应状态。包括开始下载，结束下载(成功/失败)，跳转到Play，应用商店，浏览器跳转。
     */
    class ForceUpdateProcess {
        /**
         * 开始下载。
         */
        public static final int FORCE_UPDATE_START_DOWNLOAD = 0;
        /**
         * 下载完成，成功。
         */
        public static final int UPDATE_END_DOWNLOAD_COMPLETED_SUCCESS = 1;
        /**
         * 下载完成，失败。
         */
        public static final int UPDATE_END_DOWNLOAD_COMPLETED_FAIL = 2;
        /**
         * 因为是Google Play，重定向至Google Play。
         */
        public static final int UPDATE_END_DOWNLOAD_REDIRCT_TO_MARKET = 3;
        /**
         * 浏览器跳转。
         */
        public static final int UPDATE_END_DOWNLOAD_WEB_LINK = 4;

    }

}
