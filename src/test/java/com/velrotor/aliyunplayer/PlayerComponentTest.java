/*
 * Tests the velrotor_aliplayer_view component through the test host on a real page. setUp creates
 * ref p1 and registers the "player" callback, so each player event lands in out as a line tagged
 * "player". Tests set sources and read back the event sequence, query getters through a one-shot
 * "g" callback, and move the texture into full screen and float windows. The AliyunPlayerManager
 * and FloatWindowManager singletons are reset before and after each test, because they outlive it.
 */
package com.velrotor.aliyunplayer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.*;
import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.velrotor.aliyunplayer.util.FullScreenUtil;
import com.velrotor.example.UniHost;
import com.velrotor.floatwindow.FloatWindowManager;
import com.velrotor.fullscreen.IFullScreen;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerComponentTest {
    /**
     * The events expected whenever a source prepares, in the form types() renders them. Numeric
     * data follows a colon, so "duration:0" is a duration event whose data is 0.
     */
    private static final String PREPARED = "onStateChanged:1 onStateChanged:2 onTrackReady onVideoSizeChanged onPrepared duration:0 onStateChanged:3 onRenderingStart";
    private final List<JSONObject> out = new ArrayList<>();
    private PandoraEntryActivity page;
    private UniHost host;

    static JSONObject j(String json) {
        return JSON.parseObject(json.replace('\'', '"'));
    }

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        host = new UniHost(page, out::add);
        host.start();
        AliyunPlayerManager.getInstance().onDestroy();
        host.run(j("{'component':'velrotor_aliplayer_view','ref':'p1','attrs':{'id':'player'}}"));
        // Registered in setUp, so every test's player events carry callback "player".
        call("setPlayerCallBack", j("{'callback':'player'}"));
    }

    @After
    public void tearDown() throws Exception {
        host.run(j("{'destroy':'p1'}"));
        AliyunPlayerManager.getInstance().onDestroy();
        FloatWindowManager.getInstance().closeAllFloatWindows();
        FloatWindowManager.getInstance().setEventCallback(null);
    }

    private void call(String method, Object... args) throws Exception {
        JSONObject c = new JSONObject();
        c.put("ref", "p1");
        c.put("method", method);
        c.put("args", new JSONArray(Arrays.asList(args)));
        host.run(c);
    }

    /** A getter's answer to its callback. */
    private Object get(String method, Object... args) throws Exception {
        // The callback object goes after the getter's own arguments; for example,
        // get("currentTrack", 0) sends [0, {callback:g}].
        List<Object> a = new ArrayList<>(Arrays.asList(args));
        a.add(j("{'callback':'g'}"));
        call(method, a.toArray());
        // Relies on the getter answering synchronously, so its reply is the last line in out.
        return out.get(out.size() - 1).get("data");
    }

    private List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject line : out) {
            if ("player".equals(line.getString("callback"))) {
                events.add(line.getJSONObject("data"));
            }
        }
        return events;
    }

    private static String types(List<JSONObject> events) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject e : events) {
            // Example: {type:onInfo, data:500} renders as "onInfo:500"; object or null data adds
            // nothing after the type.
            sb.append(' ').append(e.getString("type")).append(e.get("data") instanceof Number ? ":" + e.get("data") : "");
        }
        return sb.toString().trim();
    }

    private AliyunPlayerView view() {
        return (AliyunPlayerView) host.component("p1").getHostView();
    }

    @Test
    public void createdComponentFiresOnViewCreated() {
        // The first emitted line is onViewCreated for p1, sent as an event rather than through a
        // callback.
        assertEquals(j("{'event':'onViewCreated','ref':'p1'}"), out.get(0));
        // Before any full screen or float window, the texture sits directly in the view.
        assertSame(view(), view().getPlayerTextureView().getParent());
    }

    @Test
    public void urlSourcesPlayInTurnAndTheirEventsAndSnapshotReachTheCallback() throws Exception {
        call("setDataSource", j("{'urlSource':{'uri':'example/plain.png'}}"));
        host.idleFor(1000);
        List<JSONObject> events = events();
        // After 1000 ms of idling, progress arrives as onInfo every 500 ms, at 500 and at 1000.
        assertEquals(PREPARED + " onInfo:500 onInfo:1000", types(events));
        // Index 2 is onTrackReady, whose videoId is the URI's file name; index 3 is
        // onVideoSizeChanged, carrying the image size.
        assertEquals("plain.png", events.get(2).getJSONObject("data").getString("videoId"));
        assertEquals(j("{'width':300,'height':200}"), events.get(3).get("data"));

        out.clear();
        call("setDataSource", j("{'urlSource':{'uri':'example/two_qr.png'}}"));
        call("snapshot");
        events = events();
        // A source switch reports state 5 first, then the whole prepare sequence again, then the
        // snapshot. That puts the new size at index 4 and the snapshot at index 9.
        assertEquals("onStateChanged:5 " + PREPARED + " onSnapShot", types(events));
        assertEquals(j("{'width':520,'height':260}"), events.get(4).get("data"));
        JSONObject shot = events.get(9).getJSONObject("data");
        assertEquals(520, shot.getIntValue("width"));
        assertEquals(260, shot.getIntValue("height"));
        // The image is a data URL; the limit of 2 splits at the first comma only, keeping the
        // base64 body whole.
        String[] image = shot.getString("image").split(",", 2);
        assertEquals("data:image/png;base64", image[0]);
        byte[] png = Base64.decode(image[1], Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(520, bitmap.getWidth());
        assertEquals(260, bitmap.getHeight());

        // getters read the prepared media
        assertEquals(Arrays.asList(520, 260, 0L, "two_qr.png", 520, ""), Arrays.asList(get("getVideoWidth"),
                get("getVideoHeight"), get("getDuration"), ((JSONObject) get("getMediaInfo")).getString("title"),
                ((JSONObject) get("currentTrack", 0)).getIntValue("videoWidth"), get("getPropertyString", 1)));
    }

    @Test
    public void vodAndLiveSourcesReachThePlayer() throws Exception {
        // Pairs of source JSON and the videoId each should report, read two entries at a time.
        String[] sources = {"{'vidSts':{'vid':'v-sts','accessKeyId':'k','securityToken':'t'}}", "v-sts",
                "{'vidAuth':{'vid':'v-auth','playAuth':'pa'}}", "v-auth",
                "{'vidMps':{'vid':'v-mps','authInfo':'ai'}}", "v-mps",
                "{'liveSts':{'url':'rtmp://live.invalid/app/stream-1','encryptionType':2}}", "stream-1"};
        for (int i = 0; i < sources.length; i += 2) {
            out.clear();
            call("setDataSource", j(sources[i]));
            List<JSONObject> events = events();
            // endsWith is used because the events before the prepare sequence depend on the
            // previous source.
            assertTrue(types(events), types(events).endsWith(PREPARED));
            // Counting back six from the last event, onRenderingStart, lands on onTrackReady,
            // whose data carries the videoId.
            assertEquals(sources[i + 1], events.get(events.size() - 6).getJSONObject("data").getString("videoId"));
        }
    }

    @Test
    public void settersAreAnsweredByGetters() throws Exception {
        call("setAutoPlay", true);
        call("setLoop", true);
        call("setMute", true);
        call("setSpeed", 1.5f);
        call("setVolume", 0.25f);
        call("setPreferPlayerName", "ExoPlayer");
        assertEquals(Arrays.asList(true, true, true, 1.5f, 0.25f, "ExoPlayer"), Arrays.asList(get("isAutoPlay"),
                get("isLoop"), get("isMute"), get("getSpeed"), get("getVolume"), get("getPlayerName")));
        for (int[] m : new int[][]{{1, 90, 1}, {2, 270, 2}}) {
            call("setMirrorMode", m[0]);
            call("setRotateMode", m[1]);
            call("setScaleMode", m[2]);
            assertEquals(Arrays.asList(m[0], m[1], m[2]), Arrays.asList(get("getMirrorMode"), get("getRotateMode"), get("getScaleMode")));
        }
        // A fresh directory under the page's cache dir, so runs do not share cache paths.
        String dir = new File(page.getCacheDir(), "player-" + UUID.randomUUID()).getPath();
        call("setCacheConfig", j("{'enable':true,'dir':'" + dir + "'}"));
        String url = "https://media.invalid/a.m3u8";
        // For a URL, the cache file name is the hex of the URL string's hashCode inside the
        // configured dir. For a vid, the name joins vid, definition and preview time with
        // underscores and takes the format as its extension: v1_HD_30.mp4.
        assertEquals(new File(dir, Integer.toHexString(url.hashCode())).getPath(), get("getCacheFilePath", j("{'URL':'" + url + "'}")));
        assertEquals(new File(dir, "v1_HD_30.mp4").getPath(),
                get("getCacheFilePath", j("{'vid':'v1','format':'mp4','definition':'HD','previewTime':30}")));
    }

    @Test
    public void gettersFallBackWithoutAPlayerAfterDestroy() throws Exception {
        // Held before destroy so its getters can be called directly afterwards.
        AliyunPlayerComponent component = (AliyunPlayerComponent) host.component("p1");
        host.run(j("{'destroy':'p1'}"));
        assertNull(component.getHostView().getAliPlayer());
        assertFalse(AliyunPlayerManager.getInstance().oldViewLive);
        out.clear();
        // host.callback("g") yields a callback whose answers land in out, so these direct calls
        // are collected just like host-run ones.
        UniJSCallback g = host.callback("g");
        component.getDuration(g);
        component.getMirrorMode(g);
        component.getSpeed(g);
        component.isLoop(g);
        component.getMediaInfo(g);
        List<Object> answers = new ArrayList<>();
        for (JSONObject line : out) {
            answers.add(line.get("data"));
        }
        // No-player fallbacks: -1 for duration and mirror, -1.0f for speed, false for loop and
        // null for media info.
        assertEquals(Arrays.asList(-1L, -1, -1.0f, false, null), answers);
    }

    @Test
    public void fullScreenMovesThePlayerIntoTheContentAndBackAndRefusesTheFloatWindow() throws Exception {
        ViewGroup content = page.findViewById(android.R.id.content);
        // Recorded to show that full screen adds exactly one child to the content view and
        // quitting removes it.
        int children = content.getChildCount();
        AliyunPlayerTextureView texture = view().getPlayerTextureView();
        call("setFullScreenId", "fs-" + UUID.randomUUID());
        call("fullScreen");
        assertEquals(true, get("isFullScreen"));
        // Full screen wraps the texture in a new container added to the content view, rather than
        // leaving it in the component's view.
        ViewGroup container = (ViewGroup) texture.getParent();
        assertNotSame(view(), container);
        assertSame(content, container.getParent());
        assertEquals(children + 1, content.getChildCount());
        // Full screen also requests landscape and sets FLAG_FULLSCREEN on the window.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertNotEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // no picture-in-picture while full screen
        ShadowSettings.setCanDrawOverlays(true);
        String tag = "fs-" + UUID.randomUUID();
        host.run(j("{'module':'Velrotor-FloatWindow','method':'showFloatWindow','args':[{'tag':'" + tag + "'}]}"));
        // While full screen, attaching to the float window changes nothing: the texture stays in
        // its container and the manager holds none.
        call("attachToFloatWindow", tag, new JSONObject());
        assertSame(container, texture.getParent());
        assertNull(AliyunPlayerManager.getInstance().getPlayerTextureView());

        call("quitFullScreen");
        assertEquals(false, get("isFullScreen"));
        assertSame(view(), texture.getParent());
        assertEquals(children, content.getChildCount());
        // Quitting requests portrait and clears the fullscreen flag.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** A frame of the page that id names, holding the overlay frame that goes full screen with the player. */
    private WXFrameLayout overlay(String id) {
        // The box holds a component whose id attribute is the given id, and the overlay frame is
        // the box's child.
        WXFrameLayout box = new WXFrameLayout(page);
        box.holdComponent(new UniComponent<View>(new UniSDKInstance(page), null, new BasicComponentData("box", "view", new WXAttr(j("{'id':'" + id + "'}")))) {
            @Override
            protected View initComponentHostView(Context context) {
                // The component only carries the id, so it needs no host view.
                return null;
            }
        });
        WXFrameLayout overlay = new WXFrameLayout(page);
        box.addView(overlay);
        ((ViewGroup) page.findViewById(android.R.id.content)).addView(box);
        return overlay;
    }

    @Test
    public void fullScreenTakesAlongTheOverlayThatTheCurrentIdNames() throws Exception {
        AliyunPlayerTextureView texture = view().getPlayerTextureView();
        // Two ids in turn show that the overlay taken along follows the current setFullScreenId,
        // not the first one set.
        for (String id : new String[]{"fs-a-" + UUID.randomUUID(), "fs-b-" + UUID.randomUUID()}) {
            WXFrameLayout overlay = overlay(id);
            ViewGroup box = (ViewGroup) overlay.getParent();
            call("setFullScreenId", id);
            call("fullScreen");
            // During full screen the overlay shares the texture's container; after quitting it is
            // back in its own box.
            assertSame(id, texture.getParent(), overlay.getParent());
            call("quitFullScreen");
            assertSame(id, box, overlay.getParent());
        }
    }

    @Test
    public void fullScreenLeavesAPlayerOutsideAnActivityWhereItIs() {
        FrameLayout parent = new FrameLayout(page);
        // A ContextWrapper around the page is not itself an Activity; with it, both helpers leave
        // the view in parent and report no full screen.
        View player = new View(new ContextWrapper(page));
        parent.addView(player);
        IFullScreen manager = IFullScreen.createInstance();
        manager.setPlayerView(player);
        manager.showFullScreen();
        assertSame(parent, player.getParent());
        FullScreenUtil util = FullScreenUtil.createInstance();
        util.setPlayerView(player);
        util.showFullScreen();
        assertSame(parent, player.getParent());
        assertFalse(manager.isFullScreen() || util.isFullScreen());
    }

    @Test
    public void managerPushesTheDurationBeforeProgressOnlyOnceKnownAndOnDestroyResets() throws Exception {
        AliyunPlayerManager manager = AliyunPlayerManager.getInstance();
        host.run(j("{'module':'Velrotor-velrotorWindow','method':'setEventCallback','args':[{'callback':'win'}]}"));
        out.clear();
        // Before any duration is known, progress is passed through alone.
        manager.onPlayerEvent("onInfo", 700L);
        assertEquals("onInfo:700", types(events()));
        // Once onTrackReady carries a duration, the manager stores it and sends a duration event
        // right after that event.
        manager.onPlayerEvent("onTrackReady", j("{'duration':9000}"));
        assertEquals(9000L, manager.duration);
        manager.onPlayerEvent("onInfo", 800L);
        manager.onPlayerEvent("onSeekComplete", null);
        // The duration event appears once, between onTrackReady and the next progress.
        // onSeekComplete with null data shows as its bare type.
        assertEquals("onInfo:700 onTrackReady duration:9000 onInfo:800 onSeekComplete", types(events()));
        // currentPosition follows the last onInfo value.
        assertEquals(800L, manager.currentPosition);
        // the JS event callback gets the events themselves, not the pushed duration
        assertEquals(9, out.size());

        // no view in a float window: nothing is reported, the fields are reset
        manager.url = "example/plain.png";
        // url and isPip are set first so the reset below is visible: both differ from the values
        // checked afterwards.
        manager.isPip = true;
        out.clear();
        manager.onDestroy();
        assertEquals(0, out.size());
        assertEquals(Arrays.asList("", 0L, 0L, false), Arrays.asList(manager.url, manager.duration, manager.currentPosition, manager.isPip));
    }
}
