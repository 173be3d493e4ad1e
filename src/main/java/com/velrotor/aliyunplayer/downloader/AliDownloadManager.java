/*
 * Holds one shared AliMediaDownloader for the plugin and relays its prepared, progress, error and
 * completion events to the JS callback stored by setDownLoadCallback. init must run before
 * getAliDownloader returns anything but null. init builds the downloader, points it at the
 * directory from getVideoOutputPath and registers this object as all four listeners. initService
 * works separately: it copies the "encrypt" asset folder to app storage and, once the copy
 * succeeds, hands the encryptedApp.dat path inside it to PrivateService.
 */
package com.velrotor.aliyunplayer.downloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.private_service.PrivateService;
import com.velrotor.aliyunplayer.util.CallbackUtil;
import com.velrotor.aliyunplayer.widget.Common;
import com.velrotor.aliyunplayer.widget.FileUtils;
import com.velrotor.aliyunplayer.widget.GlobalPlayerConfig;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AliDownloadManager implements AliMediaDownloader.OnPreparedListener,
        AliMediaDownloader.OnProgressListener, AliMediaDownloader.OnErrorListener,
        AliMediaDownloader.OnCompletionListener {

    private static AliDownloadManager instance = null;
    private AliDownloadManager() {}

    /**
     * Creates the single instance lazily; the second check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static AliDownloadManager getInstance() {
        if (instance == null) {
            synchronized (AliDownloadManager.class) {
                if (instance == null) {
                    instance = new AliDownloadManager();
                }
            }
        }
        return instance;
    }

    private AliMediaDownloader mAliDownloader = null;

    /**
     * Stays null until setDownLoadCallback runs; each event passes along whatever value it holds
     * at that moment.
     */
    private UniJSCallback mEventCallback = null;

    private Map<String, AliMediaDownloader> mDownloaderMap = new HashMap<>();

    public void initService(Context context, String verifyFile){
        // The flag is set only in the copy's success callback, so after a failed copy a later call
        // tries the copy again.
        if(!mIsInitService){
            final String encryptPath = FileUtils.getDir(context) + GlobalPlayerConfig.ENCRYPT_DIR_PATH;
            Common common = Common.getInstance(context);
            common.copyAssetsToSD("encrypt", encryptPath).setFileOperateCallback(new Common.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    //设置加密文件地址
                    PrivateService.initService(context, encryptPath+"encryptedApp.dat");
                    mIsInitService = true;
                }

                @Override
                public void onFailed(String error) {
                    // A failed copy is only shown as a short toast, and PrivateService is left
                    // uninitialised.
                    Toast.makeText(context, "encrypt copy error : " + error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private boolean mIsInitService = false;
    public void init(Context context) {
        // Each call builds a fresh downloader and drops the reference to the previous one;
        // AliDownloaderModule.release relies on this after releasing the old one.
        mAliDownloader = AliDownloaderFactory.create(context);
        mAliDownloader.setSaveDir(getVideoOutputPath(context));
        mAliDownloader.setOnPreparedListener(this);
        mAliDownloader.setOnProgressListener(this);
        mAliDownloader.setOnErrorListener(this);
        mAliDownloader.setOnCompletionListener(this);
    }

    /**
     * Builds /storage/emulated/0/Android/data/<pkg>/apps/<pkg>/doc/ from the app's package name
     * and creates the folders if they are absent; for com.example.app that is
     * .../Android/data/com.example.app/apps/com.example.app/doc/.
     */
    public String getVideoOutputPath(Context context) {
        String appPkgName = "";
        String dirName = "";
        String file = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            dirName = context.getApplicationInfo().packageName;
            appPkgName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 输出保存文件
        file = "/storage/emulated/0/Android/data/"+appPkgName+"/apps/"+dirName+"/doc/";

        File dir = new File(file);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return file;
    }

    public AliMediaDownloader getAliDownloader() {
        return mAliDownloader;
    }

    public void setDownLoadCallback(UniJSCallback callback) {
        mEventCallback = callback;
    }

    /**
     * The media info goes out as fastjson JSON under the "onPrepared" event name.
     */
    @Override
    public void onPrepared(MediaInfo mediaInfo) {
        CallbackUtil.onKeepAliveCallback("onPrepared", JSON.toJSON(mediaInfo), mEventCallback);
    }

    @Override
    public void onDownloadingProgress(int progress) {
        CallbackUtil.onKeepAliveCallback("onDownloadingProgress", progress, mEventCallback);
    }

    @Override
    public void onProcessingProgress(int progress) {
        CallbackUtil.onKeepAliveCallback("onProcessingProgress", progress, mEventCallback);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        CallbackUtil.onKeepAliveCallback("onError", JSON.toJSON(errorInfo), mEventCallback);
    }

    @Override
    public void onCompletion() {
        // The payload is the finished file's path, read from the shared downloader.
        CallbackUtil.onKeepAliveCallback("onCompletion", mAliDownloader.getFilePath(), mEventCallback);
    }
}
