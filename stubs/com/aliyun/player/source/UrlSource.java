/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): a source played
 * from a URI (network URL, local path or file:// URL). A fastjson bean.
 */
package com.aliyun.player.source;

public class UrlSource {
    private String mUri;

    public UrlSource() {
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }
}
