/*
 * Exposes two JS methods: one hands a JS callback to the AliyunPlayerManager singleton, and the
 * other closes a float window by key and then destroys the manager's state.
 */
package com.velrotor.aliyunplayer;

import com.velrotor.floatwindow.FloatWindowManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class velrotorWindowModule extends UniModule {

    @UniJSMethod
    public void setEventCallback(UniJSCallback callback) {
        AliyunPlayerManager.getInstance().setPlayerCallback(callback);
    }


    @UniJSMethod
    public void closeFloatWindow(String key) {
        FloatWindowManager.getInstance().closeFloatWindow(key);
        AliyunPlayerManager.getInstance().onDestroy();
    }
}
