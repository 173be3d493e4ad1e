/*
 * Turns JSON maps from the JavaScript side into Aliyun player objects such as the live STS source,
 * cache and player settings, and maps small integer codes onto player enums. It also serializes
 * player objects such as tracks, media info, STS info, VID auth and info beans back into JSON.
 * Every method is static and stateless, so the methods can be called in any order. Each enum
 * mapper checks for a few exact codes and sends every other value to one fixed default.
 */
package com.velrotor.aliyunplayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.FilterConfig;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.LiveSts;
import com.aliyun.player.source.StsInfo;
import com.aliyun.player.source.VidAuth;

/**
 * 阿里云播放器属性转换
 */
public class AliyunPlayerConverter {

    /** LiveSTS属性转换
     * @param liveStsMap json转换为LiveSTS类型
     * @return LiveSts
     */
    public static LiveSts convertToLiveSts(JSONObject liveStsMap) {

        // Fastjson fills fields whose names match the map's keys, but encryptionType is an enum in
        // LiveSts while the map holds an int code, so it is set by hand below.
        LiveSts liveSts = JSON.toJavaObject(liveStsMap, LiveSts.class);
        // The enum is set only when the object, the map and the key all exist; otherwise whatever
        // toJavaObject produced is kept.
        if (liveSts != null && liveStsMap != null && liveStsMap.containsKey("encryptionType") ) {
            int encryptionType = liveStsMap.getIntValue("encryptionType");
            // Code 1 maps to AliEncryption and 2 to WideVine_FairPlay; any other value, for
            // example 0 or 5, falls through to NoEncryption.
            if (encryptionType == 1) {
                liveSts.setEncryptionType(LiveSts.LiveEncryptionType.AliEncryption);
            } else if (encryptionType == 2) {
                liveSts.setEncryptionType(LiveSts.LiveEncryptionType.WideVine_FairPlay);
            } else {
                liveSts.setEncryptionType(LiveSts.LiveEncryptionType.NoEncryption);
            }
        }
        return liveSts;
    }

    /** 缓存设置属性转换
     * 参考 com.aliyun.player.nativeclass.CacheConfig 类
     * @param cacheConfigMap json转换为CacheConfig类型
     * @return CacheConfig
     */
    public static CacheConfig convertToCacheConfig(JSONObject cacheConfigMap) {

        // Starts from CacheConfig's own defaults, so a key missing from the map leaves that field
        // at its default; the map itself must be non-null, because containsKey is called on it.
        CacheConfig cacheConfig = new CacheConfig();
        if (cacheConfigMap.containsKey("enable")) {
            cacheConfig.mEnable = cacheConfigMap.getBoolean("enable");
        }
        if (cacheConfigMap.containsKey("maxSizeMB")) {
            cacheConfig.mMaxSizeMB = cacheConfigMap.getIntValue("maxSizeMB");
        }
        if (cacheConfigMap.containsKey("maxDurationS")) {
            // maxDurationS is read as a long, while maxSizeMB above is read as an int.
            cacheConfig.mMaxDurationS = cacheConfigMap.getLongValue("maxDurationS");
        }
        if (cacheConfigMap.containsKey("dir")) {
            cacheConfig.mDir = cacheConfigMap.getString("dir");
        }
        return cacheConfig;
    }

    /** 流媒体播放配置转换
     * 播放器功能设置是使用PlayerConfig类
     *
     * @param playerConfig com.aliyun.player.nativeclass.PlayerConfig 配置
     * @param configJson   配置的 json 格式
     */
    public static PlayerConfig convertToPlayerConfig(PlayerConfig playerConfig, JSONObject configJson) {
        // Writes into the caller's PlayerConfig and returns that same object. Keys that are
        // missing leave the existing values unchanged, so a caller can pass a config obtained from
        // the player and change only a few fields. configJson must be non-null.
        if (configJson.containsKey("httpProxy")) {
            playerConfig.mHttpProxy = configJson.getString("httpProxy");
        }
        if (configJson.containsKey("referrer")) {
            playerConfig.mReferrer = configJson.getString("referrer");
        }
        if (configJson.containsKey("networkTimeout")) {
            // Fastjson's getIntValue gives 0 when the key is present with a null value, so an
            // explicit null resets the field to 0 rather than skipping it.
            playerConfig.mNetworkTimeout = configJson.getIntValue("networkTimeout");
        }
        if (configJson.containsKey("maxDelayTime")) {
            playerConfig.mMaxDelayTime = configJson.getIntValue("maxDelayTime");
        }
        if (configJson.containsKey("maxBufferDuration")) {
            playerConfig.mMaxBufferDuration = configJson.getIntValue("maxBufferDuration");
        }
        if (configJson.containsKey("highBufferDuration")) {
            playerConfig.mHighBufferDuration = configJson.getIntValue("highBufferDuration");
        }
        if (configJson.containsKey("startBufferDuration")) {
            playerConfig.mStartBufferDuration = configJson.getIntValue("startBufferDuration");
        }
        if (configJson.containsKey("maxProbeSize")) {
            playerConfig.mMaxProbeSize = configJson.getIntValue("maxProbeSize");
        }
        if (configJson.containsKey("clearFrameWhenStop")) {
            playerConfig.mClearFrameWhenStop = configJson.getBooleanValue("clearFrameWhenStop");
        }
        if (configJson.containsKey("enableVideoTunnelRender")) {
            playerConfig.mEnableVideoTunnelRender = configJson.getBooleanValue("enableVideoTunnelRender");
        }
        if (configJson.containsKey("enableSEI")) {
            playerConfig.mEnableSEI = configJson.getBooleanValue("enableSEI");
        }
        if (configJson.containsKey("userAgent")) {
            playerConfig.mUserAgent = configJson.getString("userAgent");
        }
        if (configJson.containsKey("networkRetryCount")) {
            playerConfig.mNetworkRetryCount = configJson.getIntValue("networkRetryCount");
        }
        if (configJson.containsKey("liveStartIndex")) {
            playerConfig.mLiveStartIndex = configJson.getIntValue("liveStartIndex");
        }
        if (configJson.containsKey("disableAudio")) {
            playerConfig.mDisableAudio = configJson.getBooleanValue("disableAudio");
        }
        if (configJson.containsKey("disableVideo")) {
            playerConfig.mDisableVideo = configJson.getBooleanValue("disableVideo");
        }
        if (configJson.containsKey("positionTimerIntervalMs")) {
            playerConfig.mPositionTimerIntervalMs = configJson.getIntValue("positionTimerIntervalMs");
        }
        if (configJson.containsKey("maxBackwardBufferDurationMs")) {
            // This is the only duration here read as a long; the other buffer and timeout fields
            // are ints.
            playerConfig.mMaxBackwardBufferDurationMs = configJson.getLongValue("maxBackwardBufferDurationMs");
        }
        if (configJson.containsKey("preferAudio")) {
            playerConfig.mPreferAudio = configJson.getBooleanValue("preferAudio");
        }
        if (configJson.containsKey("enableLocalCache")) {
            playerConfig.mEnableLocalCache = configJson.getBooleanValue("enableLocalCache");
        }
        if (configJson.containsKey("enableHttpDns")) {
            // enableHttpDns is stored as an int code, not as a boolean like the other enable
            // flags.
            playerConfig.mEnableHttpDns = configJson.getIntValue("enableHttpDns");
        }
        return playerConfig;
    }

    /** 影像处理Filters 转换
     * 此接口是“影像处理Filters”，目前只返回默认配置
     */
    public static FilterConfig convertToFilterConfig(JSONObject filterConfigMap) {
        // The map argument is not read; a fresh FilterConfig with its defaults is returned on each
        // call.
        return new FilterConfig();
    }

    /**
     * Like convertToFilterConfig, this ignores its map and returns a new default FilterOptions.
     */
    public static FilterConfig.FilterOptions convertToFilterOptions(JSONObject filterOptionsMap) {
        return new FilterConfig.FilterOptions();
    }


    /** 轨道类型转换
     */
    public static TrackInfo.Type convertToTrackInfoType(int trackInfoType) {

        TrackInfo.Type type;
        // Code 1 gives audio, 2 subtitle and 3 VOD; 0, negative or any other value gives video.
        if (trackInfoType == 1) {
            type = TrackInfo.Type.TYPE_AUDIO;
        } else if (trackInfoType == 2) {
            type = TrackInfo.Type.TYPE_SUBTITLE;
        } else if (trackInfoType == 3) {
            type = TrackInfo.Type.TYPE_VOD;
        } else {
            type = TrackInfo.Type.TYPE_VIDEO;
        }
        return type;
    }

    public static IPlayer.PropertyKey convertToPropertyKey(int type){
        // Only 1 selects CONNECT_INFO; every other int, including 0, selects RESPONSE_INFO.
        return type == 1 ? IPlayer.PropertyKey.CONNECT_INFO : IPlayer.PropertyKey.RESPONSE_INFO;
    }

    public static IPlayer.SeekMode convertToSeekMode(int type){
        // Only the exact value 16 gives Inaccurate seeking; any other value gives Accurate.
        return type == 16 ? IPlayer.SeekMode.Inaccurate : IPlayer.SeekMode.Accurate;
    }

    public static IPlayer.IPResolveType convertToIPResolveType(int type){
        // 1 selects IPv4 and 2 selects IPv6; anything else lets the player choose either.
        if (type == 1) {
            return IPlayer.IPResolveType.IpResolveV4;
        }else if (type == 2) {
            return IPlayer.IPResolveType.IpResolveV6;
        }
        return IPlayer.IPResolveType.IpResolveWhatEver;
    }

    public static IPlayer.MirrorMode convertToMirrorMode(int type){
        // 1 gives a horizontal mirror and 2 a vertical one; any other value gives no mirroring.
        if (type == 1) {
            return IPlayer.MirrorMode.MIRROR_MODE_HORIZONTAL;
        }else if (type == 2) {
            return IPlayer.MirrorMode.MIRROR_MODE_VERTICAL;
        }
        return IPlayer.MirrorMode.MIRROR_MODE_NONE;
    }

    public static IPlayer.RotateMode convertToRotateMode(int degrees){
        // Only exact multiples of 90 are matched, so 45, -90 or 360 all give ROTATE_0.
        if (degrees == 90) {
            return IPlayer.RotateMode.ROTATE_90;
        }else if (degrees == 180) {
            return IPlayer.RotateMode.ROTATE_180;
        }else if (degrees == 270) {
            return IPlayer.RotateMode.ROTATE_270;
        }
        return IPlayer.RotateMode.ROTATE_0;
    }

    public static IPlayer.ScaleMode convertToScaleMode(int mode){
        // 1 gives aspect fill and 2 stretches to fill; any other value, including 0, gives aspect
        // fit.
        if (mode == 1) {
            return IPlayer.ScaleMode.SCALE_ASPECT_FILL;
        }else if (mode == 2) {
            return IPlayer.ScaleMode.SCALE_TO_FILL;
        }
        return IPlayer.ScaleMode.SCALE_ASPECT_FIT;
    }


    // 把track转换为json格式
    public static JSONObject convertTrackInfo(TrackInfo trackInfo) {

        // Fastjson builds the JSON from the bean's properties, and the cast assumes a bean, so the
        // result is an object and not an array or primitive.
        return (JSONObject)JSON.toJSON(trackInfo);
    }

    // 把mediaInfo转换为json格式
    public static JSONObject convertMediaInfo(MediaInfo mediaInfo) {
        return (JSONObject)JSON.toJSON(mediaInfo);
    }

    // 把stsInfo转换为json格式
    public static JSONObject convertStsInfo(StsInfo stsInfo) {
        return (JSONObject)JSON.toJSON(stsInfo);
    }

    // 把vidAuth转换为json格式
    public static JSONObject convertVidAuth(VidAuth vidAuth) {
        return (JSONObject)JSON.toJSON(vidAuth);
    }

    public static JSONObject convertInfoBean(InfoBean infoBean){
        return (JSONObject)JSON.toJSON(infoBean);
    }
}
