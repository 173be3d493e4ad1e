/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): a VOD downloader.
 * Nothing can be fetched: a download is a run of progress reports ending in an empty file.
 *
 * prepare, selectItem, start and stop are posted to the main looper in call order and act on what
 * they find when they run. prepare gives four items (TYPE_VOD, indexes 0-3: FD, LD, SD, HD, all
 * mp4, size unknown). start, once an item is selected: the save dir is made if missing, then
 * onDownloadingProgress 20 at once and 40, 60, 80, 100 each 100 ms after the one before, then
 * 100 ms later onProcessingProgress 100, the empty file <saveDir>/<vid>_<definition>.<format> and
 * onCompletion. Error codes: 1 not prepared (or no vid), 3 no item with that index or none
 * selected, 4 save dir can't be made or written.
 */
package com.aliyun.downloader;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AliMediaDownloader {

    public interface OnPreparedListener {
        void onPrepared(MediaInfo mediaInfo);
    }

    public interface OnProgressListener {
        void onDownloadingProgress(int percent);

        void onProcessingProgress(int percent);
    }

    public interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private static final int ERROR_NOT_PREPARED = 1;
    private static final int ERROR_NO_ITEM = 3;
    private static final int ERROR_SAVE_DIR = 4;

    private static final String[] DEFINITIONS = {"FD", "LD", "SD", "HD"};
    private static final long STEP_MS = 100;
    // Steps 1-5 are downloading progress 20-100, step 6 is processing and the file.
    private static final int LAST_STEP = 6;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReleased = false;
    private String mSaveDir = null;
    private Object mSource = null;
    private MediaInfo mMediaInfo = null;
    private TrackInfo mItem = null;
    private int mStep = 0;
    private boolean mRunning = false;

    private OnPreparedListener mOnPreparedListener = null;
    private OnProgressListener mOnProgressListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnCompletionListener mOnCompletionListener = null;

    private final Runnable mNextStep = new Runnable() {
        @Override
        public void run() {
            if (!mReleased) {
                step();
            }
        }
    };

    AliMediaDownloader() {
    }

    public void setSaveDir(String saveDir) {
        mSaveDir = saveDir;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnProgressListener(OnProgressListener l) {
        mOnProgressListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void prepare(VidSts source) {
        prepare(source, source.getVid());
    }

    public void prepare(VidAuth source) {
        prepare(source, source.getVid());
    }

    // Only the credentials change: the prepared items and the file name stay.
    public void updateSource(VidSts source) {
        mSource = source;
    }

    public void updateSource(VidAuth source) {
        mSource = source;
    }

    public void selectItem(final int index) {
        post(new Runnable() {
            @Override
            public void run() {
                TrackInfo item = null;
                if (mMediaInfo != null) {
                    for (TrackInfo t : mMediaInfo.getTrackInfos()) {
                        if (t.getIndex() == index) {
                            item = t;
                        }
                    }
                }
                if (item == null) {
                    reportError(ERROR_NO_ITEM, "no item with index " + index);
                    return;
                }
                if (item != mItem) {
                    mHandler.removeCallbacks(mNextStep);
                    mRunning = false;
                    mStep = 0;
                }
                mItem = item;
            }
        });
    }

    // Goes on from where stop left off; after a completion it downloads again.
    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mRunning) {
                    return;
                }
                if (mMediaInfo == null) {
                    reportError(ERROR_NOT_PREPARED, "not prepared");
                    return;
                }
                if (mItem == null) {
                    reportError(ERROR_NO_ITEM, "no item selected");
                    return;
                }
                File dir = mSaveDir != null ? new File(mSaveDir) : null;
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite()) {
                    reportError(ERROR_SAVE_DIR, "can't write save dir: " + mSaveDir);
                    return;
                }
                if (mStep >= LAST_STEP) {
                    mStep = 0;
                }
                mRunning = true;
                step();
            }
        });
    }

    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mNextStep);
                mRunning = false;
            }
        });
    }

    // Nothing is reported after this; events still waiting are dropped.
    public void release() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    // Deletes the file of the selected item now, whether or not the download got that far.
    public void deleteFile() {
        String path = getFilePath();
        if (!mReleased && path != null) {
            new File(path).delete();
        }
    }

    // Where the selected item is (or will be) saved; null until prepared and an item selected.
    public String getFilePath() {
        if (mMediaInfo == null || mItem == null || mSaveDir == null) {
            return null;
        }
        return AliDownloaderFactory.fileOf(mSaveDir, mMediaInfo.getVideoId(), mItem.getVodDefinition(), mItem.getVodFormat()).getPath();
    }

    private void prepare(Object source, final String vid) {
        mSource = source;
        post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mNextStep);
                mRunning = false;
                mStep = 0;
                mItem = null;
                mMediaInfo = null;
                if (TextUtils.isEmpty(vid)) {
                    reportError(ERROR_NOT_PREPARED, "no vid");
                    return;
                }
                MediaInfo info = new MediaInfo();
                info.setVideoId(vid);
                for (int i = 0; i < DEFINITIONS.length; i++) {
                    TrackInfo item = new TrackInfo();
                    item.setIndex(i);
                    item.setType(TrackInfo.Type.TYPE_VOD);
                    item.setVodDefinition(DEFINITIONS[i]);
                    item.setVodFormat("mp4");
                    info.getTrackInfos().add(item);
                }
                mMediaInfo = info;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(info);
                }
            }
        });
    }

    private void step() {
        mStep++;
        if (mStep < LAST_STEP) {
            if (mOnProgressListener != null) {
                mOnProgressListener.onDownloadingProgress(mStep * 20);
            }
            mHandler.postDelayed(mNextStep, STEP_MS);
            return;
        }
        mRunning = false;
        if (mOnProgressListener != null) {
            mOnProgressListener.onProcessingProgress(100);
        }
        try {
            new FileOutputStream(getFilePath()).close();
        } catch (IOException e) {
            reportError(ERROR_SAVE_DIR, "can't write " + getFilePath());
            return;
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion();
        }
    }

    private void post(final Runnable r) {
        if (mReleased) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased) {
                    r.run();
                }
            }
        });
    }

    private void reportError(int code, String msg) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(new ErrorInfo(code, msg));
        }
    }
}
