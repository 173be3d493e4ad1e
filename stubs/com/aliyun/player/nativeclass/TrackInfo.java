/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): one track of a
 * media: a video stream (its size), a subtitle (its language) or a VOD item (its definition,
 * format and size). A fastjson bean.
 */
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type {
        TYPE_VIDEO, TYPE_AUDIO, TYPE_SUBTITLE, TYPE_VOD
    }

    private int mIndex;
    private Type mType;
    private String mDescription;
    private int mVideoWidth;
    private int mVideoHeight;
    private String mVodDefinition;
    private String mVodFormat;
    private long mVodFileSize;
    private String mSubtitleLang;

    public TrackInfo() {
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    public String getVodDefinition() {
        return mVodDefinition;
    }

    public void setVodDefinition(String vodDefinition) {
        mVodDefinition = vodDefinition;
    }

    public String getVodFormat() {
        return mVodFormat;
    }

    public void setVodFormat(String vodFormat) {
        mVodFormat = vodFormat;
    }

    // 0 when the size is unknown.
    public long getVodFileSize() {
        return mVodFileSize;
    }

    public void setVodFileSize(long vodFileSize) {
        mVodFileSize = vodFileSize;
    }

    public String getSubtitleLang() {
        return mSubtitleLang;
    }

    public void setSubtitleLang(String subtitleLang) {
        mSubtitleLang = subtitleLang;
    }
}
