/*
 * Lets plug-in classes run as they would under the uni-app runtime, driven by JSON calls instead
 * of a real host. start must run once first: it reads the plug-in config, runs each group's hooks
 * class and registers the listed classes, which module and createComponent later look up by name.
 * Each run call picks an action from the keys the call holds. It then drains the main looper,
 * answers any page opened for a result and reports a new toast. Modules are made on first use and
 * kept per name, and components are kept per ref. All of them share one instance, whose fireEvent
 * writes event lines.
 */
package com.velrotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the uni-app host's part for the plug-in, under Robolectric: reads the plug-in config from
 * the assets, runs the hooks class's onCreate, registers every listed module and component, and
 * runs JS calls on one page. Every return value, callback call and component event goes to the
 * output as one JSON object, and so does each toast the person sees.
 */
public class UniHost {
    /**
     * Receives every result line; the caller decides where lines go, and the test prints each one
     * as a JSON string.
     */
    public interface Output {
        void line(JSONObject line);
    }

    private final Activity mPage;
    private final Output mOut;
    /**
     * The single instance handed to every module and component; its fireEvent is overridden so
     * component events become output lines.
     */
    private final UniSDKInstance mInstance;
    /**
     * Module instances by registered name, filled by module(), so one instance per name keeps its
     * state across calls and gets activity results.
     */
    private final Map<String, UniModule> mModules = new HashMap<>();
    /**
     * Components by the ref from their create call; creating again with the same ref replaces the
     * map entry but leaves the earlier frame in the page.
     */
    private final Map<String, UniComponent<?>> mComponents = new HashMap<>();
    /**
     * Toast count already reported, so only a toast shown since the last call produces a line.
     */
    private int mToasts = 0;

    public UniHost(Activity page, Output out) {
        mPage = page;
        mOut = out;
        mInstance = new UniSDKInstance(page) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                // The true flag keeps insertion order, so the line reads event, ref, then data.
                JSONObject line = new JSONObject(true);
                line.put("event", type);
                line.put("ref", ref);
                // With no params the data key is left out rather than written as null.
                if (params != null) {
                    line.put("data", params);
                }
                mOut.line(line);
            }
        };
    }

    /** The app's start as the host does it. */
    public void start() throws Exception {
        // Assets and the hooks' onCreate both use the page's Application.
        Application app = mPage.getApplication();
        JSONObject config;
        // A missing config file throws from open, so start fails before anything is registered.
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Each group may name a hooks class and a plugins list; a config without nativePlugins
        // makes getJSONArray return null and this loop throw.
        for (Object entry : config.getJSONArray("nativePlugins")) {
            JSONObject group = (JSONObject) entry;
            String hooksClass = group.getString("hooksClass");
            // The hooks class needs a no-argument constructor, and its onCreate runs before this
            // group's plugins are registered.
            if (hooksClass != null) {
                ((UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance()).onCreate(app);
            }
            JSONArray plugins = group.getJSONArray("plugins");
            // The null check lets a group that has only hooks skip registration.
            for (int i = 0; plugins != null && i < plugins.size(); i++) {
                JSONObject plugin = plugins.getJSONObject(i);
                Class cls = Class.forName(plugin.getString("class"));
                // Only type "component" registers a component; any other or missing type registers
                // a module.
                if ("component".equals(plugin.getString("type"))) {
                    UniSDKEngine.registerUniComponent(plugin.getString("name"), cls);
                } else {
                    UniSDKEngine.registerUniModule(plugin.getString("name"), cls);
                }
            }
        }
        // Runs main-looper work posted during onCreate or registration, so the first call starts
        // from a settled state.
        idle();
    }

    /** The page's instance of a registered module, made on first use as the host does. */
    public UniModule module(String name) throws Exception {
        UniModule module = mModules.get(name);
        if (module == null) {
            // The class comes from the engine's registry filled in start, so an unregistered name
            // fails here.
            Class<? extends UniModule> cls = UniSDKEngine.getModules().get(name);
            if (cls == null) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            module = cls.getDeclaredConstructor().newInstance();
            // Both fields get the same instance, so module code reading either one sees this page.
            module.mUniSDKInstance = mInstance;
            module.mWXSDKInstance = mInstance;
            mModules.put(name, module);
        }
        return module;
    }

    /**
     * Null for an unknown or destroyed ref.
     */
    public UniComponent<?> component(String ref) {
        return mComponents.get(ref);
    }

    /**
     * Runs one call of the calls file:
     * {"module", "method", "args"}, {"component", "ref", "attrs"}, {"ref", "method", "args"},
     * {"destroy": ref}, {"wait": ms}, and what a person does: {"click" | "longClick": tag, "view"},
     * {"drag": tag, "dx", "dy"}. Then the main looper runs what is due.
     */
    public Object run(JSONObject call) throws Exception {
        // Stays null for every kind of call except a method call.
        Object ret = null;
        // Keys are checked in this order, so a call holding several keys is taken as the first
        // match; a call with none of them is a method call.
        if (call.containsKey("wait")) {
            idleFor(call.getLongValue("wait"));
        } else if (call.containsKey("component")) {
            createComponent(call.getString("component"), call.getString("ref"), call.getJSONObject("attrs"));
        } else if (call.containsKey("destroy")) {
            destroyComponent(call.getString("destroy"));
        } else if (call.containsKey("click") || call.containsKey("longClick")) {
            // longClick wins when both keys are present; the key's value is the float window tag.
            boolean longClick = call.containsKey("longClick");
            View view = findInWindow(call.getString(longClick ? "longClick" : "click"), call.getString("view"));
            if (longClick) {
                view.performLongClick();
            } else {
                view.performClick();
            }
        } else if (call.containsKey("drag")) {
            drag(findInWindow(call.getString("drag"), null), call.getFloatValue("dx"), call.getFloatValue("dy"));
        } else {
            // The module key selects a module, otherwise ref selects a component; an unknown
            // module throws inside module(), so this null check only catches an unknown ref.
            Object target = call.containsKey("module") ? module(call.getString("module")) : mComponents.get(call.getString("ref"));
            if (target == null) {
                throw new IllegalArgumentException("no component with ref " + call.getString("ref"));
            }
            ret = invoke(target, call.getString("method"), call.getJSONArray("args"));
        }
        // After every call: run due main-looper work, let pages opened for a result come back,
        // then report a toast.
        idle();
        answerActivityResults();
        // Only the latest text is read, so two toasts in one call give one line with the second
        // toast's text.
        if (mToasts < ShadowToast.shownToastCount()) {
            mToasts = ShadowToast.shownToastCount();
            JSONObject line = new JSONObject(true);
            line.put("toast", ShadowToast.getTextOfLatestToast());
            mOut.line(line);
        }
        return ret;
    }

    private Object invoke(Object target, String name, JSONArray args) throws Exception {
        Method method = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException("no @UniJSMethod " + name + " on " + target.getClass().getName());
        }
        // Generic types drive the JSON conversion, and raw classes drive the callback and
        // primitive checks.
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Missing or short args leave the remaining parameters as null.
            Object arg = args != null && i < args.size() ? args.get(i) : null;
            if (classes[i] == UniJSCallback.class) {
                // A callback parameter takes an object such as {"callback": "onDone"}; any other
                // value passes null.
                values[i] = arg instanceof JSONObject ? callback(((JSONObject) arg).getString("callback")) : null;
            } else if (arg == null) {
                // A missing primitive gets its zero value from a one-element array, e.g. 0 for int
                // and false for boolean, because invoke cannot unbox null.
                values[i] = classes[i].isPrimitive() ? Array.get(Array.newInstance(classes[i], 1), 0) : null;
            } else {
                // Round-trips through JSON text so fastjson builds the declared type, e.g. [1,2]
                // for a List<Integer> or an object for a bean.
                values[i] = JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        Object ret;
        try {
            ret = method.invoke(target, values);
        } catch (InvocationTargetException e) {
            JSONObject line = new JSONObject(true);
            line.put("method", name);
            line.put("error", String.valueOf(e.getCause()));
            mOut.line(line);
            return null;
        }
        // void methods give no return line, but a null from a non-void method still gives one.
        if (method.getReturnType() != void.class) {
            JSONObject line = new JSONObject(true);
            line.put("method", name);
            line.put("return", ret);
            mOut.line(line);
        }
        return ret;
    }

    /** A JS function handed to native code: each call of it is one output line. */
    public UniJSCallback callback(final String name) {
        // Each call is reported under name; keepAlive tells invokeAndKeepAlive apart from invoke,
        // and a plain invoke called again still gives a line.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                emit(false, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                emit(true, data);
            }

            private void emit(boolean keepAlive, Object data) {
                JSONObject line = new JSONObject(true);
                line.put("callback", name);
                line.put("keepAlive", keepAlive);
                line.put("data", data);
                mOut.line(line);
            }
        };
    }

    /** The component's host view goes into the page's content, in a frame tied to it. */
    private void createComponent(String name, String ref, JSONObject attrs) throws Exception {
        Class<? extends UniComponent> cls = UniSDKEngine.getComponents().get(name);
        if (cls == null) {
            throw new IllegalArgumentException("no component registered as " + name);
        }
        WXAttr wxAttr = attrs != null ? new WXAttr(attrs) : new WXAttr();
        UniComponent<?> component = cls.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(mInstance, null, new BasicComponentData(ref, name, wxAttr));
        mComponents.put(ref, component);
        WXFrameLayout frame = new WXFrameLayout(mPage);
        // The frame holds the component, which destroyComponent uses to find this frame again.
        frame.holdComponent(component);
        // The host view is read only after createView.
        component.createView();
        frame.addView(component.getHostView());
        ViewGroup content = mPage.findViewById(android.R.id.content);
        // Each frame fills the content view, so a later component is drawn over earlier ones.
        content.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void destroyComponent(String ref) {
        // An unknown ref does nothing.
        UniComponent<?> component = mComponents.remove(ref);
        if (component != null) {
            ViewGroup content = mPage.findViewById(android.R.id.content);
            // Walks backwards so removing a child does not shift the children still to check.
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                View child = content.getChildAt(i);
                if (child instanceof WXFrameLayout && ((WXFrameLayout) child).getComponent() == component) {
                    content.removeView(child);
                }
            }
            component.destroy();
        }
    }

    /** A float window's view, or the view in it with the given tag or resource id name. */
    private View findInWindow(String tag, String viewName) {
        // The tag names a float window already shown by plug-in code; none under that tag is an
        // error.
        IFloatWindow window = FloatWindow.get(tag);
        if (window == null) {
            throw new IllegalArgumentException("no float window " + tag);
        }
        View root = window.getView();
        if (viewName == null) {
            return root;
        }
        // The tag is tried first, and only then is the name looked up as an id resource in the
        // app's package.
        View view = root.findViewWithTag(viewName);
        if (view == null) {
            view = root.findViewById(mPage.getResources().getIdentifier(viewName, "id", mPage.getPackageName()));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + viewName + " in float window " + tag);
        }
        return view;
    }

    private void drag(View view, float dx, float dy) {
        // Example: a 100x60 view with dx 50, dy 0 gets DOWN at (96,56), MOVEs at x 106, 116, 126,
        // 136 and 146 every 16 ms, and UP at (146,56).
        long down = SystemClock.uptimeMillis();
        // from the window's own corner, away from the views laid out from its top left
        float x = Math.max(view.getWidth() - 4, 4);
        // The max keeps the start at least 4 px in, even for views smaller than 8 px.
        float y = Math.max(view.getHeight() - 4, 4);
        int steps = 5;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        // UP comes 16 ms after the last MOVE, at the full offset.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 16 + 16, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * A page that the plug-in opened for a result comes back; the host hands the result to the
     * page's modules. On the overlay settings page the person grants the permission.
     */
    private void answerActivityResults() {
        ShadowActivity.IntentForResult request;
        // Loops until none are left, since a module's onActivityResult may open another page for a
        // result.
        while ((request = shadowOf(mPage).getNextStartedActivityForResult()) != null) {
            // Any request for the overlay settings page grants the permission before modules hear
            // back.
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.intent.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
            }
            for (UniModule module : mModules.values()) {
                // Every module gets each result with RESULT_OK and null data, whatever the request
                // code.
                module.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
            }
            // Work that modules post runs before the next request is taken.
            idle();
        }
    }

    public void idle() {
        // Runs only tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass on the main looper, with short real pauses for background work. */
    public void idleFor(long ms) throws InterruptedException {
        // Advances in 50 ms steps, e.g. 120 ms gives 50, 50, 20, with a 5 ms real sleep before
        // each so background threads can post their results.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(50, ms - done)));
        }
        // Runs what the last step made due.
        idle();
    }
}
