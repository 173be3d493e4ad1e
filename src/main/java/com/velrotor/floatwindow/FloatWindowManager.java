/*
 * Keeps one FloatWindowView per string tag in a plain HashMap and builds the system overlay for it
 * through the FloatWindow builder the first time that tag is shown. Later content, uni-view, timer
 * and removal requests look the view up by tag and do nothing when the tag is unknown, so
 * showFloatWindow must run for a tag first. The singleton registers itself as view-state and
 * permission listener on every window it builds. It turns each event into a JSON object {type,
 * data} for whichever JS callback was last set; events fired before a callback is set are lost.
 */
package com.velrotor.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;
import com.velrotor.floatwindow.util.JsonUtil;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FloatWindowManager implements ViewStateListener, PermissionListener {
    private static final String FLOAT_WINDOW_TAG = "FLOAT_WINDOW_TAG";
    private static FloatWindowManager instance;

    /**
     * Tag to view; entries are added only in showFloatWindow and removed only by the close
     * methods, so membership is what isShowFloatWindow reports.
     */
    private Map<String, FloatWindowView> mFloatWindowViewMap = null;
    /**
     * These three callbacks are replaced by each setter call and fired with invokeAndKeepAlive, so
     * one JS callback keeps receiving every later event.
     */
    private UniJSCallback mViewStateCallback = null;
    private UniJSCallback mPermissionCallback = null;
    private UniJSCallback mEventCallback = null;
    /**
     * Filled on the first getScreenWidth or getScreenHeight call and never refreshed, so later
     * calls return that first measured size even if the display changes.
     */
    private Point mScreenSize = null;

    private FloatWindowManager() {
        mFloatWindowViewMap = new HashMap<>();
    }

    /**
     * Double-checked lock: the unsynchronized null test skips locking once the instance exists,
     * and the second test stops two racing threads from each creating one.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }

        return instance;
    }

    // 小窗口状态回调
    public void setViewStateCallback(UniJSCallback cb) {
        // Passing null silences view-state events; onCallback skips a null callback.
        mViewStateCallback = cb;
    }

    public void setPermissionCallback(UniJSCallback cb) {
        mPermissionCallback = cb;
    }

    // 设置事件处理回调
    public void setEventCallback(UniJSCallback cb) {
        mEventCallback = cb;
    }

    // 开启倒计时
    public void startTimer(String tag, int time, JSONObject options) {
        // Unknown tags are ignored, so a timer can only start on a window created by
        // showFloatWindow.
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.startTimer(time, options);
        }
    }

    // 停止倒计时
    public void stopTimer(String tag) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.stopTimer();
        }
    }

    /**
     * Returns the tag used. For a new tag it builds and shows the window; for an existing tag it
     * skips creation and only reapplies content and movement bounds, so size and position options
     * are ignored on repeat calls.
     */
    public String showFloatWindow(Context ctx, JSONObject options) {
        String tag = options != null ? options.getString("tag") : null;
        if (TextUtils.isEmpty(tag)) {
            // A random UUID is generated when no tag is given and returned so the caller can
            // address this window later.
            tag = UUID.randomUUID().toString();
        }

        // 创建小窗口
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView == null) {
            // The view is stored before the window is built, so the tag counts as shown even while
            // build() is running.
            floatWindowView = new FloatWindowView(ctx);
            floatWindowView.setFloatWindowTag(tag);
            mFloatWindowViewMap.put(tag, floatWindowView);
            FloatWindow.B floatWindow = FloatWindow.with(ctx.getApplicationContext());
            floatWindow.setView(floatWindowView);
            // Defaults: half the screen width and half the screen height, x at 25% of the width
            // and y at 25% of the height; setFloatWindowConfig may override each of them.
            floatWindow.setWidth(0,0.5f); //设置悬浮控件宽高  0 宽  1 高  占据百分比
            floatWindow.setHeight(0,0.5f);
            floatWindow.setX(0,0.25f);
            floatWindow.setY(1,0.25f);
            floatWindow.setDesktopShow(true);
            floatWindow.setMoveType(2);//移动类型
            // Options must go into the builder before build(), because the window takes its size
            // and position from the builder.
            setFloatWindowConfig(ctx, floatWindow, options);
            floatWindow.setViewStateListener(this);    //监听悬浮控件状态改变
            floatWindow.setPermissionListener(this);  //监听权限申请结果
            floatWindow.setTag(tag);  //设置Tag  方便精确控制某个悬浮窗
            floatWindow.build();
            // build() registers the window under the tag set above, which is why
            // FloatWindow.get(tag) can find it here.
            FloatWindow.get(tag).show();
        }

        if (options != null) {
            // Content options run for both new and existing windows, so a repeat call with the
            // same tag refreshes the content.
            if (options.containsKey("webview")) {
                floatWindowView.setWebView(options.getJSONObject("webview"));
            }
            if (options.containsKey("views")) {
                floatWindowView.setViews(options.getJSONArray("views"));
            }
            if (options.containsKey("uniViews")) {
                setFloatWindowUniViews(tag, options.getJSONArray("uniViews"));
            }

            // Bounds are given in dp and converted to px; for example minX 10 at density 2 becomes
            // 20 px.
            IFloatWindow floatWindow = FloatWindow.get(tag);
            if (floatWindow != null) {
                if (options.containsKey("minX")) {
                    floatWindow.setMinX(dp2px(ctx, options.getIntValue("minX")));
                }
                if (options.containsKey("minY")) {
                    floatWindow.setMinY(dp2px(ctx, options.getIntValue("minY")));
                }
                if (options.containsKey("maxX")) {
                    floatWindow.setMaxX(dp2px(ctx, options.getIntValue("maxX")));
                }
                if (options.containsKey("maxY")) {
                    floatWindow.setMaxY(dp2px(ctx, options.getIntValue("maxY")));
                }
            }
        }

        return tag;
    }

    // 是否开启了小窗口
    public boolean isShowFloatWindow(String tag) {
        // Stays true from showFloatWindow until a close call; hiding the window does not change
        // it.
        return mFloatWindowViewMap.containsKey(tag);
    }

    // 关闭小窗口
    public void closeFloatWindow(String tag) {
        if (mFloatWindowViewMap.containsKey(tag)) {
            // The overlay is destroyed before the map entry is dropped, and an unknown tag is
            // ignored.
            FloatWindow.destroy(tag);
            mFloatWindowViewMap.remove(tag);
        }
    }

    public void closeAllFloatWindows() {
        // Every window is destroyed during the loop, and the map is cleared once afterwards,
        // because removing entries from a HashMap while iterating its keySet throws
        // ConcurrentModificationException.
        for (String key : mFloatWindowViewMap.keySet()) {
            FloatWindow.destroy(key);
        }
        mFloatWindowViewMap.clear();
    }

    /**
     * Forwards the data as it is, without the {type, data} wrapper that onCallback adds.
     */
    public void onEventCallback(Object data) {
        if (mEventCallback != null) {
            mEventCallback.invokeAndKeepAlive(data);
        }
    }

    // 刷新小窗口View
    public void setFloatWindowView(String tag, JSONObject view) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.setView(view);
        }
    }

    public void setFloatWindowViews(String tag, JSONArray views) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.setViews(views);
        }
    }

    public void setFloatWindowUniView(String tag, JSONObject view) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        // Works only when the float view was created with an Activity context, since the page's
        // content tree is searched through that Activity.
        if (floatWindowView != null && view != null && view.containsKey("viewId")) {
            if (floatWindowView.getContext() instanceof Activity) {
                Activity activity = (Activity)floatWindowView.getContext();
                View main = activity.findViewById(android.R.id.content);
                if (main != null) {
                    String viewId = view.getString("viewId");
                    WXFrameLayout floatView = getFloatView(main, viewId);
                    if (floatView != null) {
                        ((ViewGroup)floatView.getParent()).removeView(floatView);
                        floatWindowView.addView(viewId, floatView, view);
                    }
                }
            }
        }
    }

    public void setFloatWindowUniViews(String tag, JSONArray views) {
        // Each element goes through setFloatWindowUniView; a null or empty array does nothing.
        if (views != null && views.size() > 0) {
            for (int i = 0; i < views.size(); i++) {
                setFloatWindowUniView(tag, views.getJSONObject(i));
            }
        }
    }

    public void addFloatWindowView(String tag, String viewId, View view, JSONObject options) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.addView(viewId, view, options);
        }
    }

    public void removeFloatWindowView(String tag, String viewId) {
        FloatWindowView floatWindowView = mFloatWindowViewMap.get(tag);
        if (floatWindowView != null) {
            floatWindowView.removeView(viewId);
        }
    }

    public void openApp(Context ctx) {
        // 返回App
        Intent intent = new Intent(ctx, PandoraEntryActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * For each dimension an explicit dp value wins over a ratio object {type, ratio}. For example
     * {"width":200} sets 200 dp in px, while {"ratioWidth":{"ratio":0.8}} sets 80% of the screen
     * width. type defaults to 1 only for ratioHeight and to 0 elsewhere, and a missing ratio
     * becomes 0.
     */
    private void setFloatWindowConfig(Context ctx, FloatWindow.B floatWindow, JSONObject options) {
        if (options != null) {
            // 设置小窗口宽度
            if (options.containsKey("width")) {
                floatWindow.setWidth(dp2px(ctx,options.getIntValue("width")));
            } else if (options.containsKey("ratioWidth")) {
                JSONObject ratioWidth = options.getJSONObject("ratioWidth");
                if (ratioWidth != null) {
                    floatWindow.setWidth(JsonUtil.getIntValue(ratioWidth, "type", 0), JsonUtil.getFloatValue(ratioWidth,"ratio",0));
                }
            }
            // 设置小窗口高度
            if (options.containsKey("height")) {
                floatWindow.setHeight(dp2px(ctx,options.getIntValue("height")));
            } else if (options.containsKey("ratioHeight")) {
                JSONObject ratioHeight = options.getJSONObject("ratioHeight");
                if (ratioHeight != null) {
                    floatWindow.setHeight(JsonUtil.getIntValue(ratioHeight, "type", 1), JsonUtil.getFloatValue(ratioHeight,"ratio",0));
                }
            }

            // 设置小窗口位置
            if (options.containsKey("x")) {
                floatWindow.setX(dp2px(ctx,options.getIntValue("x")));
            }else if (options.containsKey("ratioX")) {
                JSONObject ratioX = options.getJSONObject("ratioX");
                if (ratioX != null) {
                    floatWindow.setX(JsonUtil.getIntValue(ratioX, "type", 0), JsonUtil.getFloatValue(ratioX,"ratio",0));
                }
            }
            if (options.containsKey("y")) {
                floatWindow.setY(dp2px(ctx,options.getIntValue("y")));
            }else if (options.containsKey("ratioY")) {
                JSONObject ratioY = options.getJSONObject("ratioY");
                if (ratioY != null) {
                    floatWindow.setY(JsonUtil.getIntValue(ratioY, "type", 0), JsonUtil.getFloatValue(ratioY,"ratio",0));
                }
            }

            // 设置是否在桌面显示
            if (options.containsKey("desktopShow")) {
                floatWindow.setDesktopShow(options.getBooleanValue("desktopShow"));
            }

            // 设置移动类型
            if (options.containsKey("moveType")) {
                floatWindow.setMoveType(options.getIntValue("moveType"));
            }
        }
    }

    /**
     * Depth-first search: it first tests the node itself, then each child in order, and returns
     * the first WXFrameLayout whose component attribute "id" equals viewId, or null.
     */
    private WXFrameLayout getFloatView(View main, String viewId) {
        if (main != null && !TextUtils.isEmpty(viewId)) {
            if (main instanceof WXFrameLayout) {
                WXFrameLayout wxFrameLayout = (WXFrameLayout)main;
                if (wxFrameLayout.getComponent() != null) {
                    BasicComponentData component = wxFrameLayout.getComponent().getBasicComponentData();
                    if (component != null) {
                        WXAttr attr = component.getAttrs();
                        if (attr != null) {
                            if (viewId.equals(attr.get("id"))) {
                                return wxFrameLayout;
                            }
                        }
                    }
                }
            }

            if (main instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)main;
                if (viewGroup.getChildCount() > 0) {
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        WXFrameLayout floatView = getFloatView(viewGroup.getChildAt(i), viewId);
                        if (floatView != null) {
                            return floatView;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds {type, data} and leaves out data when it is null; for example onShow sends
     * {"type":"onShow"}.
     */
    private void onCallback(String type, Object data, UniJSCallback cbInstance) {
        if (cbInstance != null) {
            JSONObject object = new JSONObject();
            object.put("type", type);
            if (data != null) {
                object.put("data", data);
            }
            cbInstance.invokeAndKeepAlive(object);
        }
    }

    public int getScreenWidth(Context ctx) {
        // The display size is measured only when the cache is empty, with the context passed to
        // the first call.
        if (mScreenSize == null) {
            mScreenSize = new Point();
            WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getSize(mScreenSize);
        }
        return mScreenSize.x;
    }

    public int getScreenHeight(Context ctx) {
        if (mScreenSize == null) {
            mScreenSize = new Point();
            WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getSize(mScreenSize);
        }
        return mScreenSize.y;
    }

    public int dp2px(Context context, float dpValue) {
        // Multiplies dp by the display density and truncates toward zero; for example 7 dp at
        // density 1.5 is 10.5, which becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onPositionUpdate(int x, int y) {
        JSONObject data = new JSONObject();
        data.put("x", x);
        data.put("y", y);
        // Sends {"type":"onPositionUpdate","data":{"x":x,"y":y}} to the view-state callback.
        onCallback("onPositionUpdate", data, mViewStateCallback);
    }

    @Override
    public void onShow() {
        onCallback("onShow", null, mViewStateCallback);
    }

    @Override
    public void onHide() {
        onCallback("onHide", null, mViewStateCallback);
    }

    @Override
    public void onDismiss() {
        onCallback("onDismiss", null, mViewStateCallback);
    }

    @Override
    public void onMoveAnimStart() {
        onCallback("onMoveAnimStart", null, mViewStateCallback);
    }

    @Override
    public void onMoveAnimEnd() {
        onCallback("onMoveAnimEnd", null, mViewStateCallback);
    }

    @Override
    public void onBackToDesktop() {
        onCallback("onBackToDesktop", null, mViewStateCallback);
    }

    @Override
    public void onSuccess() {
        // Permission results go to the permission callback, not the view-state callback.
        onCallback("onSuccess", null, mPermissionCallback);
    }

    @Override
    public void onFail() {
        onCallback("onFail", null, mPermissionCallback);
    }
}
