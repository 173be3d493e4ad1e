/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): a VOD video given
 * by its vid and STS credentials. A fastjson bean.
 */
package com.aliyun.player.source;

public class VidSts extends StsInfo {
    private String mVid;

    public VidSts() {
    }

    public String getVid() {
        return mVid;
    }

    public void setVid(String vid) {
        mVid = vid;
    }
}
