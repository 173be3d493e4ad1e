/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): a video of the
 * media processing service, given by its vid, STS credentials and play domain. A fastjson bean.
 */
package com.aliyun.player.source;

public class VidMps {
    private String mVid;
    private String mAccessKeyId;
    private String mAccessKeySecret;
    private String mSecurityToken;
    private String mRegion;
    private String mPlayDomain;
    private String mAuthInfo;
    private String mMtsHlsUriToken;

    public VidMps() {
    }

    public String getVid() {
        return mVid;
    }

    public void setVid(String vid) {
        mVid = vid;
    }

    public String getAccessKeyId() {
        return mAccessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        mAccessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return mAccessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        mAccessKeySecret = accessKeySecret;
    }

    public String getSecurityToken() {
        return mSecurityToken;
    }

    public void setSecurityToken(String securityToken) {
        mSecurityToken = securityToken;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        mRegion = region;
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
