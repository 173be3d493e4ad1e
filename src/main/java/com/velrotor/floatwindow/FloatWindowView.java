/*
 * Builds and updates a floating window's content from JSON descriptions, and reports user and page
 * activity back as JSON events. setViews and setView create text, image, frame and linear views
 * the first time an id appears, record them in one id map, and on every call apply their
 * properties; nested "views" arrays recurse with the container as parent. An optional WebView,
 * created on the first setWebView call, loads a URL or HTML, relays strings from page script
 * through a Handler, and runs script from sendEvent only after its page has finished loading.
 * Clicks, long clicks, timer ticks and script messages each become a JSON object carrying the
 * window tag, passed to FloatWindowManager.onEventCallback.
 */
package com.velrotor.floatwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.floatwindow.util.ConvertUtil;
import com.velrotor.floatwindow.util.GlideImageUtil;
import com.velrotor.floatwindow.util.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This view is the shared click and long-click listener for every child made clickable through
 * setViewLayoutParams. A tap on the window itself is handled by the separate listener set in the
 * constructor.
 */
public class FloatWindowView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Maps ids to views across all nesting levels in one flat map, so an id must be unique in the
     * whole window, not just within its parent. It is used both to skip re-creation and to turn a
     * clicked view back into its id.
     */
    private Map<String, View> mViewsMap = new HashMap<>();
    /**
     * Copied into the "tag" field of every event this view sends; it stays null until
     * setFloatWindowTag is called.
     */
    private String mFloatWindowTag = null;
    private WebView mWebview = null;
    /**
     * Set by onPageFinished and read by sendEvent, so script is not run against a page that is
     * still loading.
     */
    private boolean mPageFinished = false;
    /**
     * Delay between timer ticks in milliseconds; startTimer overwrites it, and run reads it again
     * each time it reschedules itself.
     */
    private int mTimerInterval = 1000;
    /**
     * Reset to 0 by startTimer and incremented before each tick's event, so the first event
     * carries count 1.
     */
    private int mTimerCount = 0;
    /**
     * Passed unchanged as "extra" in every timer event until startTimer is called again.
     */
    private JSONObject mExtra = null;

    public FloatWindowView(Context context) {
        this(context, null);
    }

    public FloatWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A tap on the window background, outside any clickable child, opens the app and then
        // reports onClickFloatWindow.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app is opened before the event goes out, so listeners see the event after
                // the open request has been made.
                FloatWindowManager.getInstance().openApp(getContext());
                JSONObject event = new JSONObject();
                event.put("type", "onClickFloatWindow");
                event.put("tag", mFloatWindowTag);
                FloatWindowManager.getInstance().onEventCallback(event);
            }
        });
    }

    /**
     * 创建WebView
     */
    private void setupWebView() {
        mWebview = new WebView(getContext());
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setVerticalScrollBarEnabled(false);
        mWebview.setBackgroundColor(Color.TRANSPARENT);
        // The WebView fills this whole FrameLayout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mWebview.setLayoutParams(params);
        WebSettings settings = mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        // Page script reaches JsObject under the global name FWObject, for example
        // FWObject.onEventCallback("...").
        mWebview.addJavascriptInterface(new JsObject(), "FWObject");
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once this flag is set, sendEvent starts passing script through.
                mPageFinished = true;
            }
        });
        // Added after any existing children, so it draws above them; views added later through
        // setView draw above it.
        addView(mWebview);
    }

    @Override
    public void onClick(View v) {
        String id = null;
        // Finds the id by comparing view identity against every entry, so the cost grows with the
        // number of registered views.
        for (String key : mViewsMap.keySet()) {
            if (v == mViewsMap.get(key)) {
                id = key;
                break;
            }
        }
        // A view that is clickable but no longer in the map, for example after removeView,
        // produces no event.
        if (null != id) {
            JSONObject event = new JSONObject();
            event.put("type", "onClick");
            event.put("id", id);
            event.put("tag", mFloatWindowTag);
            FloatWindowManager.getInstance().onEventCallback(event);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        String id = null;
        for (String key : mViewsMap.keySet()) {
            if (v == mViewsMap.get(key)) {
                id = key;
                break;
            }
        }
        if (null != id) {
            JSONObject event = new JSONObject();
            event.put("type", "onLongClick");
            event.put("id", id);
            event.put("tag", mFloatWindowTag);
            FloatWindowManager.getInstance().onEventCallback(event);
        }
        // Returning false leaves the long press unconsumed, so the framework may still deliver a
        // click for the same press.
        return false;
    }

    /**
     * Each tick sends an onTimer event and then reschedules itself. With a 500 ms interval, events
     * carry count 1 at about 500 ms, count 2 at about 1000 ms, and so on.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mTimerCount++;
            JSONObject event = new JSONObject();
            event.put("type", "onTimer");
            event.put("count", mTimerCount);
            event.put("tag", mFloatWindowTag);
            event.put("extra", mExtra);
            FloatWindowManager.getInstance().onEventCallback(event);
            // Rescheduling happens after the callback returns, so time spent in the callback adds
            // to the gap between ticks.
            postDelayed(this, mTimerInterval);
        }
    };

    public void startTimer(int intervalMilliSeconds, JSONObject extra) {
        // Cancels any pending tick first, so two timers never run side by side and the count
        // restarts cleanly.
        stopTimer();
        mExtra = extra;
        mTimerCount = 0;
        mTimerInterval = intervalMilliSeconds;
        // The first tick comes one interval after the call, not immediately.
        postDelayed(mTimerRunnable, mTimerInterval);
    }

    public void stopTimer() {
        // Removes only the pending tick. The count and extra are kept until the next startTimer
        // call.
        removeCallbacks(mTimerRunnable);
    }

    /**
     * Created with the looper of the thread that builds this view. Messages from JsObject are
     * handled on that thread and turned into onEventCallback events.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String data = (String) msg.obj;
            // Null or empty strings from the page are dropped without an event.
            if (!TextUtils.isEmpty(data)) {
                JSONObject event = new JSONObject();
                event.put("type", "onEventCallback");
                event.put("data", data);
                event.put("tag", mFloatWindowTag);
                FloatWindowManager.getInstance().onEventCallback(event);
            }
        }
    };

    /**
     * Object exposed to page script. Only methods marked JavascriptInterface can be called from
     * script.
     */
    class JsObject {
        @Override
        @JavascriptInterface
        public String toString() {
            return "FWObject";
        }

        @JavascriptInterface
        public void onEventCallback(String data) {
            // WebView calls interface methods on its own background thread, so the string is
            // handed to mHandler instead of calling the manager directly.
            Message message = new Message();
            message.obj = data;
            mHandler.sendMessage(message);
        }
    }

    public String getFloatWindowTag() {
        return mFloatWindowTag;
    }

    public void setFloatWindowTag(String floatWindowTag) {
        mFloatWindowTag = floatWindowTag;
    }

    /**
     * The first non-null call creates the WebView. Later calls reuse it and change only the keys
     * they contain.
     */
    public void setWebView(JSONObject webview) {
        if (null != webview) {
            if (null == mWebview) {
                setupWebView();
            }
            // When both "url" and "html" are present, "url" wins and the HTML is ignored.
            if (webview.containsKey("url")) {
                mWebview.loadUrl(webview.getString("url"));
            } else {
                if (webview.containsKey("html")) {
                    mWebview.loadData(webview.getString("html"), "text/html", "utf-8");
                }
            }
            // Hiding uses GONE, so the hidden WebView takes no space. Child views hidden through
            // "visible" use INVISIBLE instead.
            if (webview.containsKey("visiable")) {
                mWebview.setVisibility(webview.getBooleanValue("visiable") ? View.VISIBLE : View.GONE);
            }
            if (webview.containsKey("horizontalScrollBarEnabled")) {
                mWebview.setHorizontalScrollBarEnabled(webview.getBooleanValue("horizontalScrollBarEnabled"));
            }
            if (webview.containsKey("verticalScrollBarEnabled")) {
                mWebview.setVerticalScrollBarEnabled(webview.getBooleanValue("verticalScrollBarEnabled"));
            }
            if (webview.containsKey("bgColor")) {
                //设置背景颜色
                int bgColor = Color.parseColor(webview.getString("bgColor"));
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(bgColor);
                drawable.setCornerRadius(dp2px(JsonUtil.getIntValue(webview, "cornerRadius", 12)));
                setBackground(drawable);
            }
        }
    }

    /**
     * Null or empty arrays do nothing. Each entry is created or updated at the top level, with
     * this view as parent.
     */
    public void setViews(JSONArray views) {
        if (null != views && views.size() > 0) {
            for (int i = 0; i < views.size(); i++) {
                setView(this, views.getJSONObject(i));
            }
        }
    }

    public void setView(JSONObject view) {
        setView(this, view);
    }

    public void addView(String id, View view, JSONObject viewOptions) {
        // A known id is not added again, so the first view registered under an id stays in the map
        // even if a different view is passed later.
        if (!mViewsMap.containsKey(id)) {
            if (null != viewOptions && viewOptions.containsKey("index")) {
                // "index" is a position among this view's direct children.
                addView(view, viewOptions.getIntValue("index"));
            } else {
                addView(view);
            }
            mViewsMap.put(id, view);
        }
        // Layout options are applied to the passed view on every call, whether or not it was newly
        // added.
        setViewLayoutParams(view, viewOptions);
    }

    public void removeView(String id) {
        // An unknown id is a no-op. The view leaves whichever layout holds it, and the ids of the
        // views inside it go with it.
        if (mViewsMap.containsKey(id)) {
            View view = mViewsMap.get(id);
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            mViewsMap.remove(id);
            Iterator<View> views = mViewsMap.values().iterator();
            while (views.hasNext()) {
                if (views.next().getRootView() == view) {
                    views.remove();
                }
            }
        }
    }

    /**
     * Ensures a view exists for the id under root, then applies the spec to it. Views must be
     * added to root before setViewLayoutParams runs, because that method only updates layout
     * params that a parent has already assigned.
     */
    protected void setView(ViewGroup root, JSONObject view) {
        // A spec without "id" is ignored entirely.
        if (null != view && view.containsKey("id")) {
            String id = view.getString("id");
            // For an existing id, nothing is re-created and the view is not moved, even if the
            // spec now names a different root or index.
            if (!mViewsMap.containsKey(id)) {
                String type = view.getString("type");
                // Type names match case-insensitively. An unknown type creates nothing, so the
                // update block below is skipped as well.
                if ("text".equalsIgnoreCase(type)) {
                    TextView textView = new TextView(getContext());
                    textView.setTag(id);
                    if (view.containsKey("index")) {
                        // "index" sets the position among root's children; without it the view
                        // goes last and draws on top.
                        root.addView(textView, view.getIntValue("index"));
                    } else {
                        root.addView(textView);
                    }
                    mViewsMap.put(id, textView);
                } else if ("image".equalsIgnoreCase(type)) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (view.containsKey("index")) {
                        root.addView(imageView, view.getIntValue("index"));
                    } else {
                        root.addView(imageView);
                    }
                    mViewsMap.put(id, imageView);
                } else if ("layer".equalsIgnoreCase(type)) {
                    FrameLayout frameLayout = new FrameLayout(getContext());
                    frameLayout.setTag(id);
                    if (view.containsKey("index")) {
                        root.addView(frameLayout, view.getIntValue("index"));
                    } else {
                        root.addView(frameLayout);
                    }
                    mViewsMap.put(id, frameLayout);
                } else if ("linearLayout".equalsIgnoreCase(type)) {
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setTag(id);
                    if (view.containsKey("index")) {
                        root.addView(linearLayout, view.getIntValue("index"));
                    } else {
                        root.addView(linearLayout);
                    }
                    mViewsMap.put(id, linearLayout);
                }
            }
            // Runs for both new and existing ids, so calling setView again with the same id
            // updates the view in place.
            if (mViewsMap.containsKey(id)) {
                View target = mViewsMap.get(id);
                // TextView is tested before the layout types; ImageView and the layout classes do
                // not extend it, so each view reaches exactly one setter.
                if (target instanceof TextView) {
                    setTextView((TextView) target, view);
                } else if (target instanceof ImageView) {
                    setImageView((ImageView) target, view);
                } else if (target instanceof FrameLayout) {
                    setFrameLayout((FrameLayout) target, view);
                } else if (target instanceof LinearLayout) {
                    setLinearLayout((LinearLayout) target, view);
                }
            }
        }
    }

    /**
     * Applies layout params first, then text properties, each only when its key is present.
     */
    protected void setTextView(TextView textView, JSONObject view) {
        if (null != textView && null != view) {
            setViewLayoutParams(textView, view);
            // Gravity is reset to CENTER_VERTICAL on every update and is overridden only when the
            // spec also carries "gravity".
            textView.setGravity(Gravity.CENTER_VERTICAL);
            if (view.containsKey("text")) {
                if (view.containsKey("html") && view.getBooleanValue("html")) {
                    // With "html" set to true, the text is parsed as HTML markup; otherwise it is
                    // shown literally.
                    textView.setText(Html.fromHtml(view.getString("text")));
                } else {
                    textView.setText(view.getString("text"));
                }
            }
            if (view.containsKey("textSize")) {
                // The single-argument setTextSize interprets the value in sp units.
                textView.setTextSize(view.getFloatValue("textSize"));
            }
            if (view.containsKey("textColor")) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for anything it cannot parse.
                int textColor = Color.parseColor(view.getString("textColor"));
                textView.setTextColor(textColor);
            }
            if (view.containsKey("textStyle")) {
                textView.setTypeface(convertTypeface(view.getString("textStyle")));
            }
            if (view.containsKey("textAlignment")) {
                textView.setTextAlignment(convertTextAlignment(view.getString("textAlignment")));
            }
            if (view.containsKey("ellipsize")) {
                textView.setEllipsize(convertTruncateAt(view.getString("ellipsize")));
            }
            if (view.containsKey("lines")) {
                // "lines" fixes the exact height in lines; "minLines" and "maxLines" applied after
                // it can then change that limit.
                textView.setLines(view.getIntValue("lines"));
            }
            if (view.containsKey("minLines")) {
                textView.setMinLines(view.getIntValue("minLines"));
            }
            if (view.containsKey("maxLines")) {
                textView.setMaxLines(view.getIntValue("maxLines"));
            }
            if (view.containsKey("gravity")) {
                textView.setGravity(view.getIntValue("gravity"));
            }
        }
    }

    /**
     * Image sources are applied in order: remote "src" first, then a local "imagePath" bitmap,
     * then tint and alpha.
     */
    protected void setImageView(ImageView imageView, JSONObject view) {
        if (null != imageView && null != view) {
            setViewLayoutParams(imageView, view);
            if (view.containsKey("src")) {
                String src = view.getString("src");
                // "circle" takes precedence, and any "cornerRadius" is ignored when it is true.
                if (view.containsKey("circle") && view.getBooleanValue("circle")) {
                    GlideImageUtil.loadCircleImage(getContext(), src, imageView);
                } else {
                    if (view.containsKey("cornerRadius")) {
                        // The radius is given in dp and converted to pixels before it is passed to
                        // the loader.
                        int radius = dp2px(view.getFloatValue("cornerRadius"));
                        GlideImageUtil.loadRoundImage(getContext(), src, imageView, radius);
                    } else {
                        GlideImageUtil.loadImage(getContext(), src, imageView);
                    }
                }
            }
            // When both keys are present, this bitmap is set after the src load call was made, so
            // what finally shows depends on when that load completes.
            if (view.containsKey("imagePath")) {
                String path = view.getString("imagePath");
                Bitmap bitmap = ConvertUtil.convertToBitmap(path);
                imageView.setImageBitmap(bitmap);
            }
            if (view.containsKey("color")) {
                int imageColor = Color.parseColor(view.getString("color"));
                // Tints the image with the color using the default color-filter blend mode.
                imageView.setColorFilter(imageColor);
            }
            if (view.containsKey("imageAlpha")) {
                // Alpha ranges from 0 (fully transparent) to 255 (opaque).
                imageView.setImageAlpha(view.getIntValue("imageAlpha"));
            }
        }
    }

    protected void setFrameLayout(FrameLayout layout, JSONObject view) {
        if (null != layout && null != view) {
            setViewLayoutParams(layout, view);
            // Each child spec is created or updated inside this layout, recursing through setView
            // for any depth of nesting.
            if (view.containsKey("views")) {
                JSONArray views = view.getJSONArray("views");
                if (null != views && views.size() > 0) {
                    for (int i = 0; i < views.size(); i++) {
                        setView(layout, views.getJSONObject(i));
                    }
                }
            }
        }
    }

    protected void setLinearLayout(LinearLayout layout, JSONObject view) {
        if (null != layout && null != view) {
            setViewLayoutParams(layout, view);
            if (view.containsKey("gravity")) {
                layout.setGravity(view.getIntValue("gravity"));
            }
            if (view.containsKey("orientation")) {
                // LinearLayout uses 0 for horizontal and 1 for vertical.
                layout.setOrientation(view.getIntValue("orientation"));
            }
            if (view.containsKey("views")) {
                JSONArray views = view.getJSONArray("views");
                if (null != views && views.size() > 0) {
                    for (int i = 0; i < views.size(); i++) {
                        setView(layout, views.getJSONObject(i));
                    }
                }
            }
        }
    }

    /**
     * Applies size, margins, padding, visibility, background, transforms and click handling. Every
     * setting is optional and the view keeps its current value for any missing key.
     */
    protected void setViewLayoutParams(View view, JSONObject params) {
        if (null != view && null != params) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Unqualified LayoutParams here is FrameLayout.LayoutParams, the type a view gets
            // inside this view or a "layer" container. Views inside a "linearLayout" take the
            // second branch.
            if (layoutParams instanceof LayoutParams) {
                LayoutParams frameParams = (LayoutParams) layoutParams;
                if (params.containsKey("width")) {
                    // A negative width passes through unchanged, so -1 gives MATCH_PARENT and -2
                    // gives WRAP_CONTENT. Non-negative values are dp: width 100 on a density-2.0
                    // screen becomes 200 pixels.
                    int width = params.getIntValue("width");
                    frameParams.width = width >= 0 ? dp2px(params.getFloatValue("width")) : width;
                }
                if (params.containsKey("height")) {
                    int height = params.getIntValue("height");
                    frameParams.height = height >= 0 ? dp2px(params.getFloatValue("height")) : height;
                }
                if (params.containsKey("layoutGravity")) {
                    frameParams.gravity = params.getIntValue("layoutGravity");
                }
                if (params.containsKey("marginLeft")) {
                    frameParams.leftMargin = dp2px(params.getFloatValue("marginLeft"));
                }
                if (params.containsKey("marginTop")) {
                    frameParams.topMargin = dp2px(params.getFloatValue("marginTop"));
                }
                if (params.containsKey("marginRight")) {
                    frameParams.rightMargin = dp2px(params.getFloatValue("marginRight"));
                }
                if (params.containsKey("marginBottom")) {
                    frameParams.bottomMargin = dp2px(params.getFloatValue("marginBottom"));
                }
                // The params are set back on the view so the new size and margins trigger a layout
                // pass.
                view.setLayoutParams(frameParams);
            } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
                if (params.containsKey("width")) {
                    int width = params.getIntValue("width");
                    linearParams.width = width >= 0 ? dp2px(params.getFloatValue("width")) : width;
                }
                if (params.containsKey("height")) {
                    int height = params.getIntValue("height");
                    linearParams.height = height >= 0 ? dp2px(params.getFloatValue("height")) : height;
                }
                if (params.containsKey("layoutGravity")) {
                    linearParams.gravity = params.getIntValue("layoutGravity");
                }
                if (params.containsKey("marginLeft")) {
                    linearParams.leftMargin = dp2px(params.getFloatValue("marginLeft"));
                }
                if (params.containsKey("marginTop")) {
                    linearParams.topMargin = dp2px(params.getFloatValue("marginTop"));
                }
                if (params.containsKey("marginRight")) {
                    linearParams.rightMargin = dp2px(params.getFloatValue("marginRight"));
                }
                if (params.containsKey("marginBottom")) {
                    linearParams.bottomMargin = dp2px(params.getFloatValue("marginBottom"));
                }
                view.setLayoutParams(linearParams);
            }
            // Each missing side keeps the view's current padding, so updating one side leaves the
            // other three as they were.
            int paddingLeft = params.containsKey("paddingLeft") ? dp2px(params.getFloatValue("paddingLeft")) : view.getPaddingLeft();
            int paddingTop = params.containsKey("paddingTop") ? dp2px(params.getFloatValue("paddingTop")) : view.getPaddingTop();
            int paddingRight = params.containsKey("paddingRight") ? dp2px(params.getFloatValue("paddingRight")) : view.getPaddingRight();
            int paddingBottom = params.containsKey("paddingBottom") ? dp2px(params.getFloatValue("paddingBottom")) : view.getPaddingBottom();
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (params.containsKey("visible")) {
                // Hiding uses INVISIBLE, so the view still takes up its space in the layout.
                view.setVisibility(params.getBooleanValue("visible") ? View.VISIBLE : View.INVISIBLE);
            }
            if (params.containsKey("alpha")) {
                view.setAlpha(params.getFloatValue("alpha"));
            }
            if (params.containsKey("backgroundColor")) {
                // A new background is built only when "backgroundColor" is present. "cornerRadius"
                // and border keys on their own change nothing.
                GradientDrawable gradientDrawable = new GradientDrawable();
                if (params.containsKey("cornerRadius")) {
                    gradientDrawable.setCornerRadius(dp2px(params.getFloatValue("cornerRadius")));
                }
                // A border needs both "borderColor" and "borderWidth"; the width is in dp.
                if (params.containsKey("borderColor") && params.containsKey("borderWidth")) {
                    gradientDrawable.setStroke(dp2px(params.getFloatValue("borderWidth")), Color.parseColor(params.getString("borderColor")));
                }
                gradientDrawable.setColor(Color.parseColor(params.getString("backgroundColor")));
                view.setBackground(gradientDrawable);
            }
            if (params.containsKey("rotation")) {
                view.setRotation(params.getFloatValue("rotation"));
            }
            if (params.containsKey("rotationX")) {
                view.setRotationX(params.getFloatValue("rotationX"));
            }
            if (params.containsKey("rotationY")) {
                view.setRotationY(params.getFloatValue("rotationY"));
            }
            if (params.containsKey("z")) {
                view.setZ(params.getFloatValue("z"));
            }
            if (params.containsKey("clickable")) {
                boolean clickable = params.getBooleanValue("clickable");
                view.setClickable(clickable);
                // Clicks are routed to this view's onClick, which looks up the id and reports it;
                // false removes the listener.
                view.setOnClickListener(clickable ? this : null);
            }
            if (params.containsKey("longClickable")) {
                boolean longClickable = params.getBooleanValue("longClickable");
                view.setLongClickable(longClickable);
                // Long clicks are routed to onLongClick in the same way, and false removes the
                // listener.
                view.setOnLongClickListener(longClickable ? this : null);
            }
        }
    }

    protected int dp2px(float dp) {
        // Converts dp to pixels with the screen density and truncates the fraction: 3 dp at
        // density 1.5 gives 4.5, which becomes 4 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    protected Typeface convertTypeface(String str) {
        if ("bold".equalsIgnoreCase(str)) {
            return Typeface.defaultFromStyle(Typeface.BOLD);
        } else if ("italic".equalsIgnoreCase(str)) {
            return Typeface.defaultFromStyle(Typeface.ITALIC);
        } else if ("bold_italic".equalsIgnoreCase(str)) {
            return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
        } else {
            return Typeface.defaultFromStyle(Typeface.NORMAL);
        }
    }

    protected int convertTextAlignment(String str) {
        if ("center".equalsIgnoreCase(str)) {
            return TEXT_ALIGNMENT_CENTER;
        } else if ("right".equalsIgnoreCase(str)) {
            // "right" maps to the end of the text direction, so in a right-to-left locale the text
            // lines up on the left.
            return TEXT_ALIGNMENT_TEXT_END;
        } else {
            return TEXT_ALIGNMENT_TEXT_START;
        }
    }

    protected TextUtils.TruncateAt convertTruncateAt(String str) {
        if ("start".equalsIgnoreCase(str)) {
            return TextUtils.TruncateAt.START;
        } else if ("middle".equalsIgnoreCase(str)) {
            return TextUtils.TruncateAt.MIDDLE;
        } else if ("marquee".equalsIgnoreCase(str)) {
            return TextUtils.TruncateAt.MARQUEE;
        } else {
            // Any other value, including null, ellipsizes at the end.
            return TextUtils.TruncateAt.END;
        }
    }

    /**
     * Hands the string to loadUrl, so it is expected to be a "javascript:" URL or a page address.
     */
    public void sendEvent(String js) {
        // Calls made before a WebView exists or before its page has finished loading are dropped,
        // not queued.
        if (null != mWebview && mPageFinished) {
            mWebview.loadUrl(js);
        }
    }
}
