/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): the player. Nothing
 * is fetched or decoded. It keeps what is set, answers it back, and reports through its listeners
 * what a player reports for what it is asked, always later, on the main looper.
 *
 * Commands (prepare, start, pause, stop, seekTo, reload, reset, snapshot, selectTrack,
 * addExtSubtitle) are posted to the main looper in call order and act on the state they find when
 * they run. States given to onStateChanged: 0 idle, 1 initialized, 2 prepared, 3 started, 4 paused,
 * 5 stopped, 7 error (6, completion, never comes: nothing plays to an end). Error codes:
 * 1 no data source (none set, or its uri, url or vid empty), 2 local file not found, 3 no track
 * with that index.
 */
package com.aliyun.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.LiveSts;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidMps;
import com.aliyun.player.source.VidSts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliPlayer implements IPlayer {

    public enum Status {
        Valid, Invalid, Pending
    }

    public interface OnVerifyTimeExpireCallback {
        Status onVerifySts(StsInfo stsInfo);

        Status onVerifyAuth(VidAuth vidAuth);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_STARTED = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_ERROR = 7;

    private static final int ERROR_NO_SOURCE = 1;
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_NO_TRACK = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReleased = false;
    private int mState = STATE_IDLE;

    private Object mSource = null;
    private MediaInfo mMediaInfo = null;
    // The still image a local file decoded to: the one frame there is.
    private Bitmap mFrame = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private boolean mRenderingStarted = false;
    private final Map<TrackInfo.Type, TrackInfo> mSelectedTracks = new HashMap<>();
    private final List<String> mExtSubtitles = new ArrayList<>();
    private final Map<Integer, Boolean> mExtSubtitleEnabled = new HashMap<>();

    // Play position in ms at mPositionSince (uptime); it moves on only while started.
    private long mPosition = 0;
    private long mPositionSince = 0;

    private boolean mAutoPlay = false;
    private boolean mLoop = false;
    private boolean mMute = false;
    private float mSpeed = 1.0f;
    private float mVolume = 1.0f;
    private MirrorMode mMirrorMode = MirrorMode.MIRROR_MODE_NONE;
    private RotateMode mRotateMode = RotateMode.ROTATE_0;
    private ScaleMode mScaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private String mPlayerName = "";
    private String mTraceId = null;
    private PlayerConfig mConfig = new PlayerConfig();
    private CacheConfig mCacheConfig = new CacheConfig();

    // Kept as set; nothing here reads them.
    private Surface mSurface = null;
    private boolean mHardwareDecoder = true;
    private FilterConfig mFilterConfig = null;
    private final Map<String, FilterConfig.FilterOptions> mFilterOptions = new HashMap<>();
    private final Map<String, Boolean> mFilterInvalid = new HashMap<>();
    private String mCustomEvent = null;
    private final Map<Integer, Integer> mStreamDelayTimes = new HashMap<>();
    private int[] mVideoTag = null;
    private int mVideoBackgroundColor = 0;
    private int mMaxAccurateSeekDelta = 0;
    private int mDefaultBandWidth = 0;
    private boolean mFastStart = false;
    private IPResolveType mIPResolveType = IPResolveType.IpResolveWhatEver;
    private StsInfo mStsInfo = null;
    private VidAuth mVidAuth = null;
    private OnVerifyTimeExpireCallback mVerifyTimeExpireCallback = null;

    private OnCompletionListener mOnCompletionListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnInfoListener mOnInfoListener = null;
    private OnLoadingStatusListener mOnLoadingStatusListener = null;
    private OnPreparedListener mOnPreparedListener = null;
    private OnRenderingStartListener mOnRenderingStartListener = null;
    private OnReportEventListener mOnReportEventListener = null;
    private OnSeekCompleteListener mOnSeekCompleteListener = null;
    private OnSnapShotListener mOnSnapShotListener = null;
    private OnStateChangedListener mOnStateChangedListener = null;
    private OnSubtitleDisplayListener mOnSubtitleDisplayListener = null;
    private OnTrackChangedListener mOnTrackChangedListener = null;
    private OnTrackReadyListener mOnTrackReadyListener = null;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;

    private final Runnable mPositionTick = new Runnable() {
        @Override
        public void run() {
            if (mReleased || mState != STATE_STARTED) {
                return;
            }
            reportPosition();
            schedulePositionTick();
        }
    };

    AliPlayer() {
    }

    // region sources

    public void setDataSource(UrlSource source) {
        mSource = source;
    }

    public void setDataSource(VidSts source) {
        mSource = source;
    }

    public void setDataSource(VidAuth source) {
        mSource = source;
    }

    public void setDataSource(VidMps source) {
        mSource = source;
    }

    public void setDataSource(LiveSts source) {
        mSource = source;
    }

    public void updateStsInfo(StsInfo stsInfo) {
        mStsInfo = stsInfo;
    }

    public void updateVidAuth(VidAuth vidAuth) {
        mVidAuth = vidAuth;
    }

    // endregion

    // region commands

    /**
     * Uses the source set at the time of the call. Acts in idle, stopped or error only (a second
     * prepare while prepared is ignored). Reports state 1, then for a missing local file state 7
     * and onError(2); otherwise state 2, onTrackReady, onVideoSizeChanged, onPrepared, and starts
     * when auto play is on. Without a source: state 7 and onError(1). A local file that decodes as
     * an image gives the video size and the snapshot frame; anything else gives 0x0 and no frame.
     */
    public void prepare() {
        final Object source = mSource;
        post(new Runnable() {
            @Override
            public void run() {
                doPrepare(source);
            }
        });
    }

    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                doStart();
            }
        });
    }

    public void pause() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState != STATE_STARTED) {
                    return;
                }
                holdPosition();
                setState(STATE_PAUSED);
            }
        });
    }

    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_IDLE || mState == STATE_STOPPED) {
                    return;
                }
                holdPosition();
                setState(STATE_STOPPED);
            }
        });
    }

    public void seekTo(long position) {
        seekTo(position, SeekMode.Accurate);
    }

    /**
     * Acts while prepared, started or paused: the position becomes the one asked for, then
     * onSeekComplete and an info CurrentPosition with it. No frames, so the mode changes nothing.
     */
    public void seekTo(final long position, SeekMode mode) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isPrepared()) {
                    return;
                }
                mPosition = position;
                mPositionSince = SystemClock.uptimeMillis();
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete();
                }
                reportPosition();
            }
        });
    }

    /**
     * Nothing is connected, so a reload while prepared, started or paused only reports a loading
     * that begins and ends at once.
     */
    public void reload() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isPrepared() || mOnLoadingStatusListener == null) {
                    return;
                }
                mOnLoadingStatusListener.onLoadingBegin();
                mOnLoadingStatusListener.onLoadingEnd();
            }
        });
    }

    /**
     * Back to idle (state 0): the prepared media, its tracks, external subtitles and the position
     * are dropped. The data source and the settings stay.
     */
    public void reset() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_IDLE) {
                    return;
                }
                mHandler.removeCallbacks(mPositionTick);
                clearMedia();
                mExtSubtitles.clear();
                mExtSubtitleEnabled.clear();
                setState(STATE_IDLE);
            }
        });
    }

    /**
     * From here on nothing is reported and commands do nothing; events still waiting are dropped.
     */
    public void release() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * onSnapShot with a copy of the frame (the caller may recycle it) and its size, or with
     * (null, 0, 0) when there is no frame: nothing prepared, or not a still image.
     */
    public void snapshot() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mOnSnapShotListener == null) {
                    return;
                }
                if (mFrame != null) {
                    Bitmap copy = mFrame.copy(Bitmap.Config.ARGB_8888, false);
                    mOnSnapShotListener.onSnapShot(copy, copy.getWidth(), copy.getHeight());
                } else {
                    mOnSnapShotListener.onSnapShot(null, 0, 0);
                }
            }
        });
    }

    public void selectTrack(int index) {
        selectTrack(index, false);
    }

    /**
     * A track of the prepared media becomes the current one of its type (onChangedSuccess);
     * any other index gives onChangedFail(null, error 3).
     */
    public void selectTrack(final int index, boolean accurate) {
        post(new Runnable() {
            @Override
            public void run() {
                TrackInfo track = null;
                if (mMediaInfo != null) {
                    for (TrackInfo t : mMediaInfo.getTrackInfos()) {
                        if (t.getIndex() == index) {
                            track = t;
                        }
                    }
                }
                if (track != null) {
                    mSelectedTracks.put(track.getType(), track);
                }
                if (mOnTrackChangedListener == null) {
                    return;
                }
                if (track != null) {
                    mOnTrackChangedListener.onChangedSuccess(track);
                } else {
                    mOnTrackChangedListener.onChangedFail(null, new ErrorInfo(ERROR_NO_TRACK, "no track with index " + index));
                }
            }
        });
    }

    public TrackInfo currentTrack(TrackInfo.Type type) {
        return mSelectedTracks.get(type);
    }

    /**
     * External subtitles are numbered from 0 in the order added, apart from the media's tracks.
     * Nothing is fetched, so none is ever shown.
     */
    public void addExtSubtitle(final String url) {
        post(new Runnable() {
            @Override
            public void run() {
                int index = mExtSubtitles.size();
                mExtSubtitles.add(url);
                if (mOnSubtitleDisplayListener != null) {
                    mOnSubtitleDisplayListener.onSubtitleExtAdded(index, url);
                }
            }
        });
    }

    public void selectExtSubtitle(int index, boolean enable) {
        mExtSubtitleEnabled.put(index, enable);
    }

    // endregion

    // region what is known of the media

    // Nothing is decoded, so the duration is 0 (unknown).
    public long getDuration() {
        return mMediaInfo != null ? mMediaInfo.getDuration() : 0;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoRotation() {
        return 0;
    }

    // Nothing was connected, so there is nothing to tell.
    public String getPropertyString(PropertyKey key) {
        return "";
    }

    /**
     * With the cache on and a directory set: &lt;dir&gt;/&lt;hex of url.hashCode()&gt;; else null.
     */
    public String getCacheFilePath(String url) {
        if (!mCacheConfig.mEnable || TextUtils.isEmpty(mCacheConfig.mDir) || url == null) {
            return null;
        }
        return new File(mCacheConfig.mDir, Integer.toHexString(url.hashCode())).getPath();
    }

    /**
     * With the cache on and a directory set: &lt;dir&gt;/&lt;vid&gt;_&lt;definition&gt;_&lt;previewTime&gt;.&lt;format&gt;;
     * else (or with no vid) null.
     */
    public String getCacheFilePath(String vid, String format, String definition, int previewTime) {
        if (!mCacheConfig.mEnable || TextUtils.isEmpty(mCacheConfig.mDir) || vid == null) {
            return null;
        }
        return new File(mCacheConfig.mDir, vid + "_" + definition + "_" + previewTime + "." + format).getPath();
    }

    // endregion

    // region settings

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isMute() {
        return mMute;
    }

    // The position moves on at this rate from now on.
    public void setSpeed(float speed) {
        if (mState == STATE_STARTED) {
            mPosition = currentPosition();
            mPositionSince = SystemClock.uptimeMillis();
        }
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setMirrorMode(MirrorMode mirrorMode) {
        mMirrorMode = mirrorMode;
    }

    public MirrorMode getMirrorMode() {
        return mMirrorMode;
    }

    public void setRotateMode(RotateMode rotateMode) {
        mRotateMode = rotateMode;
    }

    public RotateMode getRotateMode() {
        return mRotateMode;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        mScaleMode = scaleMode;
    }

    public ScaleMode getScaleMode() {
        return mScaleMode;
    }

    public void setPreferPlayerName(String name) {
        mPlayerName = name;
    }

    // The preferred name once set, "" before.
    public String getPlayerName() {
        return mPlayerName;
    }

    public void setTraceId(String traceId) {
        mTraceId = traceId;
    }

    // The config given is kept as it is; mPositionTimerIntervalMs counts from the next report.
    public void setConfig(PlayerConfig config) {
        mConfig = config;
    }

    public PlayerConfig getConfig() {
        return mConfig;
    }

    public void setCacheConfig(CacheConfig cacheConfig) {
        mCacheConfig = cacheConfig;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    // Nothing is drawn, so there is nothing to redo or clear.
    public void surfaceChanged() {
    }

    public void clearScreen() {
    }

    public void enableHardwareDecoder(boolean enable) {
        mHardwareDecoder = enable;
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        mFilterConfig = filterConfig;
    }

    public void updateFilterConfig(String name, FilterConfig.FilterOptions options) {
        mFilterOptions.put(name, options);
    }

    public void setFilterInvalid(String name, boolean invalid) {
        mFilterInvalid.put(name, invalid);
    }

    public void sendCustomEvent(String event) {
        mCustomEvent = event;
    }

    public void setStreamDelayTime(int streamType, int delayTime) {
        mStreamDelayTimes.put(streamType, delayTime);
    }

    public void setVideoTag(int[] videoTag) {
        mVideoTag = videoTag;
    }

    public void setVideoBackgroundColor(int color) {
        mVideoBackgroundColor = color;
    }

    public void setMaxAccurateSeekDelta(int deltaMs) {
        mMaxAccurateSeekDelta = deltaMs;
    }

    public void setDefaultBandWidth(int bandWidth) {
        mDefaultBandWidth = bandWidth;
    }

    public void setFastStart(boolean fastStart) {
        mFastStart = fastStart;
    }

    public void setIPResolveType(IPResolveType type) {
        mIPResolveType = type;
    }

    public void setOnVerifyTimeExpireCallback(OnVerifyTimeExpireCallback callback) {
        mVerifyTimeExpireCallback = callback;
    }

    // endregion

    // region listeners

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        mOnLoadingStatusListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener l) {
        mOnRenderingStartListener = l;
    }

    public void setOnReportEventListener(OnReportEventListener l) {
        mOnReportEventListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnSnapShotListener(OnSnapShotListener l) {
        mOnSnapShotListener = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        mOnStateChangedListener = l;
    }

    public void setOnSubtitleDisplayListener(OnSubtitleDisplayListener l) {
        mOnSubtitleDisplayListener = l;
    }

    public void setOnTrackChangedListener(OnTrackChangedListener l) {
        mOnTrackChangedListener = l;
    }

    public void setOnTrackReadyListener(OnTrackReadyListener l) {
        mOnTrackReadyListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    // endregion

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

    private boolean isPrepared() {
        return mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED;
    }

    private void doPrepare(Object source) {
        if (mState != STATE_IDLE && mState != STATE_STOPPED && mState != STATE_ERROR) {
            return;
        }
        clearMedia();
        String key = keyOf(source);
        if (TextUtils.isEmpty(key)) {
            setState(STATE_ERROR);
            reportError(ERROR_NO_SOURCE, "no data source");
            return;
        }
        setState(STATE_INITIALIZED);

        String path = source instanceof UrlSource ? localPath(key) : null;
        if (path != null) {
            if (!new File(path).isFile()) {
                setState(STATE_ERROR);
                reportError(ERROR_FILE_NOT_FOUND, "file not found: " + path);
                return;
            }
            mFrame = BitmapFactory.decodeFile(path);
        }
        // URL sources are named after the URL's last path segment, VOD sources by their vid.
        boolean byUrl = source instanceof UrlSource || source instanceof LiveSts;
        String id = byUrl ? lastSegment(key) : key;
        if (mFrame != null) {
            mVideoWidth = mFrame.getWidth();
            mVideoHeight = mFrame.getHeight();
        }

        TrackInfo video = new TrackInfo();
        video.setIndex(0);
        video.setType(TrackInfo.Type.TYPE_VIDEO);
        video.setVideoWidth(mVideoWidth);
        video.setVideoHeight(mVideoHeight);
        MediaInfo info = new MediaInfo();
        info.setVideoId(id);
        info.setTitle(byUrl ? id : null);
        info.getTrackInfos().add(video);
        mMediaInfo = info;
        mSelectedTracks.put(TrackInfo.Type.TYPE_VIDEO, video);

        setState(STATE_PREPARED);
        if (mOnTrackReadyListener != null) {
            mOnTrackReadyListener.onTrackReady(info);
        }
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
        }
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
        if (mAutoPlay && !mReleased) {
            doStart();
        }
    }

    // State 3 from prepared or paused; onRenderingStart the first time after a prepare.
    private void doStart() {
        if (mState != STATE_PREPARED && mState != STATE_PAUSED) {
            return;
        }
        mPositionSince = SystemClock.uptimeMillis();
        setState(STATE_STARTED);
        if (!mRenderingStarted) {
            mRenderingStarted = true;
            if (mOnRenderingStartListener != null) {
                mOnRenderingStartListener.onRenderingStart();
            }
        }
        schedulePositionTick();
    }

    private void clearMedia() {
        mMediaInfo = null;
        mFrame = null;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mRenderingStarted = false;
        mSelectedTracks.clear();
        mPosition = 0;
    }

    private long currentPosition() {
        if (mState != STATE_STARTED) {
            return mPosition;
        }
        return mPosition + (long) ((SystemClock.uptimeMillis() - mPositionSince) * mSpeed);
    }

    // Freezes the position where it is and ends the position reports.
    private void holdPosition() {
        mPosition = currentPosition();
        mHandler.removeCallbacks(mPositionTick);
    }

    // A report every mPositionTimerIntervalMs while started; none when it is not above 0.
    private void schedulePositionTick() {
        mHandler.removeCallbacks(mPositionTick);
        if (mConfig.mPositionTimerIntervalMs > 0) {
            mHandler.postDelayed(mPositionTick, mConfig.mPositionTimerIntervalMs);
        }
    }

    private void reportPosition() {
        if (mOnInfoListener != null) {
            InfoBean bean = new InfoBean();
            bean.setCode(InfoCode.CurrentPosition);
            bean.setExtraValue(currentPosition());
            mOnInfoListener.onInfo(bean);
        }
    }

    private void setState(int state) {
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    private void reportError(int code, String msg) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(new ErrorInfo(code, msg));
        }
    }

    // What a source plays: the URI or URL, or the vid; null for no source.
    private static String keyOf(Object source) {
        if (source instanceof UrlSource) {
            return ((UrlSource) source).getUri();
        } else if (source instanceof LiveSts) {
            return ((LiveSts) source).getUrl();
        } else if (source instanceof VidSts) {
            // VidMps too
            return ((VidSts) source).getVid();
        } else if (source instanceof VidAuth) {
            return ((VidAuth) source).getVid();
        }
        return null;
    }

    // The file path of a plain path or file:// URI; null for anything else.
    private static String localPath(String uri) {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null) {
            return uri;
        }
        return "file".equals(parsed.getScheme()) ? parsed.getPath() : null;
    }

    private static String lastSegment(String uri) {
        return Uri.parse(uri).getLastPathSegment();
    }
}
