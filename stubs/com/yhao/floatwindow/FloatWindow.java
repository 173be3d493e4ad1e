/* Stand-in for the FloatWindow library (com.yhao.floatwindow, not served): a small working
 * replacement written from its callers. with(Context) returns the builder B; build() registers
 * the window under its tag and adds it to the WindowManager as an overlay when
 * Settings.canDrawOverlays allows it; get(tag) finds it; destroy(tag) removes and unregisters it.
 *
 * moveType: 1 = fixed (no dragging); any other value = draggable, the window follows the finger
 * and stays where it is released (no slide or back animation).
 * desktopShow is only kept: the window is an application overlay anyway. */
package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {
    // Tag used when the builder gets none.
    public static final String DEFAULT_TAG = "default_float_window_tag";
    public static final int MOVE_TYPE_FIXED = 1;

    private static final Map<String, FloatWindowImpl> sWindowMap = new HashMap<>();

    private FloatWindow() {
    }

    public static B with(Context context) {
        return new B(context);
    }

    public static IFloatWindow get(String tag) {
        return sWindowMap.get(tag);
    }

    // Removes the view from the WindowManager (if added), unregisters the tag and calls
    // onDismiss. An unknown tag does nothing.
    public static void destroy(String tag) {
        FloatWindowImpl window = sWindowMap.remove(tag);
        if (window != null) {
            window.dismiss();
        }
    }

    public static class B {
        private final Context mContext;
        private View mView;
        // Defaults: wrap content, at 0,0, draggable.
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mX = 0;
        private int mY = 0;
        // Kept only; the window is an application overlay whether or not it is set.
        private boolean mDesktopShow = false;
        private int mMoveType = 2;
        private String mTag = DEFAULT_TAG;
        private ViewStateListener mViewStateListener;
        private PermissionListener mPermissionListener;

        B(Context context) {
            mContext = context;
        }

        public B setView(View view) {
            mView = view;
            return this;
        }

        public B setWidth(int width) {
            mWidth = width;
            return this;
        }

        // type 0: ratio of the screen width, type 1: ratio of the screen height.
        public B setWidth(int type, float ratio) {
            mWidth = fromScreen(type, ratio);
            return this;
        }

        public B setHeight(int height) {
            mHeight = height;
            return this;
        }

        public B setHeight(int type, float ratio) {
            mHeight = fromScreen(type, ratio);
            return this;
        }

        public B setX(int x) {
            mX = x;
            return this;
        }

        public B setX(int type, float ratio) {
            mX = fromScreen(type, ratio);
            return this;
        }

        public B setY(int y) {
            mY = y;
            return this;
        }

        public B setY(int type, float ratio) {
            mY = fromScreen(type, ratio);
            return this;
        }

        public B setDesktopShow(boolean desktopShow) {
            mDesktopShow = desktopShow;
            return this;
        }

        public B setMoveType(int moveType) {
            mMoveType = moveType;
            return this;
        }

        public B setTag(String tag) {
            mTag = tag != null ? tag : DEFAULT_TAG;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            mViewStateListener = listener;
            return this;
        }

        public B setPermissionListener(PermissionListener listener) {
            mPermissionListener = listener;
            return this;
        }

        public void build() {
            FloatWindowImpl window = new FloatWindowImpl(this);
            sWindowMap.put(mTag, window);
            if (window.addIfPermitted()) {
                if (mPermissionListener != null) {
                    mPermissionListener.onSuccess();
                }
            } else {
                if (mPermissionListener != null) {
                    mPermissionListener.onFail();
                }
            }
        }

        private int fromScreen(int type, float ratio) {
            Point size = getScreenSize(mContext);
            return (int) ((type == 1 ? size.y : size.x) * ratio);
        }
    }

    private static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    private static class FloatWindowImpl implements IFloatWindow, View.OnTouchListener {
        private final Context mContext;
        private final WindowManager mWindowManager;
        private final View mView;
        private final WindowManager.LayoutParams mParams;
        private final ViewStateListener mViewStateListener;
        private final int mTouchSlop;
        private boolean mAdded = false;

        // Drag bounds for the window's top-left x/y. A max of -1 means the screen size minus the
        // window size.
        private int mMinX = 0;
        private int mMinY = 0;
        private int mMaxX = -1;
        private int mMaxY = -1;

        private boolean mDragging = false;
        private float mDownRawX;
        private float mDownRawY;
        private int mDownX;
        private int mDownY;

        FloatWindowImpl(B b) {
            mContext = b.mContext;
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mView = b.mView;
            mViewStateListener = b.mViewStateListener;
            mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

            mParams = new WindowManager.LayoutParams();
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mParams.format = PixelFormat.RGBA_8888;
            mParams.gravity = Gravity.TOP | Gravity.START;
            mParams.width = b.mWidth;
            mParams.height = b.mHeight;
            mParams.x = b.mX;
            mParams.y = b.mY;

            if (b.mMoveType != MOVE_TYPE_FIXED) {
                mView.setOnTouchListener(this);
            }
        }

        boolean addIfPermitted() {
            if (!mAdded && Settings.canDrawOverlays(mContext)) {
                mWindowManager.addView(mView, mParams);
                mAdded = true;
            }
            return mAdded;
        }

        void dismiss() {
            if (mAdded) {
                mWindowManager.removeView(mView);
                mAdded = false;
            }
            if (mViewStateListener != null) {
                mViewStateListener.onDismiss();
            }
        }

        @Override
        public void show() {
            if (!addIfPermitted()) {
                return;
            }
            mView.setVisibility(View.VISIBLE);
            if (mViewStateListener != null) {
                mViewStateListener.onShow();
            }
        }

        @Override
        public void hide() {
            if (!mAdded) {
                return;
            }
            mView.setVisibility(View.INVISIBLE);
            if (mViewStateListener != null) {
                mViewStateListener.onHide();
            }
        }

        @Override
        public boolean isShowing() {
            return mAdded && mView.getVisibility() == View.VISIBLE;
        }

        @Override
        public View getView() {
            return mView;
        }

        @Override
        public int getX() {
            return mParams.x;
        }

        @Override
        public int getY() {
            return mParams.y;
        }

        @Override
        public void setMinX(int minX) {
            mMinX = minX;
        }

        @Override
        public void setMinY(int minY) {
            mMinY = minY;
        }

        @Override
        public void setMaxX(int maxX) {
            mMaxX = maxX;
        }

        @Override
        public void setMaxY(int maxY) {
            mMaxY = maxY;
        }

        /**
         * A press becomes a drag once the finger moves more than the touch slop (raw screen
         * coordinates) from where it went down. Until then nothing is consumed, so the view's own
         * click handling works; when the drag starts the view's press is cancelled, and the rest
         * of the gesture (including ACTION_UP) is consumed, so a drag never ends in a click.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mAdded) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawX = event.getRawX();
                    mDownRawY = event.getRawY();
                    mDownX = mParams.x;
                    mDownY = mParams.y;
                    mDragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mDownRawX;
                    float dy = event.getRawY() - mDownRawY;
                    if (!mDragging) {
                        if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                            return false;
                        }
                        mDragging = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    mParams.x = clamp(mDownX + (int) dx, mMinX, maxX());
                    mParams.y = clamp(mDownY + (int) dy, mMinY, maxY());
                    mWindowManager.updateViewLayout(mView, mParams);
                    if (mViewStateListener != null) {
                        mViewStateListener.onPositionUpdate(mParams.x, mParams.y);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean wasDragging = mDragging;
                    mDragging = false;
                    return wasDragging;
                default:
                    return mDragging;
            }
        }

        private int maxX() {
            if (mMaxX >= 0) {
                return mMaxX;
            }
            int width = mView.getWidth() > 0 ? mView.getWidth() : Math.max(mParams.width, 0);
            return getScreenSize(mContext).x - width;
        }

        private int maxY() {
            if (mMaxY >= 0) {
                return mMaxY;
            }
            int height = mView.getHeight() > 0 ? mView.getHeight() : Math.max(mParams.height, 0);
            return getScreenSize(mContext).y - height;
        }

        // The min bound wins when max < min.
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
