/*
 * Wraps one AliMediaDownloader for a single video and remembers its source, media info and latest
 * progress, so getDownloadInfo can report a snapshot at any time. Each downloader event updates
 * that state and is forwarded to the OnZMAliyunDownloadListener as a JSON object. The object is
 * tagged with the videoId once onPrepared has supplied the media info. The save directory is a
 * static shared by all instances, and every constructor call overwrites it.
 */
package com.velrotor.aliyunplayer.downloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidSts;

public class ZMAliyunDownloader implements AliMediaDownloader.OnPreparedListener,
        AliMediaDownloader.OnProgressListener, AliMediaDownloader.OnErrorListener,
        AliMediaDownloader.OnCompletionListener {

    /**
     * Static, so each new instance or setSaveDir call changes what getSaveDir returns everywhere;
     * empty selects the package default.
     */
    private static String sSaveDir = "";
    private VidSts mVidSts = null;
    /**
     * Null until onPrepared, so events that come earlier carry no videoId.
     */
    private MediaInfo mMediaInfo = null;

    /**
     * The last values the downloader reported; both stay 0 until the first progress event.
     */
    private int mDownloadingProgress = 0;
    private int mProcessingProgress = 0;

    private AliMediaDownloader mDownloader = null;

    private OnZMAliyunDownloadListener mDownloadListener;
    public ZMAliyunDownloader(Context context, OnZMAliyunDownloadListener downloadListener, String saveDir){
        mDownloadListener = downloadListener;
        // Overwrites the shared directory even when saveDir is empty, which sends getSaveDir back
        // to the package default.
        sSaveDir = saveDir;
        mDownloader = AliDownloaderFactory.create(context);
        // sSaveDir was just set, so this gives that directory, or the package default when it is
        // empty.
        mDownloader.setSaveDir(getSaveDir(context));
        mDownloader.setOnPreparedListener(this);
        mDownloader.setOnProgressListener(this);
        mDownloader.setOnErrorListener(this);
        mDownloader.setOnCompletionListener(this);
    }

    public void prepare(VidSts vidSts){
        if(vidSts != null){
            // The source is kept so that getDownloadInfo can echo it back.
            mVidSts = vidSts;
            mDownloader.prepare(vidSts);
        }
    }

    public void setSaveDir(String saveDir){
        // Changes only the shared static; this instance's downloader keeps the directory it was
        // given in the constructor.
        sSaveDir = saveDir;
    }

    public void selectItem(int index){
        mDownloader.selectItem(index);
    }

    public void updateSource(VidSts vidSts){
        if(vidSts != null){
            mVidSts = vidSts;
            mDownloader.updateSource(vidSts);
        }
    }

    public void start(){
        mDownloader.start();
    }

    public void stop(){
        mDownloader.stop();
    }

    public void deleteFile(){
        mDownloader.deleteFile();
    }

    public void release(){
        mDownloader.release();
    }

    public JSONObject getDownloadInfo(){
        JSONObject info = new JSONObject();
        // The source and media info entries hold whatever has been stored so far, which is null
        // before prepare or onPrepared.
        info.put("vidSts", JSON.toJSON(mVidSts));
        info.put("mediaInfo", JSON.toJSON(mMediaInfo));
        info.put("downloadingProgress", mDownloadingProgress);
        info.put("processingProgress", mProcessingProgress);
        return info;
    }

    @Override
    public void onPrepared(MediaInfo mediaInfo){
        mMediaInfo = mediaInfo;
        if(mDownloadListener != null){
            mDownloadListener.onEvent("onPrepared", JSON.toJSON(mediaInfo));
        }
    }

    @Override
    public void onDownloadingProgress(int progress){
        mDownloadingProgress = progress;
        if(mDownloadListener != null){
            // For example, 42 percent on a prepared video sends {"videoId": <id>,
            // "downloadingProgress": 42}.
            JSONObject info = new JSONObject();
            if(mMediaInfo != null){
                info.put("videoId", mMediaInfo.getVideoId());
            }
            info.put("downloadingProgress", mDownloadingProgress);
            mDownloadListener.onEvent("onDownloadingProgress", info);
        }
    }

    @Override
    public void onProcessingProgress(int progress){
        mProcessingProgress = progress;
        if(mDownloadListener != null){
            JSONObject info = new JSONObject();
            if(mMediaInfo != null){
                info.put("videoId", mMediaInfo.getVideoId());
            }
            info.put("processingProgress", mProcessingProgress);
            mDownloadListener.onEvent("onProcessingProgress", info);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo){
        // Errors are not stored, so getDownloadInfo never shows them.
        if(mDownloadListener != null){
            JSONObject info = new JSONObject();
            if(mMediaInfo != null){
                info.put("videoId", mMediaInfo.getVideoId());
            }
            info.put("errorInfo", JSON.toJSON(errorInfo));
            mDownloadListener.onEvent("onError", info);
        }
    }

    @Override
    public void onCompletion(){
        if(mDownloadListener != null){
            JSONObject info = new JSONObject();
            if(mMediaInfo != null){
                info.put("videoId", mMediaInfo.getVideoId());
            }
            // The file path is read from the downloader when completion fires.
            info.put("filePath", mDownloader.getFilePath());
            mDownloadListener.onEvent("onCompletion", info);
        }
    }

    /**
     * A non-empty static sSaveDir always wins. Otherwise, for com.example.app this gives
     * /storage/emulated/0/Android/data/com.example.app/apps/com.example.app/doc/AliyunDownloadDir,
     * without creating it.
     */
    public static String getSaveDir(Context context){
        String appPkgName = "";
        String dirName = "";
        String file = "";
        if (sSaveDir.length() > 0){
            return sSaveDir;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            dirName = context.getApplicationInfo().packageName;
            appPkgName = packageInfo.packageName;
        } catch (Exception e) {
            // When the lookup throws, both names stay empty, giving
            // /storage/emulated/0/Android/data//apps//doc/AliyunDownloadDir.
            e.printStackTrace();
        }

        // 输出保存文件
        file = "/storage/emulated/0/Android/data/"+appPkgName+"/apps/"+dirName+"/doc/AliyunDownloadDir";
        return file;
    }

    /**
     * Implemented by ZMAliyunDownloadManager; event is the callback name, such as onPrepared or
     * onCompletion, and data is the matching JSON payload.
     */
    public interface OnZMAliyunDownloadListener {
        void onEvent(String event, Object data);
    }
}
