/*
 * Bridges uni-app JavaScript calls to an Aliyun AliPlayer held by an AliyunPlayerView host view.
 * The component creates the view, links itself to it and marks the shared AliyunPlayerManager as
 * having a live view; on destroy it clears that flag and also destroys the manager unless isPip is
 * set. Each JS method fetches the player through getAliPlayer and does nothing when it is null,
 * while getters still invoke their callback with a fallback value. Int codes and JSON options from
 * JS are translated through AliyunPlayerConverter or fastjson before they reach the player.
 */
package com.velrotor.aliyunplayer;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidMps;
import com.aliyun.player.source.VidSts;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * The type argument makes getHostView return AliyunPlayerView, which holds the AliPlayer that the
 * JS methods below reach.
 */
public class AliyunPlayerComponent extends UniComponent<AliyunPlayerView> {
    public AliyunPlayerComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public AliyunPlayerView initComponentHostView(Context context) {
        AliyunPlayerView view = new AliyunPlayerView(getContext());
        // MATCH_PARENT on both axes makes the player fill the frame uni-app lays out for the
        // component.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setComponent(this);
        // Shared flag on the manager singleton; destroy sets it back to false.
        AliyunPlayerManager.getInstance().oldViewLive = true;
        return view;
    }

    @Override
    protected void createViewImpl() {
        super.createViewImpl();
        // Fired after the base class has built the host view, so a JS handler for onViewCreated
        // runs only once there is a view for player methods to reach.
        fireEvent("onViewCreated");
    }

    @Override
    public void destroy() {
        super.destroy();
        // The view is torn down after the base destroy, and the manager flag is cleared next so it
        // no longer reports a live view.
        getHostView().onDestroy();
        AliyunPlayerManager.getInstance().oldViewLive = false;
        // While isPip is true the manager is left untouched; otherwise its onDestroy runs as well.
        if (!AliyunPlayerManager.getInstance().isPip) {
            AliyunPlayerManager.getInstance().onDestroy();
        }
    }

    @UniJSMethod
    public void clickFloatWindow(String url, JSONObject options){
        // Neither argument is forwarded: the view receives a constant id string and null options,
        // whereas attachToFloatWindow passes both through.
        getHostView().attachToFloatWindow("123",null);
    }

    @UniJSMethod
    public void attachToFloatWindow(String url, JSONObject options) {
        getHostView().attachToFloatWindow(url, options);
    }

    @UniJSMethod
    public void detachFromFloatWindow() {
        getHostView().detachFromFloatWindow();
    }

    @UniJSMethod
    public void setPlayerCallBack(UniJSCallback callBack) {
        getHostView().setPlayerCallback(callBack);
    }

    @UniJSMethod
    public void setFullScreenId(String id) {
        getHostView().setFullScreenId(id);
    }

    @UniJSMethod
    public void isFullScreen(UniJSCallback callBack) {
        // Queries the view rather than the AliPlayer, so this answers even when no player exists;
        // nothing is sent when callBack is null.
        Boolean isFull = getHostView().isFullScreen();
        if (callBack != null) {
            callBack.invoke(isFull);
        }
    }

    @UniJSMethod
    public void fullScreen() {
        getHostView().fullScreen();
    }

    @UniJSMethod
    public void quitFullScreen() {
        getHostView().quitFullScreen();
    }

    /**
     * Single lookup used by every player method; each caller treats a null result as no player and
     * skips the SDK call.
     */
    private AliPlayer getAliPlayer() {
        return getHostView().getAliPlayer();
    }

    // region IAliPlayer 接口
    @UniJSMethod
    public void setDataSource(JSONObject options) {
        // The first matching key wins, checked in the order liveSts, vidAuth, vidMps, vidSts,
        // urlSource, so {vidSts:{...}, urlSource:{...}} plays the VidSts source and ignores the
        // URL.
        AliPlayer player = getAliPlayer();
        if (player == null) {
            return;
        }
        // Current playback is stopped before the source is swapped, and auto-play is forced on so
        // the prepare at the end starts playback without a separate start call.
        player.stop();
        player.setAutoPlay(true);
        if (options != null) {
            if (options.containsKey("liveSts")) {
                JSONObject s = options.getJSONObject("liveSts");
                // liveSts goes through the project converter; the other vid sources are built by
                // fastjson, which fills VidAuth, VidMps or VidSts by matching JSON keys to their
                // bean property names.
                player.setDataSource(AliyunPlayerConverter.convertToLiveSts(s));
            } else  if (options.containsKey("vidAuth")) {
                JSONObject s = options.getJSONObject("vidAuth");
                player.setDataSource(JSON.toJavaObject(s, VidAuth.class));
            } else if (options.containsKey("vidMps")) {
                JSONObject s = options.getJSONObject("vidMps");
                player.setDataSource(JSON.toJavaObject(s, VidMps.class));
            } else if (options.containsKey("vidSts")) {
                JSONObject s = options.getJSONObject("vidSts");
                player.setDataSource(JSON.toJavaObject(s, VidSts.class));
            } else if (options.containsKey("urlSource")) {
                // The URI is kept on the manager singleton, so it is visible beyond this component
                // and overwritten by each urlSource call.
                AliyunPlayerManager.getInstance().url = options.getJSONObject("urlSource").getString("uri");
                if (AliyunPlayerManager.getInstance().url.startsWith("artc://")) {
                    System.loadLibrary("RtsSDK");
                    player.setConfig(player.getConfig());
                }
                UrlSource urlSource = new UrlSource();
                urlSource.setUri(AliyunPlayerManager.getInstance().url);
                player.setDataSource(urlSource);
            }
        }
        // prepare runs even when options is null or holds none of the keys, so the stopped player
        // is prepared again with whatever source it had before.
        player.prepare();
    }

    @UniJSMethod
    public void setVidAuth(String vid, String playAuth, String region) {
        AliPlayer player = getAliPlayer();
        if (player == null) {
            return;
        }
        player.setAutoPlay(true);
        VidAuth vidAuth = new VidAuth();
        vidAuth.setVid(vid);
        vidAuth.setPlayAuth(playAuth);
        vidAuth.setRegion(region);
        player.setDataSource(vidAuth);
    }

    @UniJSMethod
    public void updateStsInfo(JSONObject options) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // fastjson builds the StsInfo from options by property name before it is handed to the
            // player.
            player.updateStsInfo(JSON.toJavaObject(options, StsInfo.class));
        }
    }

    @UniJSMethod
    public void updateVidAuth(JSONObject options) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Same fastjson mapping as the vidAuth branch of setDataSource, but without changing
            // the source or calling prepare.
            player.updateVidAuth(JSON.toJavaObject(options, VidAuth.class));
        }
    }

    @UniJSMethod
    public void addExtSubtitle(String url) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The URL is passed as given; nothing is reported back to JS through this method.
            player.addExtSubtitle(url);
        }
    }

    @UniJSMethod
    public void clearScreen() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.clearScreen();
        }
    }

    @UniJSMethod
    public void currentTrack(int trackInfoType, UniJSCallback callBack) {
        AliPlayer player = getAliPlayer();
        TrackInfo ret = null;
        if (player != null) {
            // The JS int is mapped to the SDK track type; with no player ret stays null, the
            // converter still receives it and its result goes to the callback.
            ret = player.currentTrack(AliyunPlayerConverter.convertToTrackInfoType(trackInfoType));
        }
        if (callBack != null) {
            callBack.invoke(AliyunPlayerConverter.convertTrackInfo(ret));
        }
    }

    @UniJSMethod
    public void enableHardwareDecoder(boolean enable) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.enableHardwareDecoder(enable);
        }
    }

    @UniJSMethod
    public void getCacheFilePath(JSONObject options, UniJSCallback callBack) {
        AliPlayer player = getAliPlayer();
        String ret = null;
        if (player != null && options != null) {
            // The uppercase URL key selects the single-argument lookup; otherwise the vid overload
            // is used, where a missing previewTime reads as 0 through getIntValue and missing
            // strings as null.
            if (options.containsKey("URL")) {
                ret = player.getCacheFilePath(options.getString("URL"));
            } else {
                ret = player.getCacheFilePath(options.getString("vid"), options.getString("format"), options.getString("definition"), options.getIntValue("previewTime"));
            }
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getDuration(UniJSCallback callBack) {
        // Getters in this group start from a value sent unchanged when there is no player: -1 for
        // numbers, false for flags, null for objects and strings.
        Long ret = -1L;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getDuration();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getMediaInfo(UniJSCallback callBack) {
        AliPlayer player = getAliPlayer();
        JSONObject ret = null;
        if (player != null) {
            // The SDK MediaInfo is converted to a JSONObject so it crosses the bridge as a plain
            // object.
            ret = AliyunPlayerConverter.convertMediaInfo(player.getMediaInfo());
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getMirrorMode(UniJSCallback callBack) {
        Integer ret = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // getValue turns the SDK enum into its int code so JS receives a number.
            ret = player.getMirrorMode().getValue();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getPlayerName(UniJSCallback callBack) {
        AliPlayer player = getAliPlayer();
        String ret = null;
        if (player != null) {
            ret = player.getPlayerName();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getPropertyString(int propertyKey, UniJSCallback callBack) {
        AliPlayer player = getAliPlayer();
        String ret = null;
        if (player != null) {
            ret = player.getPropertyString(AliyunPlayerConverter.convertToPropertyKey(propertyKey));
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getRotateMode(UniJSCallback callBack) {
        Integer ret = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getRotateMode().getValue();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getScaleMode(UniJSCallback callBack) {
        Integer ret = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getScaleMode().getValue();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getSpeed(UniJSCallback callBack) {
        // The Float fallback of -1.0 keeps the callback value numeric when no player exists.
        Float ret = -1.0f;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getSpeed();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getVideoHeight(UniJSCallback callBack) {
        Integer ret = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getVideoHeight();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getVideoRotation(UniJSCallback callBack) {
        Integer ret = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getVideoRotation();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getVideoWidth(UniJSCallback callBack) {
        Integer ret = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getVideoWidth();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void getVolume(UniJSCallback callBack) {
        Float ret = -1.0f;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.getVolume();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void isAutoPlay(UniJSCallback callBack) {
        // With no player the callback gets false, the same value as a real false from the SDK.
        Boolean ret = false;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.isAutoPlay();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void isLoop(UniJSCallback callBack) {
        Boolean ret = false;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.isLoop();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void isMute(UniJSCallback callBack) {
        Boolean ret = false;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            ret = player.isMute();
        }
        if (callBack != null) {
            callBack.invoke(ret);
        }
    }

    @UniJSMethod
    public void pause() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.pause();
        }
    }

    @UniJSMethod
    public void prepare() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.prepare();
        }

    }

    @UniJSMethod
    public void reload() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.reload();
        }
    }

    @UniJSMethod
    public void reset() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.reset();
        }
    }

    @UniJSMethod
    public void seekTo(long position) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // A fixed mode code of 1 goes through the same converter as seekToWithMode, so
            // seekTo(5000) behaves like seekToWithMode(5000, 1).
            player.seekTo(position, AliyunPlayerConverter.convertToSeekMode(1));
        }
    }

    @UniJSMethod
    public void seekToWithMode(long position, int seekMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.seekTo(position, AliyunPlayerConverter.convertToSeekMode(seekMode));
        }
    }

    @UniJSMethod
    public void selectExtSubtitle(int index, boolean enable) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // index and enable go straight to the SDK with no range check here.
            player.selectExtSubtitle(index, enable);
        }
    }

    @UniJSMethod
    public void selectTrack(int index) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // selectTrack and selectTrackWithAccurate call the same SDK method name, the second
            // adding the accurate flag.
            player.selectTrack(index);
        }
    }

    @UniJSMethod
    public void selectTrackWithAccurate(int index, boolean accurate) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.selectTrack(index, accurate);
        }
    }

    @UniJSMethod
    public void sendCustomEvent(String json) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.sendCustomEvent(json);
        }
    }

    @UniJSMethod
    public void setAutoPlay(boolean autoPlay) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setAutoPlay(autoPlay);
        }
    }

    @UniJSMethod
    public void setCacheConfig(JSONObject options) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The converter turns the JSON into an SDK cache config; with no player the options
            // are dropped, not queued.
            player.setCacheConfig(AliyunPlayerConverter.convertToCacheConfig(options));
        }
    }

    @UniJSMethod
    public void setConfig(JSONObject options) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The converter is given the player's current config together with options, and
            // whatever it returns replaces the config.
            player.setConfig(AliyunPlayerConverter.convertToPlayerConfig(player.getConfig(), options));
        }
    }

    @UniJSMethod
    public void setDefaultBandWidth(int bitWidth) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setDefaultBandWidth(bitWidth);
        }
    }

    @UniJSMethod
    public void setFastStart(boolean fastStart) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setFastStart(fastStart);
        }
    }

    @UniJSMethod
    public void setFilterConfig(JSONObject options) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setFilterConfig(AliyunPlayerConverter.convertToFilterConfig(options));
        }
    }

    @UniJSMethod
    public void setFilterInvalid(String name, boolean invalid) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setFilterInvalid(name, invalid);
        }
    }

    @UniJSMethod
    public void setIPResolveType(int type) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The int from JS is mapped to the SDK IP resolve type by the converter; the raw
            // number never reaches the player.
            player.setIPResolveType(AliyunPlayerConverter.convertToIPResolveType(type));
        }
    }

    @UniJSMethod
    public void setLoop(boolean loop) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setLoop(loop);
        }
    }

    @UniJSMethod
    public void setMaxAccurateSeekDelta(int deltaMs) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setMaxAccurateSeekDelta(deltaMs);
        }
    }

    @UniJSMethod
    public void setMirrorMode(int mirrorMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setMirrorMode(AliyunPlayerConverter.convertToMirrorMode(mirrorMode));
        }
    }

    @UniJSMethod
    public void setMute(boolean mute) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setMute(mute);
        }
    }

    @UniJSMethod
    public void setPreferPlayerName(String name) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setPreferPlayerName(name);
        }
    }

    @UniJSMethod
    public void setRotateMode(int rotateMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The JS int is converted to the SDK rotate mode enum before it is applied.
            player.setRotateMode(AliyunPlayerConverter.convertToRotateMode(rotateMode));
        }
    }

    @UniJSMethod
    public void setScaleMode(int scaleMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setScaleMode(AliyunPlayerConverter.convertToScaleMode(scaleMode));
        }
    }

    @UniJSMethod
    public void setSpeed(float speed) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    @UniJSMethod
    public void setStreamDelayTime(int streamType, int delayTime) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Both ints go to the SDK unconverted, unlike the mode setters that map through the
            // converter.
            player.setStreamDelayTime(streamType, delayTime);
        }
    }

    @UniJSMethod
    public void setTraceId(String traceId) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setTraceId(traceId);
        }
    }

    @UniJSMethod
    public void setVideoBackgroundColor(int color) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setVideoBackgroundColor(color);
        }
    }

    @UniJSMethod
    public void setVideoTag(int[] videoTag) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The int array is handed over as received from JS.
            player.setVideoTag(videoTag);
        }
    }

    @UniJSMethod
    public void setVolume(float volume) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Volume passes through unclamped; the range is whatever the SDK accepts.
            player.setVolume(volume);
        }
    }

    @UniJSMethod
    public void snapshot() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Nothing is returned to JS from here.
            player.snapshot();
        }
    }

    @UniJSMethod
    public void start() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.start();
        }
    }

    @UniJSMethod
    public void stop() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.stop();
        }
    }

    @UniJSMethod
    public void surfaceChanged() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.surfaceChanged();
        }
    }

    @UniJSMethod
    public void updateFilterConfig(String name, JSONObject options) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Options become SDK filter options through the converter before the filter named by
            // name is updated.
            player.updateFilterConfig(name, AliyunPlayerConverter.convertToFilterOptions(options));
        }
    }

    // endregion
}
