/*
 * Exercises picture-in-picture for the player component through the test host. setUp creates view
 * p1 with a URL source, shows a float window under a unique tag and registers the "win" event
 * callback. It then attaches the view's texture to that window and clears out. The texture moves
 * between the view, the window and nowhere, while the static AliyunPlayerManager singleton holds
 * it and its isPip flag. The Velrotor-AliyunPlayer module then drives that same attached player.
 * tearDown destroys p1 and resets the manager and float-window singletons, whose state outlives
 * each test.
 */
package com.velrotor.aliyunplayer;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.*;
import com.velrotor.example.UniHost;
import com.velrotor.floatwindow.FloatWindowManager;
import com.yhao.floatwindow.FloatWindow;

import io.dcloud.PandoraEntryActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PictureInPictureTest {
    private static final String MODULE = "Velrotor-AliyunPlayer";
    private final List<JSONObject> out = new ArrayList<>();
    /**
     * A random tag keeps this test's window apart from any window an earlier test left in the
     * static FloatWindow registry.
     */
    private final String tag = "pip-" + UUID.randomUUID();
    private UniHost host;
    private ViewGroup floatView;
    private AliyunPlayerTextureView texture;

    @Before
    public void setUp() throws Exception {
        host = new UniHost(Robolectric.buildActivity(PandoraEntryActivity.class).setup().get(), out::add);
        host.start();
        // Clears manager state left by an earlier test before the view is created.
        AliyunPlayerManager.getInstance().onDestroy();
        // Grants the draw-overlays setting in Robolectric's settings shadow before the float
        // window is shown.
        ShadowSettings.setCanDrawOverlays(true);
        host.run(j("{'component':'velrotor_aliplayer_view','ref':'p1','attrs':{'id':'player'}}"));
        call("p1", "setDataSource", j("{'urlSource':{'uri':'example/plain.png'}}"));
        call("Velrotor-FloatWindow", "showFloatWindow", j("{'tag':'" + tag + "'}"));
        call("Velrotor-velrotorWindow", "setEventCallback", j("{'callback':'win'}"));
        // Taken before the attach, so tests can compare the texture's parent with the window's own
        // view.
        floatView = (ViewGroup) FloatWindow.get(tag).getView();
        // Taken before attaching because, once attached, view().getPlayerTextureView() returns
        // null, as the first test checks.
        texture = view().getPlayerTextureView();
        call("p1", "attachToFloatWindow", tag, new JSONObject());
        // Drops the setup output so each test sees only its own lines.
        out.clear();
    }

    @After
    public void tearDown() throws Exception {
        host.run(j("{'destroy':'p1'}"));
        AliyunPlayerManager.getInstance().onDestroy();
        FloatWindowManager.getInstance().closeAllFloatWindows();
        FloatWindowManager.getInstance().setEventCallback(null);
    }

    private static JSONObject j(String json) {
        // Single quotes let JSON sit inside Java strings without escapes; every single quote,
        // including any inside a value, becomes a double quote.
        return JSON.parseObject(json.replace('\'', '"'));
    }

    private void call(String target, String method, Object... args) throws Exception {
        JSONObject c = new JSONObject();
        // Only "p1" is sent as a component ref; any other target is sent as a module name.
        c.put(target.equals("p1") ? "ref" : "module", target);
        c.put("method", method);
        c.put("args", new JSONArray(Arrays.asList(args)));
        host.run(c);
    }

    /** A getter of the module: its callback's answer. */
    private Object get(String method) throws Exception {
        call(MODULE, method, j("{'callback':'g'}"));
        // Assumes the getter answers synchronously, so its reply is the last line in out.
        return out.get(out.size() - 1).get("data");
    }

    private List<JSONObject> win() {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : out) {
            if ("win".equals(line.getString("callback"))) {
                lines.add(line.getJSONObject("data"));
            }
        }
        return lines;
    }

    private AliyunPlayerView view() {
        return (AliyunPlayerView) host.component("p1").getHostView();
    }

    private int closeButton() {
        // The close button sits inside the texture view, so its visibility shows whether the
        // texture is in its float-window state.
        return texture.findViewById(R.id.player_cancel).getVisibility();
    }

    private static void assertProgress(JSONObject data, long position) {
        assertEquals("example/plain.png", data.getString("url"));
        assertEquals(position, data.getLongValue("currentPosition"));
        // The image source reports a duration of 0.
        assertEquals(0L, data.getLongValue("duration"));
    }

    @Test
    public void attachMovesThePlayerIntoTheFloatWindowDetachBringsItBackAndCloseFloatWindowEndsIt() throws Exception {
        assertSame(floatView, texture.getParent());
        assertNull(view().getPlayerTextureView());
        // While attached, the texture is the window's child rather than the view's, its close
        // button shows, and the manager is in picture-in-picture.
        assertEquals(View.VISIBLE, closeButton());
        assertTrue(AliyunPlayerManager.getInstance().isPip);

        call("p1", "detachFromFloatWindow");
        assertSame(view(), texture.getParent());
        assertSame(texture, view().getPlayerTextureView());
        assertEquals(View.INVISIBLE, closeButton());
        // After detach the view takes the texture back and the manager drops its own reference
        // too.
        assertNull(AliyunPlayerManager.getInstance().getPlayerTextureView());

        call("p1", "attachToFloatWindow", tag, new JSONObject());
        assertSame(floatView, texture.getParent());
        call("Velrotor-velrotorWindow", "closeFloatWindow", tag);
        assertNull(FloatWindow.get(tag));
        assertFalse(FloatWindowManager.getInstance().isShowFloatWindow(tag));
        // Closing the window also releases the player, so the texture no longer has one.
        assertNull(texture.getAliPlayer());
        assertNull(AliyunPlayerManager.getInstance().getPlayerTextureView());
    }

    @Test
    public void clickOnTheFloatWindowReportsProgressAndTakesThePlayerBack() throws Exception {
        // Advancing the clock by 1000 ms is what makes the click report a position of 1000.
        host.idleFor(1000);
        host.run(j("{'click':'" + tag + "'}"));
        List<JSONObject> win = win();
        JSONObject click = win.get(win.size() - 1);
        assertEquals("onClickFloatWindow", click.getString("type"));
        assertProgress(click.getJSONObject("data"), 1000L);
        // The original view p1 still exists, so the report flags it live and the texture goes back
        // to it.
        assertEquals(true, click.getJSONObject("data").get("oldViewLive"));
        assertSame(view(), texture.getParent());
        assertEquals(View.INVISIBLE, closeButton());
        assertFalse(AliyunPlayerManager.getInstance().isPip);
    }

    @Test
    public void closeButtonReportsCloseThenTheLastPositionAndReleasesThePlayer() throws Exception {
        // The seek overrides the 600 ms played, so both reports below carry 5000.
        host.idleFor(600);
        call(MODULE, "seekTo", 5000L);
        out.clear();
        host.run(j("{'click':'" + tag + "','view':'player_cancel'}"));
        List<JSONObject> win = win();
        // Two lines arrive: first the close event with a type, then a bare progress object with no
        // type at its top level.
        assertEquals(2, win.size());
        assertEquals("onClickFloatWindowClose", win.get(0).getString("type"));
        assertProgress(win.get(0).getJSONObject("data"), 5000L);
        assertNull(win.get(1).get("type"));
        assertProgress(win.get(1), 5000L);
        // indexOfChild gives -1: the texture leaves the window, and unlike a click it is not
        // handed back to the view.
        assertEquals(-1, floatView.indexOfChild(texture));
        assertNull(texture.getAliPlayer());
        assertFalse(AliyunPlayerManager.getInstance().isPip);
    }

    @Test
    public void moduleDrivesThePlayerInTheFloatWindowUntilDestroyPlayer() throws Exception {
        call(MODULE, "setLoop", true);
        call(MODULE, "setMute", true);
        call(MODULE, "setSpeed", 2.0f);
        call(MODULE, "setVolume", 0.5f);
        call(MODULE, "setPreferPlayerName", "SoftPlayer");
        // 300 is the width of plain.png. isAutoPlay reads true although this test never sets it.
        assertEquals(Arrays.asList(true, true, true, 2.0f, 0.5f, "SoftPlayer", 300), Arrays.asList(get("isLoop"),
                get("isMute"), get("isAutoPlay"), get("getSpeed"), get("getVolume"), get("getPlayerName"), get("getVideoWidth")));
        // Each row is mirror code, rotation in degrees and scale code; two rows show the getters
        // follow a change rather than a default.
        for (int[] m : new int[][]{{1, 180, 1}, {2, 90, 2}}) {
            call(MODULE, "setMirrorMode", m[0]);
            call(MODULE, "setRotateMode", m[1]);
            call(MODULE, "setScaleMode", m[2]);
            assertEquals(Arrays.asList(m[0], m[1], m[2]), Arrays.asList(get("getMirrorMode"), get("getRotateMode"), get("getScaleMode")));
        }
        call(MODULE, "stop");
        call(MODULE, "setDataSource", j("{'urlSource':{'uri':'example/two_qr.png'}}"));
        call(MODULE, "prepare");
        // After stop, a new source and prepare, the size is that of two_qr.png, 520 by 260.
        assertEquals(Arrays.asList(520, 260), Arrays.asList(get("getVideoWidth"), get("getVideoHeight")));
        call(MODULE, "stop");
        call(MODULE, "setDataSource", j("{'liveSts':{'url':'rtmp://live.invalid/app/stream-7','encryptionType':1}}"));
        call(MODULE, "prepare");
        // For a live source the reported videoId is the last path segment of the URL.
        assertEquals("stream-7", ((JSONObject) get("getMediaInfo")).getString("videoId"));

        call(MODULE, "seekTo", 2500L);
        // Cleared so the only win line afterwards is destroyPlayer's final progress report.
        out.clear();
        call(MODULE, "destroyPlayer");
        assertEquals(1, win().size());
        assertNull(win().get(0).get("type"));
        assertEquals(2500L, win().get(0).getLongValue("currentPosition"));
        assertEquals(-1, floatView.indexOfChild(texture));
        assertNull(texture.getAliPlayer());
        // With the player gone, the getters return fallbacks: -1 for duration, mirror and volume,
        // false for mute, and null for name and media info.
        assertEquals(Arrays.asList(-1L, -1, -1.0f, false, null, null), Arrays.asList(get("getDuration"),
                get("getMirrorMode"), get("getVolume"), get("isMute"), get("getPlayerName"), get("getMediaInfo")));
    }

    @Test
    public void theViewsSourceSettersDoNothingWhileItsPlayerIsInTheFloatWindow() throws Exception {
        // Neither call reports an error, yet the width stays 300, so the new source never reached
        // the player in the float window.
        call("p1", "setDataSource", j("{'urlSource':{'uri':'example/two_qr.png'}}"));
        call("p1", "setVidAuth", "v1", "pa", "cn-shanghai");
        assertTrue(out.toString(), out.stream().noneMatch(l -> l.containsKey("error")));
        assertEquals(300, get("getVideoWidth"));
    }

    @Test
    public void managerTakesOnlyTheFirstAttachedViewUntilItIsDetached() {
        AliyunPlayerManager manager = AliyunPlayerManager.getInstance();
        AliyunPlayerTextureView second = new AliyunPlayerTextureView(floatView.getContext());
        // Calls the manager directly with a second texture while the first is still attached.
        manager.attachToFloatWindow(tag, second, new JSONObject());
        assertSame(texture, manager.getPlayerTextureView());
        assertSame(floatView, texture.getParent());
        assertNull(second.getParent());

        // detach returns the texture it held; only after that does a new attach take effect.
        assertSame(texture, manager.detachFromFloatWindow());
        manager.attachToFloatWindow(tag, second, new JSONObject());
        assertSame(floatView, second.getParent());
    }
}
