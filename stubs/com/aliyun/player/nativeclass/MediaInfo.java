/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): what is known of a
 * media once it is prepared: its id, title, duration in ms (0 when unknown) and tracks. A fastjson
 * bean.
 */
package com.aliyun.player.nativeclass;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    private String mVideoId;
    private String mTitle;
    private long mDuration;
    private String mStatus;
    private String mCoverUrl;
    private List<TrackInfo> mTrackInfos = new ArrayList<>();

    public MediaInfo() {
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setVideoId(String videoId) {
        mVideoId = videoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    public List<TrackInfo> getTrackInfos() {
        return mTrackInfos;
    }

    public void setTrackInfos(List<TrackInfo> trackInfos) {
        mTrackInfos = trackInfos;
    }
}
