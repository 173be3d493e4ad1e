/*
 * Exposes the float-window features to the uni-app JS layer; nearly every method forwards to the
 * FloatWindowManager singleton, passing the SDK instance's context where one is needed. The
 * overlay-permission check is handled here. canDrawOverlays either answers at once or opens the
 * system overlay-settings screen, and onActivityResult answers once the user returns. The
 * screen-size methods measure the display on every call instead of using the manager's cached
 * size.
 */
package com.velrotor.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class FloatWindowModule extends UniModule {

    /**
     * Request code for the overlay-settings screen; onActivityResult uses it to pick out that
     * result.
     */
    private static final int REQ_FW_CODE = 188;

    /**
     * Holds the JS callback only while the settings screen is open; it is cleared after its single
     * invoke.
     */
    private UniJSCallback mCanDrawOverlaysCallback = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission is read again instead of using resultCode, and the callback is cleared so
        // a later result cannot fire it twice.
        if (requestCode == REQ_FW_CODE && mCanDrawOverlaysCallback != null) {
            Boolean canDraw = Settings.canDrawOverlays(mUniSDKInstance.getContext());
            mCanDrawOverlaysCallback.invoke(canDraw);
            mCanDrawOverlaysCallback = null;
        }
    }

    @UniJSMethod
    public void canDrawOverlays(UniJSCallback cb) {
        // Starts as true, so a context that is not an Activity gets true without any check.
        Boolean canDraw = Boolean.TRUE;
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            canDraw = Settings.canDrawOverlays(activity);
            if (!canDraw) {
                // The callback is stored before the settings screen launches so onActivityResult
                // can answer it; the early return keeps it from also being answered now.
                mCanDrawOverlaysCallback = cb;
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, REQ_FW_CODE);
                return;
            }
        }

        if (cb != null) {
            cb.invoke(canDraw);
        }
    }

    /**
     *
     * @param cb
     * 小窗口状态回调，返回给js层：
     * {'type':'onPositionUpdate', 'data': {'x': 0, 'y': 0}}
     * {'type':'onShow'}
     * {'type':'onHide'}
     * {'type':'onDismiss'}
     * {'type':'onMoveAnimStart'}
     * {'type':'onMoveAnimEnd'}
     * {'type':'onBackToDesktop'}
     */
    @UniJSMethod
    public void setViewStateCallback(UniJSCallback cb) {
        FloatWindowManager.getInstance().setViewStateCallback(cb);
    }

    /**
     *
     * @param cb
     * 权限申请结果回调，返回给js层：
     * onSuccess
     * onFail
     */
    @UniJSMethod
    public void setPermissionCallback(UniJSCallback cb) {
        FloatWindowManager.getInstance().setPermissionCallback(cb);
    }

    @UniJSMethod
    public void setEventCallback(UniJSCallback cb) {
        FloatWindowManager.getInstance().setEventCallback(cb);
    }

    @UniJSMethod
    public void openApp() {
        FloatWindowManager.getInstance().openApp(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public int getScreenWidth() {
        // The display is measured on each call with the SDK instance's context, unlike the
        // manager's cached size.
        Point size = new Point();
        WindowManager manager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getSize(size);
        return size.x;
    }

    @UniJSMethod(uiThread = false)
    public int getScreenHeight() {
        Point size = new Point();
        WindowManager manager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * @param options
     * {
     *     tag: '', // 小窗口标识，没有就默认生成；已存在的tag只刷新内容
     *     webview: {}, // 网页内容
     *     views: [], // 小窗口View列表
     *     uniViews: [], // 从页面中移入的View列表
     *     x: 100, // 位置x
     *     y: 100, // 位置y
     *     width: 200, // 宽度
     *     height: 300 // 高度
     * }
     */
    @UniJSMethod
    public void showFloatWindow(JSONObject options) {
        // The tag returned by the manager is dropped here, so JS knows the window's tag only if it
        // passed one in the options.
        FloatWindowManager.getInstance().showFloatWindow(mUniSDKInstance.getContext(), options);
    }

    @UniJSMethod
    public void closeFloatWindow(String tag) {
        FloatWindowManager.getInstance().closeFloatWindow(tag);
    }

    @UniJSMethod
    public void closeAllFloatWindows() {
        FloatWindowManager.getInstance().closeAllFloatWindows();
    }

    /**
     * 是否已显示小窗口
     * @param tag 小窗口标识
     */
    @UniJSMethod(uiThread = false)
    public boolean isShowFloatWindow(String tag) {
        return FloatWindowManager.getInstance().isShowFloatWindow(tag);
    }

    @UniJSMethod
    public void setFloatWindowView(String tag, JSONObject view) {
        FloatWindowManager.getInstance().setFloatWindowView(tag, view);
    }

    @UniJSMethod
    public void setFloatWindowViews(String tag, JSONArray views) {
        FloatWindowManager.getInstance().setFloatWindowViews(tag, views);
    }

    @UniJSMethod
    public void setFloatWindowUniView(String tag, JSONObject view) {
        FloatWindowManager.getInstance().setFloatWindowUniView(tag, view);
    }

    @UniJSMethod
    public void setFloatWindowUniViews(String tag, JSONArray views) {
        FloatWindowManager.getInstance().setFloatWindowUniViews(tag, views);
    }

    @UniJSMethod
    public void removeFloatWindowView(String tag, String viewId) {
        FloatWindowManager.getInstance().removeFloatWindowView(tag, viewId);
    }

    @UniJSMethod
    public void removeFloatWindowViews(String tag, List<String> viewIds) {
        // Each id is removed separately through the manager; a null or empty list does nothing,
        // and ids not in the window are ignored by the manager's tag lookup.
        if (viewIds != null && viewIds.size() > 0) {
            for (String viewId : viewIds) {
                FloatWindowManager.getInstance().removeFloatWindowView(tag, viewId);
            }
        }
    }

    @UniJSMethod
    public void startTimer(String tag, int interval, JSONObject options) {
        // The interval is handed to the manager as its time argument, unchanged.
        FloatWindowManager.getInstance().startTimer(tag, interval, options);
    }

    @UniJSMethod
    public void stopTimer(String tag) {
        FloatWindowManager.getInstance().stopTimer(tag);
    }
}
