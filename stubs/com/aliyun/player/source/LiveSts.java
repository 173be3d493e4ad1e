/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): a live stream URL
 * with STS credentials and the stream's encryption. A fastjson bean.
 */
package com.aliyun.player.source;

public class LiveSts extends StsInfo {
    public enum LiveEncryptionType {
        NoEncryption, AliEncryption, WideVine_FairPlay
    }

    private String mUrl;
    private String mDomain;
    private String mApp;
    private String mStream;
    private LiveEncryptionType mEncryptionType = LiveEncryptionType.NoEncryption;

    public LiveSts() {
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getApp() {
        return mApp;
    }

    public void setApp(String app) {
        mApp = app;
    }

    public String getStream() {
        return mStream;
    }

    public void setStream(String stream) {
        mStream = stream;
    }

    public LiveEncryptionType getEncryptionType() {
        return mEncryptionType;
    }

    public void setEncryptionType(LiveEncryptionType encryptionType) {
        mEncryptionType = encryptionType;
    }
}
