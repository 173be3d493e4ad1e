/*
 * Exposes one shared Aliyun AliPlayer to uni-app JavaScript as a flat set of bridge methods. Each
 * method fetches the player from the AliyunPlayerManager singleton, forwards the call, and for
 * getters returns the answer through a UniJSCallback. JSON arguments become SDK objects either
 * through fastjson's toJavaObject or through AliyunPlayerConverter, which also maps the integer
 * codes sent from JavaScript onto SDK enums. Every method that touches the player first checks
 * that the manager has one: setters then do nothing, and getters report a fallback of -1, false or
 * null. The module keeps no state of its own, so the player's lifecycle is governed entirely by
 * the manager.
 */
package com.velrotor.aliyunplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidMps;
import com.aliyun.player.source.VidSts;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Bridge module whose public methods are callable from JavaScript by name because of the
 * UniJSMethod annotation; all player work is delegated to the manager's single AliPlayer.
 */
public class AliyunPlayerModule extends UniModule {

    /**
     * Looked up on every call rather than cached, so each method reaches whatever player the
     * manager currently holds, including null after destroyPlayer.
     */
    private AliPlayer getAliPlayer() {
        return AliyunPlayerManager.getInstance().getAliPlayer();
    }

    @UniJSMethod
    public void destroyPlayer() {
        // Teardown is left to the manager, which is why this method needs no null check of its
        // own.
        AliyunPlayerManager.getInstance().onDestroy();
    }

    @UniJSMethod
    public void setPlayerCallback(final UniJSCallback callback) {
        // The callback is stored by the manager rather than here, so player events reach whichever
        // callback was registered last through this method.
        AliyunPlayerManager.getInstance().setPlayerCallback(callback);
    }

    @UniJSMethod
    public void setDataSource(final JSONObject data) {
        // The source keys are tested in a fixed order (liveSts, vidAuth, vidMps, vidSts,
        // urlSource) and only the first present one is used. For example, an object holding both
        // vidAuth and urlSource plays the vidAuth source. An object with none of these keys leaves
        // the player's source unchanged without any error.
        final AliPlayer player = getAliPlayer();
        if (player != null && data != null) {
            if (data.containsKey("liveSts")) {
                // liveSts goes through the converter, while the other source types are mapped by
                // fastjson, which copies JSON fields onto bean properties of the same name.
                player.setDataSource(AliyunPlayerConverter.convertToLiveSts(data.getJSONObject("liveSts")));
            } else if (data.containsKey("vidAuth")) {
                player.setDataSource(JSON.toJavaObject(data.getJSONObject("vidAuth"), VidAuth.class));
            } else if (data.containsKey("vidMps")) {
                player.setDataSource(JSON.toJavaObject(data.getJSONObject("vidMps"), VidMps.class));
            } else if (data.containsKey("vidSts")) {
                player.setDataSource(JSON.toJavaObject(data.getJSONObject("vidSts"), VidSts.class));
            } else if (data.containsKey("urlSource")) {
                player.setDataSource(JSON.toJavaObject(data.getJSONObject("urlSource"), UrlSource.class));
            }
        }
    }

    @UniJSMethod
    public void updateStsInfo(final JSONObject data) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The whole argument object is mapped onto StsInfo, so its field names must match
            // StsInfo's properties; unmatched keys are ignored by fastjson.
            player.updateStsInfo(JSON.toJavaObject(data, StsInfo.class));
        }
    }

    @UniJSMethod
    public void updateVidAuth(final JSONObject data) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.updateVidAuth(JSON.toJavaObject(data, VidAuth.class));
        }
    }

    @UniJSMethod
    public void addExtSubtitle(String url) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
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
    public void currentTrack(int type, final UniJSCallback callback) {
        AliPlayer player = getAliPlayer();
        // The integer from JavaScript is mapped to the SDK track type before the lookup; without a
        // player the track stays null.
        TrackInfo trackInfo = player != null ? player.currentTrack(AliyunPlayerConverter.convertToTrackInfoType(type)) : null;

        // The callback is invoked even without a player, with the converter's result for a null
        // track, so JavaScript always gets an answer.
        if (callback != null) {
            callback.invoke(AliyunPlayerConverter.convertTrackInfo(trackInfo));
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
    public void getCacheFilePath(JSONObject data, final UniJSCallback callback) {
        AliPlayer player = getAliPlayer();
        String path = null;
        if (player != null && data != null) {
            // The exact key "URL" selects the single-URL lookup; any other object is treated as a
            // vid lookup.
            if (data.containsKey("URL")) {
                path = player.getCacheFilePath(data.getString("URL"));
            } else {
                // fastjson's getString yields null for a missing key and getIntValue yields 0, so
                // a vid lookup without previewTime is made with a preview time of 0.
                path = player.getCacheFilePath(data.getString("vid"), data.getString("format"), data.getString("definition"), data.getIntValue("previewTime"));
            }
        }
        // path stays null when there is no player or no argument object, and that null is what
        // JavaScript receives.
        if (callback != null) {
            callback.invoke(path);
        }
    }

    @UniJSMethod
    public void getDuration(final UniJSCallback callback) {
        // -1 is the answer when no player exists; otherwise the player's long duration is boxed
        // into the Long.
        Long duration = -1L;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            duration = player.getDuration();
        }
        if (callback != null) {
            callback.invoke(duration);
        }
    }

    @UniJSMethod
    public void getMediaInfo(final UniJSCallback callback) {
        AliPlayer player = getAliPlayer();
        JSONObject data = null;
        if (player != null) {
            data = AliyunPlayerConverter.convertMediaInfo(player.getMediaInfo());
        }
        if (callback != null) {
            callback.invoke(data);
        }
    }

    @UniJSMethod
    public void getMirrorMode(final UniJSCallback callback) {
        // -1 marks the absence of a player; otherwise JavaScript gets the integer from the mode
        // enum's getValue.
        Integer mode = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            mode = player.getMirrorMode().getValue();
        }
        if (callback != null) {
            callback.invoke(mode);
        }
    }

    @UniJSMethod
    public void getPlayerName(final UniJSCallback callback) {
        String name = null;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            name = player.getPlayerName();
        }
        if (callback != null) {
            callback.invoke(name);
        }
    }

    @UniJSMethod
    public void getPropertyString(int key, final UniJSCallback callback) {
        String property = null;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The integer key is translated to the SDK property key by the converter before the
            // lookup; without a player the result is null.
            property = player.getPropertyString(AliyunPlayerConverter.convertToPropertyKey(key));
        }
        if (callback != null) {
            callback.invoke(property);
        }
    }


    @UniJSMethod
    public void getRotateMode(final UniJSCallback callback) {
        // Same pattern as getMirrorMode: -1 without a player, otherwise the enum's integer value.
        Integer mode = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            mode = player.getRotateMode().getValue();
        }
        if (callback != null) {
            callback.invoke(mode);
        }
    }


    @UniJSMethod
    public void getScaleMode(final UniJSCallback callback) {
        // Same pattern as getMirrorMode: -1 without a player, otherwise the enum's integer value.
        Integer mode = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            mode = player.getScaleMode().getValue();
        }
        if (callback != null) {
            callback.invoke(mode);
        }
    }

    @UniJSMethod
    public void getSpeed(final UniJSCallback callback) {
        // -1f is reported when no player exists, a value a real playback speed would not take.
        Float speed = -1f;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            speed = player.getSpeed();
        }
        if (callback != null) {
            callback.invoke(speed);
        }
    }

    @UniJSMethod
    public void getVideoHeight(final UniJSCallback callback) {
        // -1 without a player; otherwise the height reported by the player.
        Integer height = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            height = player.getVideoHeight();
        }
        if (callback != null) {
            callback.invoke(height);
        }
    }

    @UniJSMethod
    public void getVideoRotation(final UniJSCallback callback) {
        // -1 without a player; otherwise the rotation reported by the player.
        Integer rotation = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            rotation = player.getVideoRotation();
        }
        if (callback != null) {
            callback.invoke(rotation);
        }
    }


    @UniJSMethod
    public void getVideoWidth(final UniJSCallback callback) {
        // -1 without a player; otherwise the width reported by the player.
        Integer width = -1;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            width = player.getVideoWidth();
        }
        if (callback != null) {
            callback.invoke(width);
        }
    }

    @UniJSMethod
    public void getVolume(final UniJSCallback callback) {
        // -1f without a player; otherwise the volume reported by the player.
        Float volume = -1f;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            volume = player.getVolume();
        }
        if (callback != null) {
            callback.invoke(volume);
        }
    }


    @UniJSMethod
    public void isAutoPlay(final UniJSCallback callback) {
        // Defaults to false, so JavaScript also sees false when no player exists.
        Boolean autoPlay = false;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            autoPlay = player.isAutoPlay();
        }
        if (callback != null) {
            callback.invoke(autoPlay);
        }
    }

    @UniJSMethod
    public void isLoop(final UniJSCallback callback) {
        // Defaults to false when no player exists, matching isAutoPlay.
        Boolean loop = false;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            loop = player.isLoop();
        }
        if (callback != null) {
            callback.invoke(loop);
        }
    }


    @UniJSMethod
    public void isMute(final UniJSCallback callback) {
        // Defaults to false when no player exists, matching isAutoPlay.
        Boolean mute = false;
        AliPlayer player = getAliPlayer();
        if (player != null) {
            mute = player.isMute();
        }
        if (callback != null) {
            callback.invoke(mute);
        }
    }


    @UniJSMethod
    public void pause() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * The module enforces no ordering between setDataSource, prepare and start; each call is
     * forwarded as it arrives.
     */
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


    /**
     * The position is passed to the player unchanged, with no range check against the duration.
     */
    @UniJSMethod
    public void seekTo(long pos) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @UniJSMethod
    public void seekToWithMode(long pos, int mode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The mode integer is mapped to the SDK seek mode by the converter; the position is
            // forwarded as given.
            player.seekTo(pos, AliyunPlayerConverter.convertToSeekMode(mode));
        }
    }

    @UniJSMethod
    public void selectExtSubtitle(int index, boolean enable) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.selectExtSubtitle(index, enable);
        }
    }


    @UniJSMethod
    public void selectTrack(int index) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.selectTrack(index);
        }
    }

    /**
     * Exposed under its own name and forwards to the two-argument selectTrack overload, passing
     * the accurate flag through.
     */
    @UniJSMethod
    public void selectTrackWithAccurate(int index, boolean accurate) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.selectTrack(index, accurate);
        }
    }


    @UniJSMethod
    public void sendCustomEvent(String name) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.sendCustomEvent(name);
        }
    }

    @UniJSMethod
    public void setAutoPlay(boolean autoplay) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setAutoPlay(autoplay);
        }
    }


    @UniJSMethod
    public void setCacheConfig(JSONObject data) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The argument object is handed to the converter without a null check here; the
            // resulting cache config replaces the player's setting.
            player.setCacheConfig(AliyunPlayerConverter.convertToCacheConfig(data));
        }
    }

    @UniJSMethod
    public void setConfig(JSONObject data) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The player's current config is read first and passed to the converter together with
            // the JSON, so the converter receives the existing settings rather than building from
            // scratch.
            PlayerConfig config = player.getConfig();
            // The converted config must be written back with setConfig; the method relies on this
            // call to apply the changes to the player.
            player.setConfig(AliyunPlayerConverter.convertToPlayerConfig(config, data));
        }
    }


    @UniJSMethod
    public void setDefaultBandWidth(int bandWidth) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setDefaultBandWidth(bandWidth);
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
    public void setFilterConfig(JSONObject data) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The filter config is built from the JSON by the converter and set on the player in a
            // single step.
            player.setFilterConfig(AliyunPlayerConverter.convertToFilterConfig(data));
        }
    }

    @UniJSMethod
    public void setFilterInvalid(String name, boolean invalid) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The filter name string and flag are forwarded to the player unchanged.
            player.setFilterInvalid(name, invalid);
        }
    }


    @UniJSMethod
    public void setIPResolveType(int type) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The integer is mapped to the SDK IP resolve type by the converter before it reaches
            // the player.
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
    public void setMaxAccurateSeekDelta(int delta) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setMaxAccurateSeekDelta(delta);
        }
    }

    @UniJSMethod
    public void setMirrorMode(int mirrorMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The integer from JavaScript is mapped to the mirror mode enum, the inverse direction
            // of getMirrorMode's getValue.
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
    public void setPreferPlayerName(String playerName) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setPreferPlayerName(playerName);
        }
    }

    @UniJSMethod
    public void setRotateMode(int rotateMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The integer is mapped to the rotate mode enum by the converter before it is set.
            player.setRotateMode(AliyunPlayerConverter.convertToRotateMode(rotateMode));
        }
    }


    @UniJSMethod
    public void setScaleMode(int scaleMode) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The integer is mapped to the scale mode enum by the converter before it is set.
            player.setScaleMode(AliyunPlayerConverter.convertToScaleMode(scaleMode));
        }
    }


    @UniJSMethod
    public void setSpeed(float rate) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setSpeed(rate);
        }
    }

    @UniJSMethod
    public void setStreamDelayTime(int trackType, int delayTime) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Unlike currentTrack, the track type is forwarded as a raw integer without going
            // through the converter.
            player.setStreamDelayTime(trackType, delayTime);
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
            // The color integer is forwarded unchanged, so JavaScript must send it already in the
            // integer form the player expects.
            player.setVideoBackgroundColor(color);
        }
    }

    @UniJSMethod
    public void setVideoTag(int[] tags) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The array arrives from the bridge and is forwarded as given, with no null check
            // here.
            player.setVideoTag(tags);
        }
    }


    @UniJSMethod
    public void setVolume(float volume) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @UniJSMethod
    public void snapshot() {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // Nothing is returned to JavaScript from this call itself.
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
            // Only forwards the notification; it works on whatever player the manager currently
            // holds.
            player.surfaceChanged();
        }
    }

    @UniJSMethod
    public void updateFilterConfig(String name, JSONObject data) {
        AliPlayer player = getAliPlayer();
        if (player != null) {
            // The filter is chosen by name, and only its options are converted from the JSON
            // object.
            player.updateFilterConfig(name, AliyunPlayerConverter.convertToFilterOptions(data));
        }
    }
}
