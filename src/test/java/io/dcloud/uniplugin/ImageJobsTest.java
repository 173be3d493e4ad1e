/*
 * Tests the image modules by sending JSON calls through UniHost in the same {module, method, args}
 * shape a page script uses. Each answer goes to the out list, and call() requires exactly one
 * answer per call. TestModule7 and TestModule8 decode QR codes and save an annotated JPEG; the
 * tests check code text, bounds and error messages for bad paths. TestModule3, TestModule6 and
 * TestModule9 run detection and write PNGs the size of the input. The tests also check content
 * URIs and that model init is retried while the model file cannot be copied.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.velrotor.example.UniHost;

import io.dcloud.PandoraEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/** The QR and detection modules, called through the host as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    /**
     * Test images read by relative path from the working directory.
     */
    private static final String TWO_QR = "example/two_qr.png";
    private static final String PLAIN = "example/plain.png";

    /**
     * Holds the folders and files the tests create for missing, empty or directory paths and for
     * the generated barcode.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every answer the host sends back, in order; call() clears it first so each check sees only
     * its own answer.
     */
    private final List<JSONObject> out = new ArrayList<>();
    private PandoraEntryActivity page;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        // The host answers through out::add, so each answer lands in out.
        host = new UniHost(page, out::add);
        // Started before any call, because run() is used by every test.
        host.start();
    }

    /** Runs module.method({path}, callback) and gives the one answer's data. */
    private JSONObject call(String module, String method, String path) throws Exception {
        // Without clearing, answers from earlier calls would make the count check below fail.
        out.clear();
        JSONObject options = new JSONObject();
        options.put("path", path);
        JSONObject callback = new JSONObject();
        callback.put("callback", "cb");
        // args holds the options object first and the callback object second.
        JSONArray args = new JSONArray();
        args.add(options);
        args.add(callback);
        JSONObject call = new JSONObject();
        call.put("module", module);
        call.put("method", method);
        call.put("args", args);
        host.run(call);
        // Any second answer, or none, fails here, and the message lists what did arrive.
        assertEquals("one answer for " + module + " " + path + ": " + out, 1, out.size());
        // The answer carries back the callback id "cb" given in the arguments.
        assertEquals("cb", out.get(0).getString("callback"));
        return out.get(0).getJSONObject("data");
    }

    /**
     * Returns the first result whose text matches, or null when none does, so a missing code shows
     * up in the caller's assertNotNull.
     */
    private static JSONObject item(JSONObject answer, String text) {
        for (Object o : answer.getJSONArray("results")) {
            if (text.equals(((JSONObject) o).getString("text"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The annotated image named by "path" (file://...): a JPEG that exists, decoded. */
    private static Bitmap annotated(JSONObject answer) {
        String path = answer.getString("path");
        assertTrue(path, path.startsWith("file://"));
        File file = new File(path.substring(7));
        assertTrue(file.isFile());
        // A bounds-only decode fills outMimeType without loading pixels, which shows the saved
        // file is really a JPEG whatever its name.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static void assertBothCodes(JSONObject answer, String originalPath) {
        assertEquals(true, answer.getBoolean("success"));
        assertEquals(originalPath, answer.getString("original_path"));
        JSONObject first = item(answer, "velrotor-first");
        assertNotNull(answer.toJSONString(), first);
        assertEquals("QR_CODE", first.getString("format"));
        JSONObject b = first.getJSONObject("bounds");
        // Bounds are compared within 1 pixel: the first code spans 74 to 186 on both axes, the
        // second starts at 334 horizontally.
        assertEquals(74f, b.getFloatValue("left"), 1f);
        assertEquals(74f, b.getFloatValue("top"), 1f);
        assertEquals(186f, b.getFloatValue("right"), 1f);
        assertEquals(186f, b.getFloatValue("bottom"), 1f);
        // The first result also carries three points.
        assertEquals(3, first.getJSONArray("points").size());
        JSONObject second = item(answer, "velrotor-second");
        assertNotNull(answer.toJSONString(), second);
        assertEquals(334f, second.getJSONObject("bounds").getFloatValue("left"), 1f);
        assertEquals(446f, second.getJSONObject("bounds").getFloatValue("right"), 1f);
        assertEquals(2, answer.getJSONArray("results").size());
        Bitmap saved = annotated(answer);
        // The annotated copy keeps the input's 520 by 260 size.
        assertEquals(520, saved.getWidth());
        assertEquals(260, saved.getHeight());
    }

    /**
     * A colour counts as grey when red, green and blue each differ from the next by less than 12;
     * for example (100, 108, 115) is grey, (255, 0, 0) is not.
     */
    private static boolean gray(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12;
    }

    @Test
    public void module7DecodesCodesAndSavesAnAnnotatedJpeg() throws Exception {
        assertBothCodes(call("TestModule7", "decodeQRCode", TWO_QR), TWO_QR);

        JSONObject plain = call("TestModule7", "decodeQRCode", PLAIN);
        assertEquals(true, plain.getBoolean("success"));
        assertEquals(0, plain.getJSONArray("results").size());
        // When nothing is found, module 7 leaves "result" out entirely.
        assertNull(plain.get("result"));
        Bitmap saved = annotated(plain);
        assertEquals(300, saved.getWidth());
        // (10,10) is a point of the background; module 7 does not make its copy grey.
        assertFalse("module 7 keeps the colours", gray(saved.getPixel(10, 10)));
    }

    @Test
    public void module8DecodesAfterItsPreprocessingAndAnswersTheLastText() throws Exception {
        JSONObject two = call("TestModule8", "decodeQRCode", TWO_QR);
        assertBothCodes(two, TWO_QR);
        JSONArray results = two.getJSONArray("results");
        // Module 8's "result" is the text of the last entry in "results".
        assertEquals(results.getJSONObject(results.size() - 1).getString("text"), two.getString("result"));

        JSONObject plain = call("TestModule8", "decodeQRCode", PLAIN);
        assertEquals(true, plain.getBoolean("success"));
        assertEquals(0, plain.getJSONArray("results").size());
        // With no codes, module 8 answers an empty "result" string, unlike module 7.
        assertEquals("", plain.getString("result"));
        // grey, contrast stretched: the blue ground goes black, the yellow disc white
        Bitmap saved = annotated(plain);
        int ground = saved.getPixel(10, 10);
        int disc = saved.getPixel(150, 100);
        // After module 8's preprocessing both sample points are grey: the ground comes out below
        // 40 and the disc above 215.
        assertTrue(gray(ground) && Color.red(ground) < 40);
        assertTrue(gray(disc) && Color.red(disc) > 215);
    }

    @Test
    public void qrModulesTakeFileUrlsAndAnswerOneErrorForBadPaths() throws Exception {
        File dir = tmp.newFolder("adir");
        String gone = new File(dir, "gone.png").getPath();
        String absolute = new File(TWO_QR).getAbsolutePath();
        String empty = tmp.newFile("empty.png").getPath();
        for (String module : new String[]{"TestModule7", "TestModule8"}) {
            assertBothCodes(call(module, "decodeQRCode", "file://" + absolute), "file://" + absolute);

            JSONObject missing = call(module, "decodeQRCode", gone);
            assertEquals(false, missing.getBoolean("success"));
            assertEquals("File not found: " + gone, missing.getString("error"));
            assertEquals("File not found: " + gone,
                    call(module, "decodeQRCode", "file://" + gone).getString("error"));
            // An empty path is rejected before any file check.
            assertEquals("Invalid path format", call(module, "decodeQRCode", "").getString("error"));
            assertEquals("Path is a directory, expected a file: " + dir.getPath(),
                    call(module, "decodeQRCode", dir.getPath()).getString("error"));
            // A zero-byte file exists but has no image bounds to read.
            assertEquals("Failed to read local image bounds",
                    call(module, "decodeQRCode", empty).getString("error"));
        }
    }

    @Test
    public void qrModulesAnswerNoOtherKindOfCode() throws Exception {
        // Renders a Code 128 barcode into a 400 by 120 bit matrix, then paints each cell black or
        // white into a bitmap saved as PNG.
        BitMatrix bars = new Code128Writer().encode("velrotor-bars", BarcodeFormat.CODE_128, 400, 120);
        Bitmap image = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                image.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = tmp.newFile("bars.png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        for (String module : new String[]{"TestModule7", "TestModule8"}) {
            JSONObject a = call(module, "decodeQRCode", file.getPath());
            // Both modules still succeed on a bar code image, but report zero results.
            assertEquals(module, true, a.getBoolean("success"));
            assertEquals(module + " " + a, 0, a.getJSONArray("results").size());
        }
    }

    /** An output PNG that exists, decodes and has the input's size. */
    private static void assertPng(String path, int w, int h) {
        assertTrue(path, new File(path).isFile());
        assertTrue(path, path.endsWith(".png"));
        Bitmap b = BitmapFactory.decodeFile(path);
        assertNotNull(path, b);
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
    }

    @Test
    public void detectionModulesAnswerTheSizeAndOutputPngs() throws Exception {
        // Module 3's method is spelled "detectt", while 6 and 9 use "detect".
        String[][] jobs = {{"TestModule3", "detectt"}, {"TestModule6", "detect"}, {"TestModule9", "detect"}};
        Object[][] images = {{TWO_QR, 520, 260}, {PLAIN, 300, 200}};
        for (String[] job : jobs) {
            for (Object[] image : images) {
                String what = job[0] + " " + image[0];
                int w = (Integer) image[1];
                int h = (Integer) image[2];
                JSONObject a = call(job[0], job[1], (String) image[0]);
                assertEquals(what, true, a.getBoolean("success"));
                assertEquals(what, w, a.getIntValue("width"));
                assertEquals(what, h, a.getIntValue("height"));
                // The output must be a new file, not the input path sent back.
                assertNotEquals(what, image[0], a.getString("image_path"));
                assertPng(a.getString("image_path"), w, h);
                if (job[0].equals("TestModule6")) {
                    // no box found: the whole image goes to the second file
                    assertNotEquals(a.getString("image_path"), a.getString("image_path2"));
                    assertPng(a.getString("image_path2"), w, h);
                }
                // Module 3 sends no state_code; modules 6 and 9 send 0 on success.
                if (job[0].equals("TestModule3")) {
                    assertNull(a.get("state_code"));
                } else {
                    assertEquals(what, Integer.valueOf(0), a.getInteger("state_code"));
                }
            }
            // (under Robolectric, BitmapFactory.decodeFile leaves an empty file at a missing path)
            String gone = new File(tmp.getRoot(), job[0] + "_gone.png").getPath();
            JSONObject missing = call(job[0], job[1], gone);
            assertEquals(job[0], false, missing.getBoolean("success"));
            // All three detection modules give the same text for an image that cannot be loaded.
            assertEquals(job[0], "Failed to load local image", missing.getString("error"));
            assertEquals(job[0], "Invalid path format", call(job[0], job[1], "").getString("error"));
        }
    }

    @Test
    public void detectionReadsAContentUriThroughTheContentResolver() throws Exception {
        Uri uri = Uri.parse("content://media.invalid/images/plain");
        // Robolectric's content resolver calls the supplier to open the URI; the supplier cannot
        // throw checked exceptions, so the missing-file case is wrapped as UncheckedIOException.
        shadowOf(page.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(PLAIN);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        String[][] jobs = {{"TestModule3", "detectt"}, {"TestModule6", "detect"}, {"TestModule9", "detect"}};
        for (String[] job : jobs) {
            JSONObject a = call(job[0], job[1], uri.toString());
            assertEquals(job[0] + " " + a, true, a.getBoolean("success"));
            // The content URI is read as the plain 300 by 200 image, so width and output size
            // match a direct file read.
            assertEquals(job[0], 300, a.getIntValue("width"));
            assertPng(a.getString("image_path"), 300, 200);
        }
    }

    @Test
    public void detectionKeepsTryingToInitUntilTheModelIsThere() throws Exception {
        // The third entry of each job names the model folder under the cache directory.
        String[][] jobs = {{"TestModule3", "detectt", "pico_320"}, {"TestModule6", "detect", "pico_640"},
                {"TestModule9", "detect", "pico_800"}};
        for (String[] job : jobs) {
            // a folder where the model file goes: the copy fails and the engine finds no model
            File blocker = new File(page.getCacheDir(), "models/" + job[2] + "/model.nb");
            // Removes any model file already at that path, since mkdirs returns false when the
            // folder exists and the assertTrue would fail.
            blocker.delete();
            assertTrue(blocker.mkdirs());
            JSONObject first = call(job[0], job[1], PLAIN);
            assertEquals(job[0], true, first.getBoolean("success"));
            // While init fails, detection still answers success but returns the input path as
            // image_path, and initflag stays 0.
            assertEquals(job[0], PLAIN, first.getString("image_path"));
            assertEquals(job[0], 0, initflag(job[0]));

            // With the folder gone the model can be copied, so the next call initialises: a new
            // PNG is written and initflag becomes 1.
            assertTrue(blocker.delete());
            JSONObject second = call(job[0], job[1], PLAIN);
            assertNotEquals(job[0], PLAIN, second.getString("image_path"));
            assertPng(second.getString("image_path"), 300, 200);
            assertEquals(job[0], 1, initflag(job[0]));
        }
    }

    /**
     * Reads initflag from the module instance the host created. Any module that is neither
     * TestModule3 nor TestModule6 is cast to TestModule9.
     */
    private int initflag(String module) throws Exception {
        Object m = host.module(module);
        if (m instanceof TestModule3) return ((TestModule3) m).initflag;
        if (m instanceof TestModule6) return ((TestModule6) m).initflag;
        return ((TestModule9) m).initflag;
    }
}
