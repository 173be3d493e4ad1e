/*
 * Drives Velrotor-MultiDownloader, where each download is kept by its vid in the
 * ZMAliyunDownloadManager singleton, and checks events, the download list and files. Because the
 * singleton outlives each test, setUp and tearDown both remove every listed download, and tearDown
 * also resets the save dir and callback. setUp then installs one callback, "ev", and the temp save
 * dir through the module. events(vid) keeps the "ev" lines whose inner data has that videoId and
 * reduces each to its type plus one key field, so interleaved downloads of two vids can be checked
 * apart.
 */
package com.velrotor.aliyunplayer.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.example.UniHost;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Velrotor-MultiDownloader: downloads kept by vid in ZMAliyunDownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class ZMAliyunDownloadModuleTest {
    private static final String M = "Velrotor-MultiDownloader";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<JSONObject> out = new ArrayList<>();
    /**
     * The tests read and reset this instance directly, alongside the calls made through the
     * module.
     */
    private final ZMAliyunDownloadManager manager = ZMAliyunDownloadManager.getInstance();
    private UniHost host;
    private Context context;
    private String dir;

    @Before
    public void setUp() throws Exception {
        PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        context = page;
        host = new UniHost(page, out::add);
        host.start();
        dropAll();
        dir = tmp.newFolder("multi").getAbsolutePath();
        call("setDownLoadCallback", JSON.parseObject("{\"callback\":\"ev\"}"));
        call("setSaveDir", dir);
    }

    @After
    public void tearDown() throws Exception {
        dropAll();
        // An empty save dir and a null callback undo what setUp set through the module.
        manager.setSaveDir("");
        manager.setDownLoadCallback(null);
    }

    /** The manager is a singleton: no download of another test may stay in its list. */
    private void dropAll() {
        for (Object o : manager.getDownloadList()) {
            // Entries are found by the vid inside their vidSts object, the same key delete takes.
            manager.delete(((JSONObject) o).getJSONObject("vidSts").getString("vid"));
        }
    }

    private Object call(String method, Object... args) throws Exception {
        JSONObject c = new JSONObject();
        c.put("module", M);
        c.put("method", method);
        c.put("args", new JSONArray(Arrays.asList(args)));
        return host.run(c);
    }

    private static JSONObject sts(String vid, String region) {
        JSONObject o = new JSONObject();
        o.put("vid", vid);
        o.put("region", region);
        return o;
    }

    /** type and short data of each event of callback "ev" about vid ("" for events without one). */
    private List<String> events(String vid) {
        List<String> list = new ArrayList<>();
        for (JSONObject line : out) {
            if ("ev".equals(line.getString("callback"))) {
                assertTrue(line.getBooleanValue("keepAlive"));
                JSONObject e = line.getJSONObject("data");
                JSONObject d = e.getJSONObject("data");
                if (vid.equals(d.getString("videoId"))) {
                    String type = e.getString("type");
                    // Picks one field per type: nothing for onPrepared, filePath for onCompletion,
                    // errorInfo.code for onError, processingProgress for the processing step and
                    // downloadingProgress otherwise, giving entries such as "onError:3".
                    Object v = type.equals("onPrepared") ? "" : type.equals("onCompletion") ? d.get("filePath")
                            : type.equals("onError") ? d.getJSONObject("errorInfo").get("code")
                            : d.get(type.equals("onProcessingProgress") ? "processingProgress" : "downloadingProgress");
                    list.add(type + ":" + v);
                }
            }
        }
        return list;
    }

    /**
     * The full expected sequence for one vid, ending with its file path.
     */
    private static List<String> run(String path) {
        return Arrays.asList("onPrepared:", "onDownloadingProgress:20", "onDownloadingProgress:40",
                "onDownloadingProgress:60", "onDownloadingProgress:80", "onDownloadingProgress:100",
                "onProcessingProgress:100", "onCompletion:" + path);
    }

    private JSONArray list() throws Exception {
        return (JSONArray) call("getDownloadList");
    }

    @Test
    public void twoVidsDownloadOnTheirOwnAndDeleteLeavesOne() throws Exception {
        call("prepare", sts("m-a", "cn-shanghai"));
        String dir2 = tmp.newFolder("multi2").getAbsolutePath();
        // m-a was prepared before this call and still saves under dir, so a download keeps the
        // save dir in force when it was prepared.
        call("setSaveDir", dir2); // only downloads made after this go there
        call("prepare", sts("m-b", "cn-beijing"));
        call("selectItem", "m-a", 1);
        call("selectItem", "m-b", 3);
        call("start", "m-a");
        // The starts are staggered so the two runs overlap, yet each vid gets its own complete,
        // ordered sequence.
        host.idleFor(200);
        call("start", "m-b");
        host.idleFor(700);

        String a = new File(dir, "m-a_LD.mp4").getPath();
        String b = new File(dir2, "m-b_HD.mp4").getPath();
        assertEquals(run(a), events("m-a"));
        assertEquals(run(b), events("m-b"));
        assertTrue(new File(a).isFile());
        assertTrue(new File(b).isFile());

        JSONArray list = list();
        assertEquals(2, list.size());
        for (Object o : list) {
            JSONObject entry = (JSONObject) o;
            String vid = entry.getJSONObject("vidSts").getString("vid");
            assertEquals(vid, entry.getJSONObject("mediaInfo").getString("videoId"));
            // Each entry keeps the region of the source it was prepared with.
            assertEquals(vid.equals("m-a") ? "cn-shanghai" : "cn-beijing", entry.getJSONObject("vidSts").getString("region"));
            assertEquals(100, entry.getIntValue("downloadingProgress"));
            assertEquals(100, entry.getIntValue("processingProgress"));
        }

        call("delete", "m-a");
        list = list();
        assertEquals(1, list.size());
        assertEquals("m-b", list.getJSONObject(0).getJSONObject("vidSts").getString("vid"));
        // delete removes only the list entry; the downloaded file stays on disk.
        assertTrue(new File(a).isFile()); // delete keeps the file
        // An unknown vid leaves the list unchanged.
        call("delete", "m-unknown");
        assertEquals(1, list().size());
    }

    @Test
    public void aKnownVidIsUpdatedNotAdded() throws Exception {
        call("prepare", sts("m-c", "r1"));
        // updateSource on a known vid replaces its source in place, so the list still has one
        // entry.
        call("updateSource", sts("m-c", "r2"));
        assertEquals("r2", list().getJSONObject(0).getJSONObject("vidSts").getString("region"));
        // A second prepare for the same vid adds no entry and, as the checks below show, no second
        // onPrepared.
        call("prepare", sts("m-c", "r3"));
        // the manager's own updateSource (no module calls it): known vid updated, a new one made and prepared
        manager.updateSource(context, sts("m-c", "r4"));
        manager.updateSource(context, sts("m-d", "r5"));
        // idle runs pending main-thread work so the prepare of m-d has reported before the checks.
        host.idle();

        JSONArray list = list();
        assertEquals(2, list.size());
        for (Object o : list) {
            JSONObject vidSts = ((JSONObject) o).getJSONObject("vidSts");
            assertEquals(vidSts.getString("vid").equals("m-c") ? "r4" : "r5", vidSts.getString("region"));
        }
        // Exactly one onPrepared for m-c, from its first prepare; m-d gets its own, as a new vid
        // made by updateSource.
        assertEquals(Arrays.asList("onPrepared:"), events("m-c"));
        assertEquals(Arrays.asList("onPrepared:"), events("m-d"));
    }

    @Test
    public void aSourceWithoutVidDoesNothing() throws Exception {
        call("prepare", JSON.parseObject("{\"region\":\"cn-shanghai\"}"));
        call("updateSource", JSON.parseObject("{\"vid\":\"\"}"));
        // A missing or empty vid is ignored by prepare, by the module's updateSource and by the
        // manager's updateSource alike: no entry and no "ev" line.
        manager.updateSource(context, JSON.parseObject("{\"region\":\"cn-shanghai\"}"));
        host.idle();
        assertEquals(0, list().size());
        for (JSONObject line : out) {
            assertFalse(line.toString(), "ev".equals(line.getString("callback")));
        }
    }

    @Test
    public void getSaveDirAnswersWhatWasSetOnceADownloadExists() throws Exception {
        String later = new File(dir, "later").getPath();
        call("setSaveDir", later);
        // The manager holds the new dir at once; the module's getSaveDir is asked only after a
        // download exists.
        assertEquals(later, manager.getSaveDir());
        call("prepare", sts("m-e", "r"));
        assertEquals(later, call("getSaveDir"));

        // nothing set: the downloader's default and the manager's default differ
        call("setSaveDir", "");
        call("prepare", sts("m-f", "r"));
        assertEquals("/storage/emulated/0/Android/data/com.dradaRex.app/apps/com.dradaRex.app/doc/AliyunDownloadDir",
                call("getSaveDir"));
        assertEquals(Environment.getExternalStorageDirectory() + "/AliyunDownloadDir", manager.getSaveDir());
    }

    @Test
    public void stopHoldsOneDownloadAndErrorsCarryItsVid() throws Exception {
        call("prepare", sts("m-g", "r"));
        // Start without a selected item sends onError with code 3 and the vid, and no download
        // begins.
        call("start", "m-g"); // no item selected
        call("selectItem", "m-g", 0);
        call("start", "m-g");
        host.idleFor(150);
        call("stop", "m-g");
        host.idleFor(600);
        assertEquals(Arrays.asList("onPrepared:", "onError:3", "onDownloadingProgress:20", "onDownloadingProgress:40"),
                events("m-g"));
        // After stop the list entry keeps the last progress, 40.
        assertEquals(40, list().getJSONObject(0).getIntValue("downloadingProgress"));
        assertFalse(new File(dir, "m-g_FD.mp4").exists());
        // Calls for an unknown vid do nothing and add no entry.
        call("start", "m-unknown");
        call("stop", "m-unknown");
        call("selectItem", "m-unknown", 0);
        assertEquals(1, list().size());
    }

    @Test
    public void deleteFileAndDeleteFile2DropTheDownloadAndItsFile() throws Exception {
        call("prepare", sts("m-h", "r"));
        call("prepare", sts("m-i", "r"));
        call("selectItem", "m-h", 2);
        call("selectItem", "m-i", 2);
        call("start", "m-h");
        call("start", "m-i");
        host.idleFor(700);
        File h = new File(dir, "m-h_SD.mp4");
        File i = new File(dir, "m-i_SD.mp4");
        assertTrue(h.isFile() && i.isFile());

        // Unlike delete, deleteFile and deleteFile2 remove both the file and the list entry.
        call("deleteFile", "m-h");
        assertFalse(h.exists());
        call("deleteFile2", dir, "m-i", "SD", 0);
        assertFalse(i.exists());
        assertEquals(0, list().size());

        // a vid not in the list: only the file goes
        File j = new File(dir, "m-j_HD.mp4");
        assertTrue(j.createNewFile());
        // For a vid that is not in the list, deleteFile2 still builds the path from dir, vid and
        // definition, and removes the file.
        call("deleteFile2", dir, "m-j", "HD", 0);
        assertFalse(j.exists());
    }
}
