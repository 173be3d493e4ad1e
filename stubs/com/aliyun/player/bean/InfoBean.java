/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): one info report of
 * a player, e.g. CurrentPosition with the position in ms as extraValue. A fastjson bean.
 */
package com.aliyun.player.bean;

public class InfoBean {
    private InfoCode mCode;
    private long mExtraValue;
    private String mExtraMsg;

    public InfoBean() {
    }

    public InfoCode getCode() {
        return mCode;
    }

    public void setCode(InfoCode code) {
        mCode = code;
    }

    public long getExtraValue() {
        return mExtraValue;
    }

    public void setExtraValue(long extraValue) {
        mExtraValue = extraValue;
    }

    public String getExtraMsg() {
        return mExtraMsg;
    }

    public void setExtraMsg(String extraMsg) {
        mExtraMsg = extraMsg;
    }
}
