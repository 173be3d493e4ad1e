/*
 * Hosts one AliPlayer inside a FrameLayout, shows its video through a TextureView child, and
 * overlays a windowControl close button on top. The constructor creates the player with caching
 * on, then adds the TextureView. Its surface callbacks hand the player a Surface, tell it about
 * size changes and take the Surface away again. It then adds the overlay and registers this object
 * as every player listener. Each player callback is turned into an event name plus an optional
 * payload (null, a number, a map or a fastjson object) and passed through onPlayerCallback to the
 * AliyunPlayerManager singleton. onDestroy stops and releases the player, and later surface
 * callbacks skip the player once it is null.
 */
package com.velrotor.aliyunplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.VidAuth;
import com.velrotor.aliyunplayer.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AliyunPlayerTextureView extends FrameLayout implements AliPlayer.OnVerifyTimeExpireCallback, IPlayer.OnCompletionListener, IPlayer.OnErrorListener, IPlayer.OnInfoListener, IPlayer.OnLoadingStatusListener, IPlayer.OnPreparedListener, IPlayer.OnRenderingStartListener, IPlayer.OnReportEventListener, IPlayer.OnSeekCompleteListener, IPlayer.OnSnapShotListener, IPlayer.OnStateChangedListener, IPlayer.OnSubtitleDisplayListener, IPlayer.OnTrackChangedListener, IPlayer.OnTrackReadyListener, IPlayer.OnVideoSizeChangedListener {

    /**
     * Created in the constructor after the TextureView; setWindowPlayerCallback and setWcHidden
     * only delegate to it.
     */
    private windowControl wc = null;

    public void setWindowPlayerCallback(AliyunPlayerManager.OnWindowControlListener windowPlayerCallback) { this.wc.setWindowPlayerCallback(windowPlayerCallback); }

    public interface OnPlayerListener {
        void onPlayerEvent(String event, Object arg);
    }

    public AliyunPlayerTextureView(Context context) {
        this(context, null);
    }

    public AliyunPlayerTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set to null by onDestroy, so getAliPlayer can return null and callers must check for it.
     */
    private AliPlayer mAliPlayer = null;
    public AliPlayer getAliPlayer() {return mAliPlayer;}
    /**
     * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private Surface mSurface = null;

    /**
     * Order matters here. The player must exist before the surface listener and setupPlayerListeners
     * use it. The video TextureView is added before wc, so wc is drawn on top of the video.
     */
    public AliyunPlayerTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (mAliPlayer != null) {
            mAliPlayer.release();
            mAliPlayer = null;
        }

        // Each instance owns its own player, which is released only through onDestroy.
        mAliPlayer = AliPlayerFactory.createAliPlayer(context);
        CacheConfig cacheConfig = new CacheConfig();
        //开启缓存功能
        cacheConfig.mEnable = true;
        //能够缓存的单个文件最大时长。超过此长度则不缓存
        cacheConfig.mMaxDurationS = 100;
        mAliPlayer.setCacheConfig(cacheConfig);

        final TextureView textureView = new TextureView(context);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                if (mAliPlayer != null) {
                    // A new Surface is wrapped each time the texture becomes available, for
                    // example when the view is attached to a window again; it is released when
                    // the texture is destroyed.
                    mSurface = new Surface(surfaceTexture);
                    mAliPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Lets the player adapt its output to the new TextureView size while keeping the
                // same Surface.
                if (mAliPlayer != null) {
                    mAliPlayer.surfaceChanged();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The player is detached before the Surface is released, so it never keeps a
                // released Surface.
                if (mAliPlayer != null) {
                    mAliPlayer.setSurface(null);
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself once this
                // callback returns.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });


        wc = new windowControl(context);
        addView(wc);

        setupPlayerListeners();
    }

    public void setWcHidden(boolean hidden) {
        wc.setWcHidden(hidden);
    }

    /**
     * Stops, detaches the surface and releases the player, then nulls it. A second call does
     * nothing, and the surface callbacks above skip the player afterwards.
     */
    public void onDestroy() {
        if (mAliPlayer != null) {
            mAliPlayer.stop();
            mAliPlayer.setSurface(null);
            mAliPlayer.release();
            mAliPlayer = null;
        }
    }

    /**
     * Add ignores a listener already present by equals, and remove does nothing for one that is
     * absent, so each listener is held at most once.
     */
    public List<OnPlayerListener> mPlayerListeners = new ArrayList<>();

    public void addPlayerListener(OnPlayerListener l) {
        if (!mPlayerListeners.contains(l)) {
            mPlayerListeners.add(l);
        }
    }

    public void removePlayerListener(OnPlayerListener l) {
        if (mPlayerListeners.contains(l)) {
            mPlayerListeners.remove(l);
        }
    }

    /**
     * Registers this object for every player interface it implements, so it must run after
     * mAliPlayer has been created.
     */
    private void setupPlayerListeners() {
        mAliPlayer.setOnVerifyTimeExpireCallback(this);
        mAliPlayer.setOnCompletionListener(this);
        mAliPlayer.setOnErrorListener(this);
        mAliPlayer.setOnInfoListener(this);
        mAliPlayer.setOnLoadingStatusListener(this);
        mAliPlayer.setOnPreparedListener(this);
        mAliPlayer.setOnRenderingStartListener(this);
        mAliPlayer.setOnReportEventListener(this);
        mAliPlayer.setOnSeekCompleteListener(this);
        mAliPlayer.setOnSnapShotListener(this);
        mAliPlayer.setOnStateChangedListener(this);
        mAliPlayer.setOnSubtitleDisplayListener(this);
        mAliPlayer.setOnTrackChangedListener(this);
        mAliPlayer.setOnTrackReadyListener(this);
        mAliPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * Every player callback funnels through here, and the type string becomes the event name. A
     * null arg means the event has no payload.
     */
    private void onPlayerCallback(String type, Object arg) {
        AliyunPlayerManager.getInstance().onPlayerEvent(type, arg);
    }

    @Override
    public AliPlayer.Status onVerifySts(StsInfo stsInfo) {
        // Forwards the converted STS info as an event and returns Pending instead of deciding
        // validity here; onVerifyAuth does the same with VidAuth.
        onPlayerCallback("onVerifySts", AliyunPlayerConverter.convertStsInfo(stsInfo));
        return AliPlayer.Status.Pending;
    }

    @Override
    public AliPlayer.Status onVerifyAuth(VidAuth vidAuth) {
        onPlayerCallback("onVerifyAuth", AliyunPlayerConverter.convertVidAuth(vidAuth));
        return AliPlayer.Status.Pending;
    }

    @Override
    public void onCompletion() {
        onPlayerCallback("onCompletion", null);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        // fastjson turns the ErrorInfo bean into a JSON value built from its getters.
        onPlayerCallback("onError", JSON.toJSON(errorInfo));
    }

    @Override
    public void onInfo(InfoBean infoBean) {
        // Only CurrentPosition info is forwarded, as "onInfo" carrying the position as a long;
        // every other info code is dropped.
        if (infoBean.getCode() == InfoCode.CurrentPosition) {
            long position = infoBean.getExtraValue();
            onPlayerCallback("onInfo", position);
        }
    }

    @Override
    public void onLoadingBegin() {
        onPlayerCallback("onLoadingBegin", null);
    }

    @Override
    public void onLoadingProgress(int percent, float kbps) {
        // For example, percent 40 and kbps 512.5 give {"percent":40,"netSpeed":512.5}.
        JSONObject detail = new JSONObject();
        detail.put("percent", percent);
        detail.put("netSpeed", kbps);

        onPlayerCallback("onLoadingProgress", detail);
    }

    @Override
    public void onLoadingEnd() {
        onPlayerCallback("onLoadingEnd", null);
    }

    @Override
    public void onPrepared() {
        onPlayerCallback("onPrepared", null);
        // A second event carries the duration, read from the player right after it reports
        // prepared.
        onPlayerCallback("duration", mAliPlayer.getDuration());
    }

    @Override
    public void onRenderingStart() {
        onPlayerCallback("onRenderingStart", null);
    }

    @Override
    public void onEventParam(Map<String, String> map) {
        onPlayerCallback("onEventParam", map);
    }

    @Override
    public void onSeekComplete() {
        onPlayerCallback("onSeekComplete", null);
    }

    @Override
    public void onSnapShot(Bitmap bitmap, int width, int height) {
        JSONObject detail = new JSONObject();
        // With a null bitmap the payload has only width and height. Otherwise the bitmap is
        // recycled right after conversion and must not be used later.
        if (bitmap != null) {
            detail.put("image", ConvertUtil.convertBitmap(bitmap));
            bitmap.recycle();
        }
        detail.put("width", width);
        detail.put("height", height);

        onPlayerCallback("onSnapShot", detail);
    }

    @Override
    public void onStateChanged(int newState) {
        // The state is passed as the player's raw int code.
        onPlayerCallback("onStateChanged", newState);
    }

    @Override
    public void onSubtitleExtAdded(int trackIndex, String url) {
        JSONObject detail = new JSONObject();
        detail.put("trackIndex", trackIndex);
        detail.put("url", url);
        onPlayerCallback("onSubtitleExtAdded", detail);
    }

    @Override
    public void onSubtitleShow(int index, long progress, String content) {
        JSONObject detail = new JSONObject();
        // The subtitle index goes under "trackIndex" and the progress value under "id";
        // onSubtitleHide uses the same keys.
        detail.put("trackIndex", index);
        detail.put("id", progress);
        detail.put("data", content);
        onPlayerCallback("onSubtitleShow", detail);
    }

    @Override
    public void onSubtitleHide(int index, long progress) {
        JSONObject detail = new JSONObject();
        detail.put("trackIndex", index);
        detail.put("id", progress);
        onPlayerCallback("onSubtitleHide", detail);
    }

    @Override
    public void onSubtitleHeader(int index, String mime) {
        JSONObject detail = new JSONObject();
        detail.put("trackIndex", index);
        detail.put("header", mime);
        onPlayerCallback("onSubtitleHeader", detail);
    }

    @Override
    public void onChangedSuccess(TrackInfo trackInfo) {
        onPlayerCallback("onChangedSuccess", AliyunPlayerConverter.convertTrackInfo(trackInfo));
    }

    @Override
    public void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo) {
        // Combines the converted track and the error into one payload, so listeners get both in
        // one event.
        JSONObject detail = new JSONObject();
        detail.put("trackInfo", AliyunPlayerConverter.convertTrackInfo(trackInfo));
        detail.put("errorInfo", JSON.toJSON(errorInfo));
        onPlayerCallback("onChangedFail", detail);
    }

    @Override
    public void onTrackReady(MediaInfo mediaInfo) {
        onPlayerCallback("onTrackReady", AliyunPlayerConverter.convertMediaInfo(mediaInfo));
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        JSONObject detail = new JSONObject();
        detail.put("width", width);
        detail.put("height", height);
        onPlayerCallback("onVideoSizeChanged", detail);
    }
}
