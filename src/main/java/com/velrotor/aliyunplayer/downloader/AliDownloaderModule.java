/*
 * Exposes the shared AliDownloadManager downloader to uni-app JS as one method per step: set the
 * save directory, prepare or update a VidSts or VidAuth source, pick a track, start, stop, release
 * and delete. Each of these fetches the downloader from AliDownloadManager and silently does
 * nothing while it is null, that is, until AliDownloadManager.init has run. Sources arrive as JSON
 * and fastjson maps them onto VidSts or VidAuth. The setOn...Listener methods swap the manager's
 * own listeners for ones that report to a per-call callback. initService goes to
 * ZMAliyunDownloadManager's service setup.
 */
package com.velrotor.aliyunplayer.downloader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.velrotor.aliyunplayer.util.CallbackUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AliDownloaderModule extends UniModule {
    /**
     * 初始化
     */
    @UniJSMethod()
    public void initService(String verifyFile) {
        ZMAliyunDownloadManager downloadManager = ZMAliyunDownloadManager.getInstance();
        // Copies the encrypt assets and initialises PrivateService with verifyFile + ".dat"; once
        // one copy has succeeded, later calls do nothing.
        downloadManager.initService(mUniSDKInstance.getContext(), verifyFile);
    }

    @UniJSMethod()
    public void setDownLoadCallback(UniJSCallback eventCallback) {
        // Events from the manager's own listeners go to this callback unless a setOn...Listener
        // call below has replaced that listener.
        AliDownloadManager.getInstance().setDownLoadCallback(eventCallback);
    }

    @UniJSMethod()
    public void setSaveDir(String saveDir) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            // Affects only the current downloader; after release a new one starts again with the
            // directory from getVideoOutputPath.
            aliDownloader.setSaveDir(saveDir);
        }
    }

    /**
     * 准备
     */
    @UniJSMethod()
    public void prepare(JSONObject vidSts) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null && vidSts != null) {
            // fastjson maps the JSON fields onto VidSts; a null object is skipped, so neither
            // prepare nor an onPrepared event happens.
            aliDownloader.prepare(JSON.toJavaObject(vidSts, VidSts.class));
        }
    }

    /**
     * 准备
     */
    @UniJSMethod()
    public void prepareWithVidAuth(JSONObject vidAuth) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null && vidAuth != null) {
            // Same as prepare, but the source is a VidAuth.
            aliDownloader.prepare(JSON.toJavaObject(vidAuth, VidAuth.class));
        }
    }

    @UniJSMethod()
    public void selectItem(int index) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            // index picks a track from the MediaInfo reported in onPrepared; no range check is
            // done here.
            aliDownloader.selectItem(index);
        }
    }

    @UniJSMethod()
    public void updateSource(JSONObject vidSts) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null && vidSts != null) {
            // Hands the new VidSts to the current downloader without a new prepare call.
            aliDownloader.updateSource(JSON.toJavaObject(vidSts, VidSts.class));
        }
    }

    @UniJSMethod()
    public void updateSourceWithVidAuth(JSONObject vidAuth) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null && vidAuth != null) {
            aliDownloader.updateSource(JSON.toJavaObject(vidAuth, VidAuth.class));
        }
    }

    @UniJSMethod()
    public void start() {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            aliDownloader.start();
        }
    }

    @UniJSMethod()
    public void stop() {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            aliDownloader.stop();
        }
    }

    @UniJSMethod()
    public void release() {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            aliDownloader.release();
            // A new downloader takes the released one's place, so later calls don't reach it.
            AliDownloadManager.getInstance().init(mUniSDKInstance.getContext().getApplicationContext());
        }
    }

    @UniJSMethod()
    public void deleteFile() {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            // Deletes through the current downloader, acting on whatever source it was last given.
            aliDownloader.deleteFile();
        }
    }

    @UniJSMethod()
    public void deleteFile2(String saveDir, String vid, String quality, int format, UniJSCallback callback) {
        // Needs no downloader instance: the file is found from saveDir, vid, quality and format,
        // and the int result goes to the callback only when one was given.
        int ret = AliDownloaderFactory.deleteFile(saveDir, vid, quality, format);
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    @UniJSMethod()
    public void setOnPreparedListener(UniJSCallback eventCallback) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            // Replaces the listener the manager registered in init, so "onPrepared" reaches
            // eventCallback instead of the manager's callback.
            aliDownloader.setOnPreparedListener(new AliMediaDownloader.OnPreparedListener() {
                @Override
                public void onPrepared(MediaInfo mediaInfo) {
                    CallbackUtil.onKeepAliveCallback("onPrepared", JSON.toJSON(mediaInfo), eventCallback);
                }
            });
        }
    }

    @UniJSMethod()
    public void setOnProgressListener(UniJSCallback eventCallback) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            // Download and processing progress both go to the same eventCallback, under separate
            // event names.
            aliDownloader.setOnProgressListener(new AliMediaDownloader.OnProgressListener() {
                @Override
                public void onDownloadingProgress(int progress) {
                    CallbackUtil.onKeepAliveCallback("onDownloadingProgress", progress, eventCallback);
                }

                @Override
                public void onProcessingProgress(int progress) {
                    CallbackUtil.onKeepAliveCallback("onProcessingProgress", progress, eventCallback);
                }
            });
        }
    }

    @UniJSMethod()
    public void setOnErrorListener(UniJSCallback eventCallback) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            aliDownloader.setOnErrorListener(new AliMediaDownloader.OnErrorListener() {
                @Override
                public void onError(ErrorInfo errorInfo) {
                    CallbackUtil.onKeepAliveCallback("onError", JSON.toJSON(errorInfo), eventCallback);
                }
            });
        }
    }

    @UniJSMethod()
    public void setOnCompletionListener(UniJSCallback eventCallback) {
        AliMediaDownloader aliDownloader = AliDownloadManager.getInstance().getAliDownloader();
        if (aliDownloader != null) {
            aliDownloader.setOnCompletionListener(new AliMediaDownloader.OnCompletionListener() {
                @Override
                public void onCompletion() {
                    // Reads the path from the downloader that was captured when this listener was
                    // set.
                    CallbackUtil.onKeepAliveCallback("onCompletion", aliDownloader.getFilePath(), eventCallback);
                }
            });
        }
    }

}
