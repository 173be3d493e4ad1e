/*
 * Tests Velrotor-FloatWindow through the host at xhdpi density, where one dp is two px, so every
 * size, offset, margin, padding, text size and corner radius given in dp is checked as double in
 * px. setUp grants overlay permission and installs three callbacks: "state" for show, dismiss and
 * position updates, "perm" for the permission outcome, and "event" for clicks, page messages and
 * timer ticks. tearDown closes all windows and clears the callbacks so nothing carries into the
 * next test. Windows are found both by FloatWindow.get(tag) and among the FloatWindowView entries
 * of the shadow window manager. act() sends host commands for drags, clicks and component creation
 * directly, not as module calls.
 */
package com.velrotor.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.example.UniHost;
import com.yhao.floatwindow.FloatWindow;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Velrotor-FloatWindow through the host, at density 2 (640x940 px) so dp and px differ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class FloatWindowModuleTest {
    private static final String M = "Velrotor-FloatWindow";
    private final List<JSONObject> out = new ArrayList<>();
    private PandoraEntryActivity page;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        // Granted before the page is built; tests that need it off switch it off themselves.
        ShadowSettings.setCanDrawOverlays(true);
        page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        host = new UniHost(page, out::add);
        host.start();
        call("setViewStateCallback", cb("state"));
        call("setPermissionCallback", cb("perm"));
        call("setEventCallback", cb("event"));
    }

    @After
    public void tearDown() throws Exception {
        call("closeAllFloatWindows");
        for (String c : List.of("setViewStateCallback", "setPermissionCallback", "setEventCallback")) {
            // Passing null as the callback argument clears each of the three callbacks.
            call(c, (Object) null);
        }
    }

    private Object call(String method, Object... args) throws Exception {
        // json() turns single quotes into double quotes so the literals stay readable; values must
        // therefore not contain a single quote.
        JSONObject c = json("{'module':'" + M + "','method':'" + method + "'}");
        c.put("args", new JSONArray(java.util.Arrays.asList(args)));
        return host.run(c);
    }

    private void act(String s) throws Exception {
        host.run(json(s));
    }

    private static JSONObject json(String s) {
        return JSON.parseObject(s.replace('\'', '"'));
    }

    private static JSONObject cb(String name) {
        return json("{'callback':'" + name + "'}");
    }

    private List<Object> data(String cb) {
        // The data of every line sent to one callback, in arrival order.
        return out.stream().filter(l -> cb.equals(l.get("callback"))).map(l -> l.get("data")).collect(Collectors.toList());
    }

    private List<Object> types(String cb) {
        return data(cb).stream().map(d -> ((JSONObject) d).get("type")).collect(Collectors.toList());
    }

    private List<View> wmViews() {
        WindowManager wm = (WindowManager) page.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Only FloatWindowView entries are kept, so other views the window manager holds are not
        // counted as float windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .filter(v -> v instanceof FloatWindowView).collect(Collectors.toList());
    }

    private static ViewGroup window(String tag) {
        return (ViewGroup) FloatWindow.get(tag).getView();
    }

    private static WindowManager.LayoutParams params(View w) {
        return (WindowManager.LayoutParams) w.getLayoutParams();
    }

    private String startedPage() {
        // getNextStartedActivity consumes the intent, so each call of startedPage reports a newer
        // start or null.
        android.content.Intent i = shadowOf(page.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void assertPlace(String tag, int w, int h, int x, int y) {
        WindowManager.LayoutParams p = params(window(tag));
        // The tag is the assertion message, and the four values are compared as one list in px.
        assertEquals(tag, List.of(w, h, x, y), List.of(p.width, p.height, p.x, p.y));
    }

    @Test
    public void canDrawOverlaysAnswersAtOnceWhenGrantedElseAfterTheOverlaySettings() throws Exception {
        // With permission granted, the answer true comes at once without opening any screen.
        call("canDrawOverlays", cb("ov"));
        ShadowSettings.setCanDrawOverlays(false);
        FloatWindowModule module = (FloatWindowModule) host.module(M);
        module.canDrawOverlays(host.callback("ov"));
        // With permission off, the module opens the overlay settings for this package, for a
        // result with request code 188.
        ShadowActivity.IntentForResult req = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(List.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:com.dradaRex.app", 188),
                List.of(req.intent.getAction(), req.intent.getDataString(), req.requestCode));
        // A result for another request code is ignored, and the list still holds only the first
        // true.
        module.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(List.of(true), data("ov"));
        // answered once, from Settings (still off here)
        module.onActivityResult(188, Activity.RESULT_OK, null);
        module.onActivityResult(188, Activity.RESULT_OK, null);
        // The first 188 result answers false, since the setting is still off; the second finds no
        // pending callback, so each request is answered once.
        assertEquals(List.of(true, false), data("ov"));

        // through the host the person grants it in the settings and comes back
        call("canDrawOverlays", cb("ov"));
        assertEquals(List.of(true, false, true), data("ov"));
    }

    @Test
    public void showFloatWindowAddsTheOverlayThenSameTagRefreshesContentAndCloseRemovesIt() throws Exception {
        call("showFloatWindow", json("{'tag':'fwA','width':200,'height':150,'x':10,'y':20,'views':[{'id':'t1','type':'text','text':'one'}]}"));
        ViewGroup w = window("fwA");
        assertEquals(List.of(w), wmViews());
        // The overlay is added at gravity top-start, so x and y are offsets from the top-left
        // corner.
        assertEquals(List.of(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, Gravity.TOP | Gravity.START), List.of(params(w).type, params(w).gravity));
        // 200 by 150 dp at 10, 20 dp becomes 400 by 300 px at 20, 40 px.
        assertPlace("fwA", 400, 300, 20, 40);
        assertEquals(List.of("onSuccess"), types("perm"));
        assertEquals(true, call("isShowFloatWindow", "fwA"));

        call("showFloatWindow", json("{'tag':'fwA','width':50,'x':99,'views':[{'id':'t1','type':'text','text':'two'},{'id':'t2','type':'text'}]}"));
        assertEquals(List.of(w), wmViews());
        // For an existing tag, size and position keys are ignored (width 50 and x 99 change
        // nothing); only the content is refreshed.
        assertPlace("fwA", 400, 300, 20, 40);
        // The view with id t1 is updated in place and t2 is added, giving two children.
        assertEquals(List.of(2, "two"), List.of(w.getChildCount(), ((TextView) w.findViewWithTag("t1")).getText().toString()));

        call("showFloatWindow", json("{'tag':'fwB'}"));
        call("closeFloatWindow", "fwA");
        // Closing an already closed tag does nothing, so fwA has one onDismiss below.
        call("closeFloatWindow", "fwA");
        assertEquals(List.of(window("fwB")), wmViews());
        assertEquals(false, call("isShowFloatWindow", "fwA"));
        call("showFloatWindow", json("{'tag':'fwC'}"));
        call("closeAllFloatWindows");
        assertTrue(wmViews().isEmpty());
        assertEquals(false, call("isShowFloatWindow", "fwB"));
        // The refresh of fwA sent no onShow. The two final onDismiss come from
        // closeAllFloatWindows closing fwB and fwC.
        assertEquals(List.of("onShow", "onShow", "onDismiss", "onShow", "onDismiss", "onDismiss"), types("state"));
    }

    @Test
    public void withoutOverlayPermissionTheWindowIsNotAddedAndOnFailIsSent() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        call("showFloatWindow", json("{'tag':'fwNo'}"));
        assertTrue(wmViews().isEmpty());
        // Without permission the window is never added: perm gets onFail and state gets nothing.
        assertEquals(List.of("onFail"), types("perm"));
        assertTrue(types("state").isEmpty());
    }

    @Test
    public void sizesAndPlacesComeFromDpOrRatiosOrTheDefaults() throws Exception {
        // At density 2 the screen is 640 by 940 px.
        assertEquals(List.of(640, 940), List.of(call("getScreenWidth"), call("getScreenHeight")));
        // no tag: a new window each time; width and height half the screen width, x a quarter width, y a quarter height
        call("showFloatWindow", json("{}"));
        call("showFloatWindow", json("{'tag':''}"));
        assertEquals(2, wmViews().size());
        WindowManager.LayoutParams d = params(wmViews().get(0));
        // The defaults worked through: width and height 640 / 2 = 320, x 640 / 4 = 160, y 940 / 4
        // = 235. An empty tag counts as no tag and makes a second window.
        assertEquals(List.of(320, 320, 160, 235), List.of(d.width, d.height, d.x, d.y));
        // ratio type defaults: width/x/y 0 (screen width), height 1 (screen height)
        call("showFloatWindow", json("{'tag':'fwR','ratioWidth':{'ratio':0.5},'ratioHeight':{'ratio':0.5},"
                + "'ratioX':{'type':1,'ratio':0.1},'ratioY':{'ratio':0.25}}"));
        // Width 640 × 0.5 = 320 and height 940 × 0.5 = 470. ratioX of type 1 uses the screen
        // height, 940 × 0.1f, and ratioY, left at type 0, uses the width, 640 × 0.25 = 160.
        assertPlace("fwR", 320, 470, (int) (940 * 0.1f), 160);
        // dp wins over ratio
        call("showFloatWindow", json("{'tag':'fwD','width':100,'ratioWidth':{'ratio':0.9},'height':60,"
                + "'ratioHeight':{'ratio':0.9},'x':5,'ratioX':{'ratio':0.9},'y':7,'ratioY':{'ratio':0.9}}"));
        // With both given, dp wins: 100, 60, 5 and 7 dp become 200, 120, 10 and 14 px, and every
        // 0.9 ratio is ignored.
        assertPlace("fwD", 200, 120, 10, 14);
    }

    @Test
    public void dragMovesTheWindowWithinItsBoundsAndMoveTypeOneFixesIt() throws Exception {
        call("showFloatWindow", json("{'tag':'fwM','width':100,'height':100,'x':10,'y':20}"));
        act("{'drag':'fwM','dx':30,'dy':40}");
        // Drag deltas are in px: 20 + 30 = 50 and 40 + 40 = 80. The new place goes to state as
        // onPositionUpdate, not to event.
        assertPlace("fwM", 200, 200, 50, 80);
        assertEquals(json("{'type':'onPositionUpdate','data':{'x':50,'y':80}}"), data("state").get(data("state").size() - 1));
        assertTrue(data("event").isEmpty());
        // bounds (dp) can come with a later call for the same tag
        call("showFloatWindow", json("{'tag':'fwM','minY':30,'maxX':40}"));
        act("{'drag':'fwM','dx':100,'dy':-100}");
        // minY 30 dp and maxX 40 dp are 60 and 80 px. The drag aims at 150, -20, which clamps to
        // 80, 60.
        assertPlace("fwM", 200, 200, 80, 60);

        call("showFloatWindow", json("{'tag':'fwF','moveType':1,'x':10,'y':20,'width':50,'height':50}"));
        int updates = data("state").size();
        act("{'drag':'fwF','dx':30,'dy':40}");
        // With moveType 1 the drag is ignored, the window stays at 20, 40 px, and no position
        // update is sent.
        assertPlace("fwF", 100, 100, 20, 40);
        assertEquals(updates, data("state").size());
    }

    @Test
    public void webviewLoadsUrlOrHtmlColoursTheWindowAndPassesPageEvents() throws Exception {
        call("showFloatWindow", json("{'tag':'fwW','webview':{'url':'https://example.com/a','html':'<b>x</b>','bgColor':'#336699'}}"));
        ViewGroup w = window("fwW");
        WebView web = (WebView) w.getChildAt(0);
        // Given both a url and html, only the url is loaded.
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastLoadData());
        GradientDrawable bg = (GradientDrawable) w.getBackground();
        // An opaque background from bgColor, with a corner radius of 24 px when none is given.
        assertEquals(List.of(0xFF336699, 24f), List.of(bg.getColor().getDefaultColor(), bg.getCornerRadius()));

        call("showFloatWindow", json("{'tag':'fwW','webview':{'html':'<b>hi</b>','bgColor':'#80ff0000','cornerRadius':4,'visiable':false}}"));
        // Same tag: the existing WebView is kept, so there is still one child.
        assertEquals(1, w.getChildCount());
        assertEquals(List.of("<b>hi</b>", "text/html"), List.of(shadowOf(web).getLastLoadData().data, shadowOf(web).getLastLoadData().mimeType));
        bg = (GradientDrawable) w.getBackground();
        // #80ff0000 keeps its 0x80 alpha, and cornerRadius 4 dp becomes 8 px.
        assertEquals(List.of(0x80FF0000, 8f), List.of(bg.getColor().getDefaultColor(), bg.getCornerRadius()));
        // The webview key "visiable" set to false hides the WebView as GONE.
        assertEquals(View.GONE, web.getVisibility());

        // the page calls FWObject.onEventCallback on a worker thread; the event comes on the main thread
        Object fw = shadowOf(web).getJavascriptInterface("FWObject");
        Method m = fw.getClass().getMethod("onEventCallback", String.class);
        Thread t = new Thread(() -> {
            try {
                m.invoke(fw, "hello");
                // An empty message sends nothing; only "hello" arrives below.
                m.invoke(fw, "");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        // Nothing arrives while the worker thread runs: the event is posted to the main looper and
        // appears only after idle.
        assertTrue(data("event").isEmpty());
        host.idle();
        assertEquals(List.of(json("{'type':'onEventCallback','data':'hello','tag':'fwW'}")), data("event"));
    }

    @Test
    public void viewsBuildTextImagesAndNestedLayoutsWithTheirLayoutKeys() throws Exception {
        call("showFloatWindow", json("{'tag':'fwV','width':200,'height':200,'views':["
                + "{'id':'t','type':'text','text':'Hi','textColor':'#ff0000','textSize':12,'width':100,'height':30,'marginLeft':5,"
                + "'marginTop':6,'paddingLeft':3,'paddingBottom':4,'alpha':0.5,'backgroundColor':'#00ff00','cornerRadius':8},"
                + "{'id':'p','type':'image','imagePath':'example/plain.png','visible':false},"
                + "{'id':'g','type':'image','src':'example/plain.png','width':30,'height':20},"
                + "{'id':'L','type':'layer','views':[{'id':'in','type':'text','text':'inner'}]},"
                + "{'id':'R','type':'linearLayout','orientation':1,'views':[{'id':'row','type':'text','text':'r'}]}]}"));
        ViewGroup w = window("fwV");
        ImageView g = (ImageView) w.getChildAt(2);
        // Polls up to 600 times at 50 ms each until Glide has set the drawable.
        for (int i = 0; i < 600 && g.getDrawable() == null; i++) {
            host.idleFor(50); // Glide decodes on its own threads
        }
        assertEquals(5, w.getChildCount());
        TextView t = (TextView) w.getChildAt(0);
        // textSize 12 gives 24 px, and #ff0000 becomes the opaque colour 0xFFFF0000.
        assertEquals(List.of("Hi", 0xFFFF0000, 24f, 0.5f), List.of(t.getText().toString(), t.getCurrentTextColor(), t.getTextSize(), t.getAlpha()));
        ViewGroup.MarginLayoutParams tp = (ViewGroup.MarginLayoutParams) t.getLayoutParams();
        // Width 100, height 30 and margins 5 and 6 dp become 200, 60, 10 and 12 px.
        assertEquals(List.of(200, 60, 10, 12), List.of(tp.width, tp.height, tp.leftMargin, tp.topMargin));
        // Padding left 3 and bottom 4 dp become 6 and 8 px; the sides not given stay 0.
        assertEquals(List.of(6, 0, 0, 8), List.of(t.getPaddingLeft(), t.getPaddingTop(), t.getPaddingRight(), t.getPaddingBottom()));
        GradientDrawable tb = (GradientDrawable) t.getBackground();
        assertEquals(List.of(0xFF00FF00, 16f), List.of(tb.getColor().getDefaultColor(), tb.getCornerRadius()));

        ImageView p = (ImageView) w.getChildAt(1);
        // imagePath sets a BitmapDrawable directly without Glide; visible false gives INVISIBLE
        // here, unlike the GONE from the webview key.
        assertEquals(List.of(300, View.INVISIBLE), List.of(((BitmapDrawable) p.getDrawable()).getBitmap().getWidth(), p.getVisibility()));
        // Glide, centre-cropped to the view's 60x40 px
        assertEquals(List.of(60, 40), List.of(g.getDrawable().getIntrinsicWidth(), g.getDrawable().getIntrinsicHeight()));

        // A layer builds its nested views as children of a container at the same index.
        assertEquals("inner", ((TextView) ((ViewGroup) w.getChildAt(3)).getChildAt(0)).getText().toString());
        LinearLayout col = (LinearLayout) w.getChildAt(4);
        // Orientation 1 gives a vertical LinearLayout.
        assertEquals(List.of(LinearLayout.VERTICAL, "r"), List.of(col.getOrientation(), ((TextView) col.getChildAt(0)).getText().toString()));
    }

    @Test
    public void uniViewsMoveThePageComponentFrameIntoTheWindow() throws Exception {
        act("{'component':'velrotor_aliplayer_view','ref':'u1','attrs':{'id':'pl1'}}");
        act("{'component':'velrotor_aliplayer_view','ref':'u2','attrs':{'id':'pl2'}}");
        ViewGroup content = page.findViewById(android.R.id.content);
        View f1 = content.getChildAt(content.getChildCount() - 2);
        // Each component adds its frame as the last child of the activity content, so these are
        // the frames of pl1 and pl2.
        View f2 = content.getChildAt(content.getChildCount() - 1);

        call("showFloatWindow", json("{'tag':'fwU','uniViews':[{'viewId':'nope'},{'viewId':'pl1','width':100,'height':80}]}"));
        ViewGroup w = window("fwU");
        // The unknown viewId is skipped. pl1's frame is moved from the page into the window and
        // sized 100 by 80 dp, that is 200 by 160 px.
        assertEquals(List.of(w, 1, 200, 160), List.of(f1.getParent(), w.getChildCount(), f1.getLayoutParams().width, f1.getLayoutParams().height));

        call("setFloatWindowUniView", "fwU", json("{'viewId':'pl2','index':0}"));
        // Index 0 inserts the frame first in the window, and the page content no longer holds it.
        assertEquals(List.of(f2, -1), List.of(w.getChildAt(0), content.indexOfChild(f2)));
        call("removeFloatWindowViews", "fwU", List.of("pl1", "pl2"));
        // uniViews are removed by their viewId, the same as plain views are removed by id.
        assertEquals(0, w.getChildCount());
    }

    @Test
    public void setAndRemoveFloatWindowViewsUpdateByIdAndIgnoreUnknownTagsAndIds() throws Exception {
        call("showFloatWindow", json("{'tag':'fwS','views':[{'id':'a','type':'text','text':'A'}]}"));
        ViewGroup w = window("fwS");
        View a = w.getChildAt(0);
        call("setFloatWindowView", "fwS", json("{'id':'a','type':'image','text':'A2'}"));
        // An existing id is updated in place: the same view object gets the new text, and the new
        // type does not replace it.
        assertSame(a, w.getChildAt(0));
        assertEquals("A2", ((TextView) a).getText().toString());

        call("setFloatWindowViews", "fwS", JSON.parseArray("[{\"id\":\"b\",\"type\":\"text\"},{\"id\":\"c\",\"type\":\"layer\"}]"));
        call("setFloatWindowView", "nope", json("{'id':'x','type':'text'}"));
        // New ids are appended, giving 3 children, and the call with an unknown tag changes
        // nothing.
        assertEquals(3, w.getChildCount());
        call("removeFloatWindowViews", "fwS", List.of("a", "zz", "c"));
        // The unknown id zz is skipped while a and c are removed.
        assertEquals(List.of(1, "b"), List.of(w.getChildCount(), w.getChildAt(0).getTag()));
        call("removeFloatWindowView", "fwS", "b");
        assertEquals(0, w.getChildCount());
        // None of the ignored tags or ids produced an error line.
        assertTrue(out.stream().noneMatch(l -> l.containsKey("error")));
    }

    @Test
    public void clicksOnViewsAndOnTheWindowAndOpenAppAreReported() throws Exception {
        call("showFloatWindow", json("{'tag':'fwE','views':[{'id':'btn','type':'text','clickable':true,'longClickable':true},"
                + "{'id':'off','type':'text','clickable':true,'longClickable':true}]}"));
        act("{'click':'fwE','view':'btn'}");
        act("{'longClick':'fwE','view':'btn'}");
        // Turning clickable and longClickable off through an update stops both kinds of event for
        // that view.
        call("setFloatWindowView", "fwE", json("{'id':'off','clickable':false,'longClickable':false}"));
        act("{'click':'fwE','view':'off'}");
        act("{'longClick':'fwE','view':'off'}");
        // Clicks on views inside the window do not start any activity.
        assertNull(startedPage());
        // A click on the window itself reports onClickFloatWindow and brings up
        // PandoraEntryActivity.
        act("{'click':'fwE'}");
        assertEquals(List.of(json("{'type':'onClick','id':'btn','tag':'fwE'}"), json("{'type':'onLongClick','id':'btn','tag':'fwE'}"),
                json("{'type':'onClickFloatWindow','tag':'fwE'}")), data("event"));
        assertTrue(out.stream().filter(l -> "event".equals(l.get("callback"))).allMatch(l -> (Boolean) l.get("keepAlive")));
        assertEquals(PandoraEntryActivity.class.getName(), startedPage());
        // openApp starts the same activity; the earlier start was already consumed by startedPage.
        call("openApp");
        assertEquals(PandoraEntryActivity.class.getName(), startedPage());
    }

    @Test
    public void timerCountsFromOneUntilStoppedAndARestartResetsIt() throws Exception {
        call("showFloatWindow", json("{'tag':'fwT'}"));
        call("startTimer", "fwT", 500, json("{'n':1}"));
        host.idleFor(1100);
        assertEquals(List.of(json("{'type':'onTimer','count':1,'tag':'fwT','extra':{'n':1}}"),
                json("{'type':'onTimer','count':2,'tag':'fwT','extra':{'n':1}}")), data("event"));
        // Restarting on the same tag resets the count to 1, and this time no extra is given.
        call("startTimer", "fwT", 500, null);
        host.idleFor(1100);
        call("stopTimer", "fwT");
        host.idleFor(1100);
        // After stopTimer the further 1100 ms add no ticks, leaving counts 1, 2, 1, 2.
        assertEquals(List.of(1, 2, 1, 2), data("event").stream().map(d -> ((JSONObject) d).get("count")).collect(Collectors.toList()));
    }
}
