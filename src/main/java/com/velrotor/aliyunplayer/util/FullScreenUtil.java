/*
 * Takes a player view out of its parent into a black full-size FrameLayout laid over the activity
 * content, with the status bar hidden and landscape requested, and restores the layout and
 * portrait on exit. showFullScreen runs four steps in order: detach the player, set up the window,
 * build the overlay, move the Weex child. It then attaches the overlay. quitFullScreen undoes the
 * moves in reverse, Weex child first, then the player, then the overlay. The fields filled on
 * entry are what quit reads, so entry and exit must alternate.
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

public class FullScreenUtil implements View.OnClickListener {
    /**
     * Guards both entry and exit, so repeated calls to either do nothing.
     */
    private boolean isFullScreen = false;
    private View playerView;
    private ViewGroup originalParent;
    /**
     * Null outside full screen. handleWXFrameLayout and the restore helpers all use it directly.
     */
    private FrameLayout fullScreenContainer;
    /**
     * An empty id makes findWXFrameLayoutById return null, so only the player is shown full
     * screen.
     */
    private String fullScreenId = "velrotor_video_fullscreen_view";
    private WXFrameLayout fullScreenWXFrame;
    /**
     * Must be a WXFrameLayout or the cast in handleWXFrameLayout fails.
     */
    private WXFrameLayout childWXFrame;

    public FullScreenUtil() {
    }

    private static FullScreenUtil instance;

    /**
     * Returns one shared instance created on first call, while the public constructor still allows
     * others.
     */
    public static FullScreenUtil createInstance() {
        if (instance == null) {
            synchronized (FullScreenUtil.class) {
                if (instance == null) {
                    instance = new FullScreenUtil();
                }
            }
        }
        return instance;
    }

    public void setFullScreenId(String id) {
        this.fullScreenId = id;
    }

    public void setPlayerView(View view) {
        this.playerView = view;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void showFullScreen() {
        if (playerView != null && !isFullScreen) {
            Context context = playerView.getContext();
            // A context that is not an Activity leaves everything untouched and the flag false.
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) context;
            originalParent = (ViewGroup) playerView.getParent();
            // Required before the player can join the overlay, since a view has one parent. A
            // parentless player throws a NullPointerException here.
            originalParent.removeView(playerView);

            setupFullScreenMode(activity);
            addPlayerViewToFullScreenContainer(activity);
            // Must follow addPlayerViewToFullScreenContainer, which creates the container this
            // step adds to. The Weex child is added after the player, so it draws on top.
            handleWXFrameLayout(activity);

            // The overlay sits above the existing content and fills it.
            activity.addContentView(fullScreenContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            isFullScreen = true;
        }
    }

    private void setupFullScreenMode(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void addPlayerViewToFullScreenContainer(Activity activity) {
        fullScreenContainer = new FrameLayout(activity);
        fullScreenContainer.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenContainer.setBackgroundColor(Color.BLACK);
        // The handler is empty, but a clickable overlay keeps touches from reaching the page
        // underneath.
        fullScreenContainer.setOnClickListener(this);
    }

    private void handleWXFrameLayout(Activity activity) {
        View contentView = activity.findViewById(android.R.id.content);
        // Looked up on each full screen: the page or the full-screen id may have changed since the last.
        childWXFrame = null;
        fullScreenWXFrame = findWXFrameLayoutById(contentView, fullScreenId);
        if (fullScreenWXFrame != null && fullScreenWXFrame.getChildCount() > 0) {
            childWXFrame = (WXFrameLayout) fullScreenWXFrame.getChildAt(0);
        }

        // Without both a matching frame and a child, nothing is moved, and restoreWXFrameLayout
        // then does nothing as well.
        if (fullScreenWXFrame != null && childWXFrame != null) {
            fullScreenWXFrame.removeView(childWXFrame);
            fullScreenContainer.addView(childWXFrame);
        }
    }


    public void quitFullScreen() {
        if (!isFullScreen) {
            return;
        }

        if (null != fullScreenContainer) {
            Context context = fullScreenContainer.getContext();

            // Restores in reverse of entry. All three helpers use fullScreenContainer, which
            // removeFullScreenContainer clears, so it must run last.
            restoreWXFrameLayout();
            restorePlayerView();
            removeFullScreenContainer();

            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Reset even if the container was already null, so state never stays stuck at full screen.
        isFullScreen = false;
    }

    private void restoreWXFrameLayout() {
        if (fullScreenWXFrame != null && childWXFrame != null) {
            fullScreenContainer.removeView(childWXFrame);
            fullScreenWXFrame.addView(childWXFrame);
        }
    }

    private void restorePlayerView() {
        if (originalParent != null && playerView != null) {
            fullScreenContainer.removeView(playerView);
            // Appended at the end of the old parent with MATCH_PARENT params, not at its earlier
            // position.
            originalParent.addView(playerView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void removeFullScreenContainer() {
        // This parent is the content frame that addContentView used.
        ViewGroup decorView = (ViewGroup) fullScreenContainer.getParent();
        fullScreenContainer.setOnClickListener(null);
        decorView.removeView(fullScreenContainer);
        fullScreenContainer = null;
    }

    /**
     * Depth-first pre-order search. The view is tested before its children, in index order, so the
     * first match found is returned.
     */
    private WXFrameLayout findWXFrameLayoutById(View view, String id) {
        if (view == null || TextUtils.isEmpty(id)) {
            return null;
        }

        if (view instanceof WXFrameLayout) {
            WXFrameLayout frameLayout = (WXFrameLayout) view;
            if (frameLayout.getComponent() != null) {
                BasicComponentData data = frameLayout.getComponent().getBasicComponentData();
                if (data != null) {
                    WXAttr attrs = data.getAttrs();
                    if (attrs != null && id.equals(attrs.get("id"))) {
                        return frameLayout;
                    }
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup groupView = (ViewGroup) view;
            for (int i = 0; i < groupView.getChildCount(); i++) {
                View childView = groupView.getChildAt(i);
                WXFrameLayout result = findWXFrameLayoutById(childView, id);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {

    }
}
