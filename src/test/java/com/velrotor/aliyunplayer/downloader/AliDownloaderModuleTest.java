/*
 * Drives the Velrotor-Downloader module through the host by method name and checks the callback
 * lines it sends back. call() wraps each invocation as a {module, method, args} command. The host
 * appends every output line, with callback, keepAlive and data, to out. events() filters those
 * lines to one callback, and types() flattens them to "type:progress" strings so a whole run
 * compares as one string. host.idleFor advances the main looper so the timed progress steps
 * happen, and setUp starts the host again for every test.
 */
package com.velrotor.aliyunplayer.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.example.UniHost;

import io.dcloud.PandoraEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Velrotor-Downloader: the one download of the AliDownloadManager made by the plug-in start. */
@RunWith(RobolectricTestRunner.class)
public class AliDownloaderModuleTest {
    private static final String M = "Velrotor-Downloader";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every line the host emits, in arrival order; all the helper filters read from it.
     */
    private final List<JSONObject> out = new ArrayList<>();
    private UniHost host;
    private String dir;

    @Before
    public void setUp() throws Exception {
        PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        host = new UniHost(page, out::add);
        host.start(); // AliDownloadManager.init: a fresh downloader for each test
        dir = tmp.newFolder("dl").getAbsolutePath();
    }

    private Object call(String method, Object... args) throws Exception {
        JSONObject c = new JSONObject();
        c.put("module", M);
        c.put("method", method);
        // Arguments go in positionally, and a null stays in its slot, as deleteFile2 with no
        // callback needs.
        c.put("args", new JSONArray(Arrays.asList(args)));
        return host.run(c);
    }

    private static JSONObject cb(String name) {
        // The name is concatenated into the JSON unescaped, so it must not contain a quote.
        return JSON.parseObject("{\"callback\":\"" + name + "\"}");
    }

    /** The {type, data} events that reached callback name, all keep-alive. */
    private List<JSONObject> events(String name) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject line : out) {
            if (name.equals(line.getString("callback"))) {
                // Download events are sent with keepAlive so one callback can receive the whole
                // run; any line without it fails the test here.
                assertTrue(line.getBooleanValue("keepAlive"));
                list.add(line.getJSONObject("data"));
            }
        }
        return list;
    }

    private static String types(List<JSONObject> events) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject e : events) {
            // Only Integer data is printed, so progress shows as "onDownloadingProgress:20", while
            // the prepared media info or the completion path shows only as "onPrepared:" or
            // "onCompletion:".
            sb.append(e.getString("type")).append(':').append(e.get("data") instanceof Integer ? e.get("data") : "").append(' ');
        }
        // trim drops the trailing space, so an empty event list gives "".
        return sb.toString().trim();
    }

    private JSONObject sts(String vid) {
        // Only the vid varies between tests; the remaining keys are fixed strings.
        return JSON.parseObject("{\"vid\":\"" + vid + "\",\"accessKeyId\":\"id\",\"accessKeySecret\":\"s\",\"securityToken\":\"t\",\"region\":\"cn-shanghai\"}");
    }

    /**
     * The expected sequence after start: five downloading steps of 20, one processing step at 100,
     * then completion.
     */
    private static final String RUN = "onDownloadingProgress:20 onDownloadingProgress:40 onDownloadingProgress:60 "
            + "onDownloadingProgress:80 onDownloadingProgress:100 onProcessingProgress:100 onCompletion:";

    @Test
    public void downloadGoesFromPrepareToTheFileAndCompletion() throws Exception {
        call("setDownLoadCallback", cb("dl"));
        call("setSaveDir", dir);
        call("prepare", sts("vid-a1"));
        call("selectItem", 2);
        call("start");
        host.idleFor(700);

        List<JSONObject> ev = events("dl");
        // The order is fixed, so index 0 is onPrepared, 1 to 5 are downloading steps, 6 is
        // processing and 7 is completion, which the path check below uses.
        assertEquals("onPrepared: " + RUN, types(ev));
        JSONObject info = ev.get(0).getJSONObject("data");
        assertEquals("vid-a1", info.getString("videoId"));
        JSONArray items = info.getJSONArray("trackInfos");
        assertEquals(4, items.size());
        // Across these tests, selectItem indexes 0, 1, 2 and 3 give file names ending _FD, _LD,
        // _SD and _HD.
        assertEquals("SD", items.getJSONObject(2).getString("vodDefinition"));
        assertEquals("TYPE_VOD", items.getJSONObject(2).getString("type"));
        String path = new File(dir, "vid-a1_SD.mp4").getPath();
        assertEquals(path, ev.get(7).getString("data"));
        assertTrue(new File(path).isFile());
    }

    @Test
    public void prepareWithVidAuthPreparesThatVidIntoTheStartsSaveDir() throws Exception {
        call("setDownLoadCallback", cb("dl"));
        call("prepareWithVidAuth", JSON.parseObject("{\"vid\":\"vid-auth\",\"playAuth\":\"pa\",\"region\":\"cn-beijing\"}"));
        call("selectItem", 1);
        // The cast makes varargs pass one null argument instead of a null array.
        call("prepareWithVidAuth", (Object) null); // no source: nothing happens

        List<JSONObject> ev = events("dl");
        assertEquals("onPrepared:", types(ev));
        assertEquals("vid-auth", ev.get(0).getJSONObject("data").getString("videoId"));
        // the save dir the start gave the downloader: the package's doc folder
        assertEquals("/storage/emulated/0/Android/data/com.dradaRex.app/apps/com.dradaRex.app/doc/vid-auth_LD.mp4",
                AliDownloadManager.getInstance().getAliDownloader().getFilePath());
    }

    @Test
    public void stopHoldsTheDownloadAndStartGoesOn() throws Exception {
        call("setDownLoadCallback", cb("dl"));
        call("setSaveDir", dir);
        call("prepare", sts("vid-a2"));
        call("selectItem", 0);
        call("start");
        host.idleFor(150);
        // Stopped after 150 ms, when two steps have arrived; the following 600 ms add no events
        // and no file, so the download is held.
        call("stop");
        host.idleFor(600);
        assertEquals("onPrepared: onDownloadingProgress:20 onDownloadingProgress:40", types(events("dl")));
        assertFalse(new File(dir, "vid-a2_FD.mp4").exists());

        call("start");
        host.idleFor(500);
        // After the second start, the full list still has 20 and 40 only once, so the download
        // continued from where it stopped instead of starting over.
        assertEquals("onPrepared: " + RUN, types(events("dl")));
        assertTrue(new File(dir, "vid-a2_FD.mp4").isFile());
    }

    @Test
    public void unwritableSaveDirGivesError4() throws Exception {
        call("setDownLoadCallback", cb("dl"));
        File file = tmp.newFile("plain");
        // A directory under a plain file cannot be created. Prepare still succeeds, and start then
        // reports onError with code 4.
        call("setSaveDir", new File(file, "sub").getPath()); // under a file: can't be made
        call("prepare", sts("vid-a3"));
        call("selectItem", 3);
        call("start");
        host.idleFor(300);

        List<JSONObject> ev = events("dl");
        assertEquals("onPrepared: onError:", types(ev));
        assertEquals(4, ev.get(1).getJSONObject("data").getIntValue("code"));
    }

    @Test
    public void deleteFileAndDeleteFile2RemoveTheDownloadedFile() throws Exception {
        call("setDownLoadCallback", cb("dl"));
        call("setSaveDir", dir);
        call("prepare", sts("vid-a4"));
        call("selectItem", 3);
        call("start");
        host.idleFor(700);
        File hd = new File(dir, "vid-a4_HD.mp4");
        assertTrue(hd.isFile());
        // With no arguments, deleteFile removes the file of the module's current download.
        call("deleteFile");
        assertFalse(hd.exists());

        File other = new File(dir, "vid-x_LD.mp4");
        assertTrue(other.createNewFile());
        call("deleteFile2", dir, "vid-x", "LD", 0, cb("del"));
        // The same deletion runs twice. The first call reports 0 and the second, with nothing left
        // to delete, reports 1; unlike download events these lines are not keep-alive.
        call("deleteFile2", dir, "vid-x", "LD", 0, cb("del"));
        assertFalse(other.exists());
        List<Object> codes = new ArrayList<>();
        for (JSONObject line : out) {
            if ("del".equals(line.getString("callback"))) {
                assertFalse(line.getBooleanValue("keepAlive"));
                codes.add(line.get("data"));
            }
        }
        assertEquals(Arrays.asList(0, 1), codes);

        assertTrue(other.createNewFile());
        // A null callback skips the report, but the file is still deleted.
        call("deleteFile2", dir, "vid-x", "LD", 0, null); // no callback: still deleted
        assertFalse(other.exists());
    }

    @Test
    public void eachSetListenerTakesItsEventOverFromTheDownloadCallback() throws Exception {
        call("setDownLoadCallback", cb("dl"));
        call("setOnErrorListener", cb("err"));
        call("setOnPreparedListener", cb("prep"));
        call("setOnProgressListener", cb("prog"));
        call("setOnCompletionListener", cb("done"));
        call("setSaveDir", dir);
        // Start before prepare produces an error with code 1, which goes to the error listener.
        call("start"); // not prepared
        call("prepare", sts("vid-a5"));
        call("selectItem", 2);
        call("start");
        host.idleFor(700);

        // Once every specific listener is set, the general download callback receives nothing.
        assertEquals("", types(events("dl")));
        assertEquals("onError:", types(events("err")));
        assertEquals(1, events("err").get(0).getJSONObject("data").getIntValue("code"));
        assertEquals("onPrepared:", types(events("prep")));
        assertEquals("vid-a5", events("prep").get(0).getJSONObject("data").getString("videoId"));
        // The progress listener gets the downloading and processing steps but not completion,
        // which goes only to the completion listener.
        assertEquals(RUN.replace(" onCompletion:", ""), types(events("prog")));
        assertEquals(new File(dir, "vid-a5_SD.mp4").getPath(), events("done").get(0).getString("data"));
        assertEquals(1, events("done").size());
    }

    @Test
    public void initServiceWithoutAKeyReportsTheCopyFailureEachTime() throws Exception {
        String toast = "encrypt copy error : no file in assets/encrypt";
        call("initService", "encryptedApp");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The second call shows the failure is not remembered: each call tries the copy again and
        // toasts again.
        call("initService", "encryptedApp"); // the flag was not set: it tries again
        // The multi-downloader module's initService fails the same way, bringing the count to 3.
        host.run(JSON.parseObject("{\"module\":\"Velrotor-MultiDownloader\",\"method\":\"initService\",\"args\":[\"encryptedApp\"]}"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // the manager's own initService (no module calls it) fails the same way
        AliDownloadManager.getInstance().initService(host.module(M).mUniSDKInstance.getContext(), "x");
        AliDownloadManager.getInstance().initService(host.module(M).mUniSDKInstance.getContext(), "x");
        // Two direct manager calls add two more toasts, giving 5 in all.
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // the licence service never got a key file
        assertTrue(ShadowLog.getLogsForTag("PrivateService").isEmpty());
    }
}
