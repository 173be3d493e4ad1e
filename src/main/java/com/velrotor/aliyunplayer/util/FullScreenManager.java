/*
 * Moves a player view out of its parent into a new black, full-size FrameLayout laid over the
 * activity content, hides the status bar and requests landscape, then on exit puts the views back
 * and requests portrait. showFullScreen records the original parent. A recursive search of the
 * content tree finds a Weex frame whose "id" attribute equals mFullScreenId, and that frame's
 * first child is moved into the overlay with the player. quitFullScreen reverses those moves from
 * the same fields, so the two calls must alternate. setPlayerView must come first, or
 * showFullScreen does nothing.
 */
package com.velrotor.aliyunplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.velrotor.fullscreen.IFullScreen;

public class FullScreenManager extends IFullScreen implements View.OnClickListener {
    /**
     * True only between a completed showFullScreen and the next quitFullScreen, so a repeated call
     * to either is a no-op.
     */
    private boolean mFullScreenFlag = false;
    /**
     * 播放器视图
     */
    private View mPlayerView;
    /**
     * 播放器视图的父视图
     */
    private ViewGroup mParentView;
    /**
     * Created anew on each showFullScreen and set to null on quit. quitFullScreen takes the
     * activity from its context to restore the window flags and orientation.
     */
    private FrameLayout mContainer;
    /**
     * Compared with a Weex component's "id" attribute. An empty value makes the search return
     * null, so no Weex child is moved.
     */
    private String mFullScreenId = "velrotor_video_fullscreen_view";
    private WXFrameLayout mFullScreenParentView;
    /**
     * First child of the matched frame, hosted by the overlay while full screen. The cast in
     * getFullScreenContainer requires it to be a WXFrameLayout.
     */
    private WXFrameLayout mFullScreenChildView;


    public FullScreenManager() {
    }

    private static FullScreenManager instance;

    /**
     * Returns one shared instance created on first call, but the public constructor still allows
     * separate ones.
     */
    public static FullScreenManager createInstance() {
        if (instance == null) {
            synchronized (FullScreenManager.class) {
                if (instance == null) {
                    instance = new FullScreenManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setFullScreenId(String id) {
        this.mFullScreenId = id;
    }

    @Override
    public void setPlayerView(View view) {
        this.mPlayerView = view;
    }

    @Override
    public boolean isFullScreen() {
        return mFullScreenFlag;
    }

    @Override
    public void showFullScreen() {
        // Returns silently when no player is set, when already full screen, or when the view's
        // context is not an Activity, and the flag stays false.
        if (null != mPlayerView && !mFullScreenFlag) {
            if (mPlayerView.getContext() instanceof Activity) {
                // Kept so quitFullScreen can re-add the view. A view with no parent makes
                // removeView throw a NullPointerException here.
                mParentView = (ViewGroup) mPlayerView.getParent();
                mParentView.removeView(mPlayerView);
                Activity activity = ((Activity) mPlayerView.getContext());
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //隐藏顶部状态栏
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
                mContainer = new FrameLayout(activity);
                // A view can have only one parent, so it must be removed from mParentView first or
                // addView throws IllegalStateException.
                mContainer.addView(mPlayerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mContainer.setBackgroundColor(Color.BLACK);
                // onClick is empty, but as a clickable view the overlay consumes touches so they
                // don't fall through to the page beneath.
                mContainer.setOnClickListener(this);

                View contentView = activity.findViewById(android.R.id.content);
                // Also resets and fills mFullScreenParentView and mFullScreenChildView, which
                // quitFullScreen reads later.
                WXFrameLayout fullScreenContainer = getFullScreenContainer(contentView);
                if (fullScreenContainer != null) {
                    if (mFullScreenChildView != null) {
                        fullScreenContainer.removeView(mFullScreenChildView);
                        // Added after the player, so it draws on top of the video.
                        mContainer.addView(mFullScreenChildView);
                    }
                }
                // The overlay is added on top of the existing content, sized to fill it.
                activity.addContentView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mFullScreenFlag = true;
            }
        }
    }

    @Override
    public void quitFullScreen() {
        if (!mFullScreenFlag) {
            return;
        }
        if (null != mContainer) {
            Context ctx = mContainer.getContext();
            if (mFullScreenParentView != null) {
                if (mFullScreenChildView != null) {
                    // The Weex child is moved back before the player, the reverse of the order
                    // used on entry.
                    mContainer.removeView(mFullScreenChildView);
                    mFullScreenParentView.addView(mFullScreenChildView);
                }
            }
            if (null != mParentView && null != mPlayerView) {
                mContainer.removeView(mPlayerView);
                // The player goes to the end of its old parent with MATCH_PARENT params, not at
                // its former index or with its former params.
                mParentView.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // This is the content frame that addContentView attached to. The overlay is detached
            // and dropped so the next showFullScreen builds a fresh one.
            ViewGroup decorView = (ViewGroup) mContainer.getParent();
            mContainer.setOnClickListener(null);
            decorView.removeView(mContainer);
            mContainer = null;
            if (ctx instanceof Activity) {
                Activity activity = ((Activity) ctx);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Cleared even when mContainer was null, so the state can't stay stuck at full screen.
        mFullScreenFlag = false;
    }

    // Looked up on each full screen: the page or the full-screen id may have changed since the last.
    private WXFrameLayout getFullScreenContainer(View view) {
        // Reset first so a child left over from an earlier page is not moved when nothing matches
        // now.
        mFullScreenChildView = null;
        mFullScreenParentView = getNvueView(view, mFullScreenId);
        if (mFullScreenParentView != null) {
            if (mFullScreenParentView.getChildCount() > 0) {
                mFullScreenChildView = (WXFrameLayout) mFullScreenParentView.getChildAt(0);
            }
        }
        return mFullScreenParentView;
    }

    /**
     * Depth-first pre-order search: the view is checked before its children, and children in index
     * order, so the first match wins. Example: content > A(id "x") > B(id "x") returns A.
     */
    private WXFrameLayout getNvueView(View view, String id) {
        if (view == null || TextUtils.isEmpty(id)) {//参数检查
            return null;
        }
        //本身若是一个WXFrameLayout
        if (view instanceof WXFrameLayout) {
            WXFrameLayout frameLayout = (WXFrameLayout) view;
            if (frameLayout.getComponent() != null) {
                BasicComponentData data = frameLayout.getComponent().getBasicComponentData();
                if (data != null) {
                    WXAttr attrs = data.getAttrs();
                    // Calling equals on the id means a missing attribute (null) never matches.
                    if (attrs != null && id.equals(attrs.get("id"))) {
                        return frameLayout;
                    }
                }
            }
        }

        //若本身是一个父容器或者存在子视图
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getChildCount() > 0) {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childView = viewGroup.getChildAt(i);
                    //递归遍历子视图
                    WXFrameLayout wxFrameLayout = getNvueView(childView, id);
                    if (wxFrameLayout != null) {
                        return wxFrameLayout;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {

    }
}
