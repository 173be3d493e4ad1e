/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): a video of the
 * media processing service, given by its vid, STS credentials and play domain. A fastjson bean.
 */
package com.aliyun.player.source;

public class VidMps extends VidSts {
    private String mPlayDomain;
    private String mAuthInfo;
    private String mMtsHlsUriToken;

    public VidMps() {
    }

    public String getPlayDomain() {
        return mPlayDomain;
    }

    public void setPlayDomain(String playDomain) {
        mPlayDomain = playDomain;
    }

    public String getAuthInfo() {
        return mAuthInfo;
    }

    public void setAuthInfo(String authInfo) {
        mAuthInfo = authInfo;
    }

    public String getMtsHlsUriToken() {
        return mMtsHlsUriToken;
    }

    public void setMtsHlsUriToken(String mtsHlsUriToken) {
        mMtsHlsUriToken = mtsHlsUriToken;
    }
}
