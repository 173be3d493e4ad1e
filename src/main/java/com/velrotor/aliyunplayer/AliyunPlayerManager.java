/*
 * Keeps one process-wide manager that owns at most one player view shown in a floating window,
 * plus the progress data it reports. setPlayerCallback stores the JavaScript callback and listens
 * for taps on the floating window. attachToFloatWindow hands the view to FloatWindowManager.
 * onPlayerEvent records duration and position and forwards each event to the attached
 * AliyunPlayerView and to JavaScript. detachFromFloatWindow gives the view back to the caller,
 * while onDestroy reports progress, destroys the view and resets url, duration, position and
 * isPip.
 */
package com.velrotor.aliyunplayer;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.velrotor.floatwindow.FloatWindowManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.UUID;

/**
 * 单例管理器
 * 播放器管理器，负责管理悬浮窗中的AliyunPlayerTextureView播放控件
 */
public class AliyunPlayerManager {
    /**
     * Created on the first call to getInstance and never cleared.
     */
    private static AliyunPlayerManager instance = null;
    /**
     * Non-null only while a view sits in the floating window; attachToFloatWindow ignores new
     * views while this is set.
     */
    private AliyunPlayerTextureView mPlayerTextureView = null;
    /**
     * The url the view was added under, needed together with mViewId to remove the window.
     */
    private String mTag = null;
    private UniJSCallback mPlayerCallback = null;
    private UniJSCallback mWindowPlayerCallback = null;
    /**
     * Generated once in the constructor, so every floating window this singleton adds uses the
     * same id.
     */
    private String mViewId = null;
    public AliyunPlayerView mview;
    public String url;
    /**
     * Filled from onTrackReady events; onDestroy resets it to 0.
     */
    public long duration;
    /**
     * Updated on each onInfo event and sent to JavaScript when the window is tapped, closed or
     * destroyed.
     */
    public long currentPosition;
    /**
     * When true, a tap on the floating window also detaches mview and hides its view.
     */
    public boolean oldViewLive=false;
    public boolean isPip;

    public static AliyunPlayerManager getInstance(){
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from creating two managers.
        if(instance == null){
            synchronized (AliyunPlayerManager.class){
                if(instance == null){
                    instance = new AliyunPlayerManager();
                }
            }
        }
        return instance;
    }

    private AliyunPlayerManager(){
        mViewId = UUID.randomUUID().toString();
    }

    /**
     * 初始化在线函数回调
     */
    public void setPlayerCallback(UniJSCallback callback){
        // Each call replaces the previous JavaScript callback and also replaces
        // FloatWindowManager's event listener.
        mPlayerCallback = callback;
        FloatWindowManager.getInstance().setEventCallback(new UniJSCallback() {
            @Override
            public void invoke(Object data) {

            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                JSONObject json = (JSONObject) data;
                // Only onClickFloatWindow events are handled; other types are ignored, and the
                // event data must carry a type string.
                if(json.getString("type").equals("onClickFloatWindow")){
                    if(mPlayerTextureView!=null){
                        if(mPlayerTextureView.getAliPlayer()!=null){
                            JSONObject event = new JSONObject();
                            event.put("type", "onClickFloatWindow");
                            JSONObject eventData = new JSONObject();
                            // Duration is read from the live player here, not from the duration
                            // field, so it is correct even before an onTrackReady event arrives.
                            eventData.put("duration", mPlayerTextureView.getAliPlayer().getDuration());
                            eventData.put("url", AliyunPlayerManager.this.url);
                            eventData.put("currentPosition", AliyunPlayerManager.this.currentPosition);
                            eventData.put("oldViewLive", AliyunPlayerManager.this.oldViewLive);
                            event.put("data", eventData);
                            // isPip is cleared before JavaScript is told, so any query made from
                            // the callback already sees the window mode as ended.
                            AliyunPlayerManager.this.isPip = false;
                            if (oldViewLive && AliyunPlayerManager.this.mview != null) {
                                AliyunPlayerManager.this.mview.detachFromFloatWindow();
                                AliyunPlayerManager.this.mview.getPlayerTextureView().setWcHidden(true);
                            }
                            if(mPlayerCallback != null){
                                mPlayerCallback.invokeAndKeepAlive(event);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 添加悬浮窗
     */
    public void attachToFloatWindow(
            String url, AliyunPlayerTextureView view, JSONObject config) {
        // While a view is already attached the call does nothing, so the first view stays in the
        // window and the new one is not shown.
        if (this.mPlayerTextureView == null) {
            // Only mTag takes the url argument; the url field sent in events is not assigned here.
            this.mTag = url;
            this.isPip = true;
            this.mPlayerTextureView = view;
            mPlayerTextureView.setWcHidden(false);
            // 设置小窗关闭回调
            mPlayerTextureView.setWindowPlayerCallback(new OnWindowControlListener() {
                @Override
                public void onCompleted(int code) {
                    // Only code 0 is treated as the close button. JavaScript gets
                    // onClickFloatWindowClose first, and then onDestroy sends its own progress
                    // message, so two callbacks fire.
                    if (code == 0) {
                        JSONObject event = new JSONObject();
                        event.put("type", "onClickFloatWindowClose");
                        JSONObject eventData = new JSONObject();
                        eventData.put("duration", mPlayerTextureView.getAliPlayer().getDuration());
                        eventData.put("url", AliyunPlayerManager.this.url);
                        eventData.put("currentPosition", AliyunPlayerManager.this.currentPosition);
                        event.put("data", eventData);
                        AliyunPlayerManager.this.isPip = false;
                        if(mPlayerCallback != null){
                            mPlayerCallback.invokeAndKeepAlive(event);
                        }
                        // Runs after the event is built, because onDestroy clears url and
                        // currentPosition that the event reports.
                        AliyunPlayerManager.this.onDestroy();
                    }
                }
            });
            FloatWindowManager.getInstance().addFloatWindowView(
                    url, mViewId,
                    view, config);
        }
    }

    /**
     * 移除悬浮窗
     * @return 悬浮窗播放器
     */
    public AliyunPlayerTextureView detachFromFloatWindow() {
        // Removes the window but does not destroy the view; the returned view, or null when
        // nothing was attached, is the caller's to reuse. Progress fields are kept.
        AliyunPlayerTextureView playerTextureView = null;
        if (mPlayerTextureView != null) {
            playerTextureView = mPlayerTextureView;
            FloatWindowManager.getInstance().removeFloatWindowView(mTag, mViewId);
            mPlayerTextureView = null;
            mTag = null;
        }
        return playerTextureView;
    }

    /**
     * 退出播放器
     */
    public void onDestroy() {
        // The close message has no type key, unlike events from onPlayerEvent.
        if (mPlayerTextureView != null) {
            // 关闭前把播放进度回调给uni端
            JSONObject closeData = new JSONObject();
            closeData.put("url", url);
            closeData.put("currentPosition", currentPosition);
            closeData.put("duration", duration);
            if(mPlayerCallback!=null){
                mPlayerCallback.invokeAndKeepAlive(closeData);
            }
            FloatWindowManager.getInstance().removeFloatWindowView(mTag, mViewId);
            mPlayerTextureView.onDestroy();
            mPlayerTextureView = null;
        }
        // These resets run even when no view was attached.
        this.url = "";
        this.duration = 0L;
        this.currentPosition = 0L;
        this.isPip = false;
    }

    /**
     * 获取播放器控件
     * @return TextureView
     */
    public AliyunPlayerTextureView getPlayerTextureView() {
        return mPlayerTextureView;
    }

    public AliPlayer getAliPlayer() {
        if (mPlayerTextureView != null) {
            return mPlayerTextureView.getAliPlayer();
        }
        return null;
    }

    /**
     * 播放回调给uni端
     */
    public void onPlayerEvent(String type, Object data) {

        // For onTrackReady the data must be a JSONObject; a missing duration key gives 0.
        if ("onTrackReady".equals(type)){
            JSONObject mediaInfo = (JSONObject) data;
            duration = mediaInfo.getLongValue("duration");
        }

        JSONObject realData = new JSONObject();
        realData.put("type", type);
        if (data != null) {
            realData.put("data", data);
        }

        // 播放进度事件时同时把时长回调给aliyunPlayerView
        if ("onInfo".equals(type)) {

            // The duration goes to mview before each onInfo event, and only after it is known to
            // be positive.
            if (duration > 0 && mview != null) {
                JSONObject tempData = new JSONObject();
                tempData.put("type", "duration");
                tempData.put("data", duration);
                mview.managerCallback(tempData);
            }
            // onInfo data must be a boxed Long, because the cast unboxes it. For example, 1500L
            // becomes currentPosition 1500, while an Integer would throw ClassCastException.
            currentPosition = (long)data;
        }

        if (mview != null) {
            mview.managerCallback(realData);
        }

        if(mPlayerCallback != null){
            // 使用invokeAndKeepAlive，回调可多次触发
            mPlayerCallback.invokeAndKeepAlive(realData);
        }
    }

    /**
     * Called by the player view with a result code; attachToFloatWindow acts only on code 0.
     */
    public interface OnWindowControlListener {
        void onCompleted(int code);
    }
}
