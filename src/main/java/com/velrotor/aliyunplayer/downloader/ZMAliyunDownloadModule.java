/*
 * Maps the uni-app JS download API onto the ZMAliyunDownloadManager singleton and passes along the
 * vid that selects one download on each call. getSaveDir and getDownloadList run off the UI thread
 * so they can return values to JS directly. The other methods return nothing and report through
 * the callback given to setDownLoadCallback.
 */
package com.velrotor.aliyunplayer.downloader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.downloader.AliDownloaderFactory;
import com.velrotor.aliyunplayer.util.ZMUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ZMAliyunDownloadModule extends UniModule {
    /**
     * 初始化
     */
    @UniJSMethod()
    public void initService(String verifyFile) {

        ZMAliyunDownloadManager downloadManager = ZMAliyunDownloadManager.getInstance();
        downloadManager.initService(mUniSDKInstance.getContext(), verifyFile);
    }

    @UniJSMethod()
    public void setDownLoadCallback(UniJSCallback eventCallback) {
        ZMUtil.showAuthState(mWXSDKInstance.getContext());
        ZMAliyunDownloadManager.getInstance().setDownLoadCallback(eventCallback);
    }

    @UniJSMethod()
    public void setSaveDir(String saveDir) {
        ZMAliyunDownloadManager.getInstance().setSaveDir(saveDir);
    }

    @UniJSMethod(uiThread = false)
    public String getSaveDir() {
        // Reads ZMAliyunDownloader's static directory, which holds the value given to the most
        // recently created downloader, so a setSaveDir not yet followed by a prepare does not show
        // here.
        return ZMAliyunDownloader.getSaveDir(mWXSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public JSONArray getDownloadList() {
        return ZMAliyunDownloadManager.getInstance().getDownloadList();
    }

    @UniJSMethod()
    public void prepare(JSONObject vidSts) {
        ZMAliyunDownloadManager.getInstance().prepare(mWXSDKInstance.getContext(), vidSts);
    }

    @UniJSMethod()
    public void selectItem(String vid, int index) {
        ZMAliyunDownloadManager.getInstance().selectItem(vid, index);
    }

    @UniJSMethod()
    public void updateSource(JSONObject vidSts) {
        // Routed to the manager's prepare, which already updates the source when a downloader
        // exists for the vid.
        ZMAliyunDownloadManager.getInstance().prepare(mWXSDKInstance.getContext(), vidSts);
    }

    @UniJSMethod()
    public void start(String vid) {
        ZMAliyunDownloadManager.getInstance().start(vid);
    }

    @UniJSMethod()
    public void stop(String vid) {
        ZMAliyunDownloadManager.getInstance().stop(vid);
    }

    @UniJSMethod()
    public void delete(String vid) {
        ZMAliyunDownloadManager.getInstance().delete(vid);
    }

    @UniJSMethod()
    public void deleteFile(String vid) {
        ZMAliyunDownloadManager.getInstance().deleteFile(vid);
    }

    @UniJSMethod()
    public void deleteFile2(String saveDir, String vid, String quality, int format) {
        AliDownloaderFactory.deleteFile(saveDir, vid, quality, format);
        // The factory call's result is dropped; the manager then stops the vid's own downloader,
        // deletes through it and removes it from the list, if one exists.
        ZMAliyunDownloadManager.getInstance().deleteFile(vid);
    }
}
