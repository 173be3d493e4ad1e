/*
 * Keeps one ZMAliyunDownloader per video id so several downloads can run side by side, and funnels
 * all their events through onEvent to a single JS callback. prepare and updateSource either create
 * a downloader for an unknown vid and prepare it at once, or pass the new source to the existing
 * one. start, stop, selectItem, delete and deleteFile look up the downloader by vid and do nothing
 * for an unknown id. The save directory set here reaches only downloaders created afterwards.
 */
package com.velrotor.aliyunplayer.downloader;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.source.VidSts;
import com.aliyun.private_service.PrivateService;
import com.velrotor.aliyunplayer.util.CallbackUtil;
import com.velrotor.aliyunplayer.widget.Common;
import com.velrotor.aliyunplayer.widget.FileUtils;
import com.velrotor.aliyunplayer.widget.GlobalPlayerConfig;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ZMAliyunDownloadManager implements ZMAliyunDownloader.OnZMAliyunDownloadListener{

    private static ZMAliyunDownloadManager instance = null;
    private ZMAliyunDownloadManager() {}

    public static ZMAliyunDownloadManager getInstance() {
        if (instance == null) {
            synchronized (ZMAliyunDownloadManager.class) {
                if (instance == null) {
                    instance = new ZMAliyunDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Empty means no directory was chosen; it is passed to each new ZMAliyunDownloader, which then
     * falls back to its package default.
     */
    private String mSaveDir = "";

    /**
     * Shared by every downloader's events; setDownLoadCallback replaces it as a whole.
     */
    private UniJSCallback mEventCallback = null;

    /**
     * Keyed by vid; an entry lives from prepare or updateSource until delete or deleteFile removes
     * it.
     */
    private Map<String, ZMAliyunDownloader> mDownloaderMap = new HashMap<>();

    /**
     * An empty mSaveDir means no directory was set, so the external storage root +
     * "/AliyunDownloadDir" is used.
     */
    public String getSaveDir() {
        if (mSaveDir.length() > 0){
            return mSaveDir;
        }else{
            return Environment.getExternalStorageDirectory().toString()+"/AliyunDownloadDir";
        }
    }

    public void setDownLoadCallback(UniJSCallback callback) {
        mEventCallback = callback;
    }

    private boolean mIsInitService = false;
    public void initService(Context context, final String verifyFile){
        // The flag flips only in the copy's success callback, so a failed copy can be retried, and
        // a call made before the first copy finishes starts another copy.
        if(!mIsInitService){
            final String encryptPath = FileUtils.getDir(context) + GlobalPlayerConfig.ENCRYPT_DIR_PATH;
            Common common = Common.getInstance(context);
            common.copyAssetsToSD("encrypt", encryptPath).setFileOperateCallback(new Common.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    //设置加密文件地址
                    PrivateService.initService(context, encryptPath+ verifyFile +".dat");
                    mIsInitService = true;
                }

                @Override
                public void onFailed(String error) {
                    Toast.makeText(context, "encrypt copy error : " + error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * HashMap iteration order, not insertion order. Each entry is a snapshot of the source, media
     * info and both progress values. JS calls this off the UI thread, so it and the methods that
     * change the map hold the manager's lock.
     */
    public synchronized JSONArray getDownloadList(){
        JSONArray array = new JSONArray();
        Set<String> keys = mDownloaderMap.keySet();
        for (String key : keys) {
            ZMAliyunDownloader downloader = mDownloaderMap.get(key);
            if(downloader != null){
                array.add(downloader.getDownloadInfo());
            }
        }
        return array;
    }

    public synchronized void prepare(Context context, JSONObject vidSts){
        VidSts vidStsObj = JSON.toJavaObject(vidSts, VidSts.class);
        // A source without a vid is ignored, because the vid is the map key.
        if(vidStsObj != null && !TextUtils.isEmpty(vidStsObj.getVid())){
            ZMAliyunDownloader downloader = mDownloaderMap.get(vidStsObj.getVid());
            if (downloader == null){
                // The constructor stores mSaveDir statically in ZMAliyunDownloader, which also
                // changes what ZMAliyunDownloader.getSaveDir reports.
                downloader = new ZMAliyunDownloader(context, this, mSaveDir);
                mDownloaderMap.put(vidStsObj.getVid(), downloader);
                downloader.prepare(vidStsObj);
            }else{
                // A second prepare for a known vid does not restart preparation; it only hands
                // over the new source.
                downloader.updateSource(vidStsObj);
            }

        }
    }

    public void selectItem(String vid, int index){
        ZMAliyunDownloader downloader = mDownloaderMap.get(vid);
        if(downloader != null){
            downloader.selectItem(index);
        }
    }

    public synchronized void updateSource(Context context, JSONObject vidSts){
        VidSts vidStsObj = JSON.toJavaObject(vidSts, VidSts.class);
        if(vidStsObj != null && !TextUtils.isEmpty(vidStsObj.getVid())){
            ZMAliyunDownloader downloader = mDownloaderMap.get(vidStsObj.getVid());
            if(downloader != null){
                downloader.updateSource(vidStsObj);
            }else {
                // Same outcome as prepare with the branches in the opposite order: an unknown vid
                // gets a new downloader that is prepared at once.
                ZMAliyunDownloader downloader2 = new ZMAliyunDownloader(context, this, mSaveDir);
                mDownloaderMap.put(vidStsObj.getVid(), downloader2);
                downloader2.prepare(vidStsObj);
            }

        }
    }

    public void start(String vid){
        ZMAliyunDownloader downloader = mDownloaderMap.get(vid);
        if(downloader != null){
            downloader.start();
        }
    }

    public void stop(String vid){
        ZMAliyunDownloader downloader = mDownloaderMap.get(vid);
        if(downloader != null){
            downloader.stop();
        }
    }

    public synchronized void delete(String vid){
        ZMAliyunDownloader downloader = mDownloaderMap.get(vid);
        if(downloader != null){
            // Stops, releases, then drops the entry, so a later prepare for the same vid builds a
            // new downloader.
            downloader.stop();
            downloader.release();
            mDownloaderMap.remove(vid);
        }
    }

    public synchronized void deleteFile(String vid){
        ZMAliyunDownloader downloader = mDownloaderMap.get(vid);
        if(downloader != null){
            downloader.stop();
            // Removes the downloaded file and the map entry; a later prepare for the vid starts
            // from a new downloader.
            downloader.deleteFile();
            mDownloaderMap.remove(vid);
        }
    }

    @Override
    public void onEvent(String eventName, Object data) {
        // Every downloader's events end here, tagged by event name, with a payload that carries
        // the videoId once the media info is known.
        CallbackUtil.onKeepAliveCallback(eventName, data, mEventCallback);
    }

    public void setSaveDir(String saveDir){
        // Existing downloaders keep their directory; only the next one built in prepare or
        // updateSource receives this value.
        this.mSaveDir = saveDir;
    }
}
