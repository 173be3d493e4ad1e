/*
 * Registers the plugin's modules and its player view component with the uni SDK engine when the
 * host app starts, then initializes the download manager singleton with the application. Only the
 * main-process hook does work; subprocess creation is a no-op.
 */
package com.velrotor.aliyunplayer;

import android.app.Application;

import com.velrotor.aliyunplayer.downloader.AliDownloadManager;
import com.velrotor.aliyunplayer.downloader.AliDownloaderModule;
import com.velrotor.aliyunplayer.downloader.ZMAliyunDownloadModule;
import com.velrotor.floatwindow.FloatWindowModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.common.UniException;

public class AliyunPlayerAppProxy implements UniAppHookProxy {

    /**
     * 声明周期方法
     * */
    @Override
    public void onCreate(Application application) {
        // Modules are registered only inside the com.dradaRex.app package; any other host
        // gets nothing.
        if (!application.getPackageName().equals("com.dradaRex.app")) {
            // 包名检查
            return;
        }
        // The quoted names are the identifiers JavaScript uses; the first UniException aborts the
        // rest of the block, leaving every later name unregistered.
        try {
            // 动态注册组件或模块
            UniSDKEngine.registerUniModule("Velrotor-Downloader",AliDownloaderModule.class);
            UniSDKEngine.registerUniModule("Velrotor-MultiDownloader",ZMAliyunDownloadModule.class);
            UniSDKEngine.registerUniComponent("velrotor_aliplayer_view",AliyunPlayerComponent.class);
            UniSDKEngine.registerUniModule("Velrotor-velrotorWindow",velrotorWindowModule.class);
            UniSDKEngine.registerUniModule("Velrotor-FloatWindow",FloatWindowModule.class);
            UniSDKEngine.registerUniModule("Velrotor-Aliplayer-init",AliyunPlayerInit.class);
        } catch (UniException e) {
            e.printStackTrace();
        }
        // Runs whether or not a registration threw, because the catch falls through; only the
        // package check skips it.
        AliDownloadManager.getInstance().init(application);
    }

    /**
     * 子进程声明周期方法
     * */
    @Override
    public void onSubProcessCreate(Application application) {
    }
}
