/*
 * Embeds the shared AliyunPlayerTextureView in a uni-app frame layout and moves it between this
 * page and the float window. Construction takes back a texture view from the float window when one
 * is held, or else creates a new one. It also registers this view as the manager's mview.
 * Attaching to and detaching from the float window keep the IFullScreen player view in step with
 * the view held here. Player events become a {type, data} JSON object delivered to the JS callback
 * or, failing that, fired as a component event.
 */
package com.velrotor.aliyunplayer;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.source.UrlSource;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.velrotor.fullscreen.IFullScreen;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class AliyunPlayerView extends WXFrameLayout implements AliyunPlayerTextureView.OnPlayerListener {
    private AliyunPlayerTextureView mPlayerTextureView = null;
    private IFullScreen mFullScreen = null;
    private AliyunPlayerComponent mComponent = null;
    private UniJSCallback mPlayerCallback = null;

    public AliyunPlayerView(Context context) {
        super(context);
        // Registered before anything else; onDestroy clears this only if no newer view has
        // replaced it.
        AliyunPlayerManager.getInstance().mview = this;
        mPlayerTextureView = AliyunPlayerManager.getInstance().detachFromFloatWindow();
        if (mPlayerTextureView == null) {
            mPlayerTextureView = new AliyunPlayerTextureView(getContext());
        }
        mPlayerTextureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mPlayerTextureView);
        // The close button is hidden while the player is embedded in the page.
        mPlayerTextureView.setWcHidden(true);

        // Starts with a default full-screen id, which setFullScreenId can replace.
        mFullScreen = IFullScreen.createInstance();
        mFullScreen.setFullScreenId("ali_player_fullscreen_view");
        mFullScreen.setPlayerView(mPlayerTextureView);
    }


    /**
     * Passes detail unchanged and drops it when no JS callback is set; invokeAndKeepAlive keeps
     * the callback usable for later events.
     */
    public void managerCallback(JSONObject detail) {
        if (mPlayerCallback != null) {
            mPlayerCallback.invokeAndKeepAlive(detail);
        }
    }

    public void onDestroy() {
        if (mPlayerTextureView != null) {
            mPlayerTextureView.onDestroy();
            removeView(mPlayerTextureView);
            mPlayerTextureView = null;
        }

        if (mFullScreen != null) {
            // Full screen is quit before the player view is cleared from the helper.
            if (mFullScreen.isFullScreen()) {
                mFullScreen.quitFullScreen();
            }
            mFullScreen.setPlayerView(null);
            mFullScreen = null;
        }
        mComponent = null;
        mPlayerCallback = null;
        if (AliyunPlayerManager.getInstance().mview == this) {
            AliyunPlayerManager.getInstance().mview = null;
        }
    }

    public void setComponent(AliyunPlayerComponent component) {
        this.mComponent = component;
    }

    public AliyunPlayerTextureView getPlayerTextureView() {
        return mPlayerTextureView;
    }

    public AliPlayer getAliPlayer() {
        if (mPlayerTextureView != null) {
            return mPlayerTextureView.getAliPlayer();
        }
        return null;
    }

    public void setLocalSource(UrlSource urlSource) {
    }

    /**
     * Does nothing when no texture view is held or while in full screen. Afterwards
     * mPlayerTextureView is null, so getAliPlayer returns null and onDestroy leaves the floating
     * player alone.
     */
    public void attachToFloatWindow(String key, JSONObject arg) {
        if (mPlayerTextureView != null) {
            if (mFullScreen != null) {
                if (mFullScreen.isFullScreen()) {
                    // 如果为全屏就不能进入到悬浮窗
                    return;
                }
                mFullScreen.setPlayerView(null);
            }
            removeView(mPlayerTextureView);
            AliyunPlayerManager.getInstance().attachToFloatWindow(key, mPlayerTextureView, arg);
            mPlayerTextureView = null;
        }
    }

    /**
     * Acts only when no texture view is held, and the manager may have none to return.
     */
    public void detachFromFloatWindow() {
        if (mPlayerTextureView == null) {
            mPlayerTextureView = AliyunPlayerManager.getInstance().detachFromFloatWindow();
            if (mPlayerTextureView != null) {
                mPlayerTextureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                addView(mPlayerTextureView);
                mPlayerTextureView.setWcHidden(true);

                if (mFullScreen != null) {
                    mFullScreen.setPlayerView(mPlayerTextureView);
                }
            }
        }
    }

    public void setPlayerCallback(UniJSCallback callback) {
        this.mPlayerCallback = callback;
    }

    /**
     * This and the three full-screen methods below need mFullScreen, so they must be called before
     * onDestroy sets it to null.
     */
    public void setFullScreenId(String key) {
        mFullScreen.setFullScreenId(key);
    }

    public boolean isFullScreen() {
        return mFullScreen.isFullScreen();
    }

    public void fullScreen() {
        mFullScreen.showFullScreen();
    }

    public void quitFullScreen() {
        mFullScreen.quitFullScreen();
    }

    /**
     * For example, ("onLoadingEnd", null) gives {"type":"onLoadingEnd"} with no data key. The JS
     * callback has priority, the component event is used only without one, and with neither the
     * event is dropped.
     */
    @Override
    public void onPlayerEvent(String type, Object arg) {
        JSONObject detail = new JSONObject();
        detail.put("type", type);
        if (arg != null) {
            detail.put("data", arg);
        }

        if (mPlayerCallback != null) {
            mPlayerCallback.invokeAndKeepAlive(detail);
        } else if (mComponent != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("detail", detail);
            mComponent.fireEvent("onPlayerCallback", map);
        }
    }
}
