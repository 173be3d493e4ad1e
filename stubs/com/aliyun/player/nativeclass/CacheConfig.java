/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): the player's local
 * cache settings. Off by default, with no limits and no directory set.
 */
package com.aliyun.player.nativeclass;

public class CacheConfig {
    public boolean mEnable = false;
    // Longest media (in seconds) that may be cached; 0 means none set.
    public long mMaxDurationS = 0;
    // Size cap of the cache directory; 0 means none set.
    public int mMaxSizeMB = 0;
    public String mDir = null;

    public CacheConfig() {
    }
}
