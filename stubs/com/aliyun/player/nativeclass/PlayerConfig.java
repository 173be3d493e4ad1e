/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): the player's
 * settings. The stand-in itself reads only mPositionTimerIntervalMs (how often, in ms, the play
 * position is reported); the rest is kept as set.
 */
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public String mHttpProxy = null;
    public String mReferrer = null;
    public String mUserAgent = null;
    // Times are in milliseconds.
    public int mNetworkTimeout = 15000;
    public int mNetworkRetryCount = 2;
    public int mMaxDelayTime = 5000;
    public int mMaxBufferDuration = 50000;
    public int mHighBufferDuration = 3000;
    public int mStartBufferDuration = 500;
    public long mMaxBackwardBufferDurationMs = 0;
    // -1: no limit on the bytes read to probe a stream.
    public int mMaxProbeSize = -1;
    // For live HLS: start this many segments back from the live edge.
    public int mLiveStartIndex = -3;
    public boolean mClearFrameWhenStop = false;
    public boolean mEnableVideoTunnelRender = false;
    public boolean mEnableSEI = false;
    public boolean mDisableAudio = false;
    public boolean mDisableVideo = false;
    public boolean mPreferAudio = false;
    public boolean mEnableLocalCache = true;
    // -1: left to the player, 0: off, 1: on.
    public int mEnableHttpDns = -1;
    public int mPositionTimerIntervalMs = 500;

    public PlayerConfig() {
    }
}
