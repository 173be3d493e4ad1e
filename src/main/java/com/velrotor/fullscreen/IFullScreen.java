/*
 * Abstract contract for moving a player view into full screen and back; createInstance delegates
 * to FullScreenManager, so callers depend only on this type.
 */
package com.velrotor.fullscreen;

import android.view.View;

import com.velrotor.aliyunplayer.util.FullScreenManager;

/**
 * 全屏接口：把播放器视图移入页面上的全屏容器（横屏），再放回原处。
 */
public abstract class IFullScreen {

    public static IFullScreen createInstance() {
        return FullScreenManager.createInstance();
    }

    public abstract void setFullScreenId(String id);

    public abstract void setPlayerView(View view);

    public abstract boolean isFullScreen();

    public abstract void showFullScreen();

    public abstract void quitFullScreen();
}
