/*
 * Empty subclass that exposes the inherited WeChat OAuth callback handling under this app's wxapi
 * package.
 */
package com.dradaRex.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
