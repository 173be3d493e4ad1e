/*
 * Checks a secret passed from JavaScript through ZMUtil.checkAuth, stores the result in the static
 * ZMUtil.enable flag, and reports the flag back through the callback; getAuthState later reads
 * that same flag without checking again.
 */
package com.velrotor.aliyunplayer;

import com.velrotor.aliyunplayer.util.ZMUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 阿里云播放器授权模块
 */
public class AliyunPlayerInit extends UniModule {

    /**
     * 校验授权，并把授权结果回调给 JS 端。
     *
     * @param secret 从 JS 中传过来的授权信息
     * @param uniJSCallback 回调由JS端定义，Native端实现具体的功能并执行回调。
     *                      传过来的是一个Function对象
     */
    @UniJSMethod
    public void initAuth(String secret, UniJSCallback uniJSCallback) {
        // The result is kept in a static field, so it outlasts this module instance and is what
        // getAuthState reports.
        ZMUtil.enable = ZMUtil.checkAuth(mUniSDKInstance.getContext(), secret);
        if (uniJSCallback != null) {
            uniJSCallback.invoke(ZMUtil.enable);
        }
    }

    @UniJSMethod
    public void getAuthState(UniJSCallback uniJSCallback){
        if (uniJSCallback != null) {
            uniJSCallback.invoke(ZMUtil.enable);
        }
    }
}
