/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): an error reported
 * by the player or the downloader. The code is a plain int; AliPlayer and AliMediaDownloader say
 * which codes they give. A fastjson bean.
 */
package com.aliyun.player.bean;

public class ErrorInfo {
    private int mCode;
    private String mMsg;
    private String mExtra;

    public ErrorInfo() {
    }

    public ErrorInfo(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }
}
