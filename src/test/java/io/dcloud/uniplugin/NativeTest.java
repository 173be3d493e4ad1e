/*
 * Robolectric tests of Native's init result and of how drawAndSave draws and saves boxes. setUp
 * writes a one-byte model file, a one-line label file and a 640x480 image. Each test makes its own
 * Native and calls init through the helper with a 320x320 input and a 0.5 threshold. It then reads
 * the written PNGs back with png and checks pixels and sizes. The process and drawAndSave calls
 * report through state[0], which holds the number of boxes kept.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Native's rules: init, and the boxes drawn and saved for known detections. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    /**
     * Gives each test a fresh directory, so files written by one test never satisfy another's
     * exists checks.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File modelDir;
    private String labels;
    private Bitmap image;

    @Before
    public void setUp() throws Exception {
        modelDir = tmp.newFolder("model");
        Files.write(new File(modelDir, "model.nb").toPath(), new byte[]{1});
        File labelFile = tmp.newFile("labels.txt");
        Files.write(labelFile.toPath(), "cube\n".getBytes());
        labels = labelFile.getPath();
        // 640x480, no red anywhere, every pixel telling where it is
        int[] px = new int[640 * 480];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Red is always 0, so no source pixel equals Color.RED and any red pixel was
                // drawn; for example x=300, y=10 gives green 44 and blue 11.
                px[y * 640 + x] = Color.rgb(0, x % 256, (y + x / 256) % 256);
            }
        }
        image = Bitmap.createBitmap(px, 640, 480, Bitmap.Config.ARGB_8888);
    }

    private boolean init(Native n, String dir, String labelPath) {
        // Rows are in the 320x320 input space, so the test expects a scale of 640/320=2 across and
        // 480/320=1.5 down.
        return n.init(dir, labelPath, 1, "LITE_POWER_HIGH", 320, 320,
                PredictorSettingPico320.inputMean, PredictorSettingPico320.inputStd, 0.5f);
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * A file that can't be decoded gives null, and the assertion then fails with the path as its
     * message.
     */
    private static Bitmap png(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        assertTrue(path, b != null);
        return b;
    }

    @Test
    public void initAnswersFalseWhenReadyAndTrueWhenModelOrLabelsAreMissing() {
        Native n = new Native();
        int[] state = {-1};
        // The "no_model" folder does not exist, so init answers true and process must then refuse
        // and write nothing.
        assertTrue(init(n, path("no_model"), labels));
        assertFalse(n.process(image, path("a.png"), path("a.png"), state));
        assertFalse(new File(path("a.png")).exists());

        assertFalse(init(n, modelDir.getPath(), labels));
        assertTrue(n.process(image, path("b.png"), path("b2.png"), state));
        assertEquals(0, state[0]);
        assertEquals(640, png(path("b.png")).getWidth());
        assertEquals(480, png(path("b2.png")).getHeight());

        // a failed init after a good one leaves no predictor behind
        assertTrue(init(n, modelDir.getPath(), path("no_labels.txt")));
        assertFalse(n.process(image, path("c.png"), path("c.png"), state));
        assertFalse(new File(path("c.png")).exists());
    }

    @Test
    public void drawAndSaveKeepsScoredBoxesScaledToTheImageAndCropsTheBest() {
        Native n = new Native();
        assertFalse(init(n, modelDir.getPath(), labels));
        // Each row is six floats, the second being the score. Row 1 maps to (64,48)-(320,240) and
        // row 2 to (400,150)-(600,300). Row 3 scores 0.3, below 0.5, so two are kept. Row 2 has
        // the best score, 0.95, and gives the 200x150 crop.
        float[] rows = {0, 0.9f, 32, 32, 160, 160, 0, 0.95f, 200, 100, 300, 200, 0, 0.3f, 0, 0, 320, 320};
        int[] state = new int[1];
        assertTrue(n.drawAndSave(image, rows, 3, path("p1.png"), path("p2.png"), state));
        assertEquals(2, state[0]);

        Bitmap drawn = png(path("p1.png"));
        assertEquals(640, drawn.getWidth());
        assertEquals(480, drawn.getHeight());
        assertEquals(Color.RED, drawn.getPixel(64, 150));   // left edge of (64,48)-(320,240)
        assertEquals(Color.RED, drawn.getPixel(200, 240));  // its bottom edge
        assertEquals(Color.RED, drawn.getPixel(400, 250));  // left edge of (400,150)-(600,300)
        // This point lies inside the first box but off its edges, so only outlines are expected.
        assertEquals(image.getPixel(190, 150), drawn.getPixel(190, 150));
        // Row 3 would map to (0,0)-(640,480), so a red left edge at x=0 would show it had been
        // drawn.
        assertEquals("row under the threshold not drawn", image.getPixel(0, 300), drawn.getPixel(0, 300));
        assertNotEquals("drawn on a copy", Color.RED, image.getPixel(64, 150));

        Bitmap crop = png(path("p2.png"));
        assertEquals(200, crop.getWidth());
        assertEquals(150, crop.getHeight());
        assertEquals(image.getPixel(400, 150), crop.getPixel(0, 0));
        assertEquals(image.getPixel(599, 299), crop.getPixel(199, 149));
    }

    @Test
    public void drawAndSaveSecondFileRules() {
        Native n = new Native();
        assertFalse(init(n, modelDir.getPath(), labels));
        int[] state = new int[1];

        // the same path twice: the drawing stays, no crop over it
        float[] one = {0, 0.9f, 32, 32, 160, 160};
        assertTrue(n.drawAndSave(image, one, 1, path("same.png"), path("same.png"), state));
        Bitmap same = png(path("same.png"));
        assertEquals(640, same.getWidth());
        assertEquals(Color.RED, same.getPixel(64, 150));

        // nothing kept: the whole image goes to the second file
        float[] weak = {0, 0.49f, 32, 32, 160, 160};
        assertTrue(n.drawAndSave(image, weak, 1, path("w1.png"), path("w2.png"), state));
        assertEquals(0, state[0]);
        Bitmap whole = png(path("w2.png"));
        int[] want = new int[640 * 480];
        int[] got = new int[640 * 480];
        image.getPixels(want, 0, 640, 0, 0, 640, 480);
        whole.getPixels(got, 0, 640, 0, 0, 640, 480);
        assertArrayEquals(want, got);
        assertEquals(image.getPixel(64, 150), png(path("w1.png")).getPixel(64, 150));

        // a box past the input's edge is cut at the image's edge
        float[] past = {0, 0.8f, 240, -10, 400, 160};
        assertTrue(n.drawAndSave(image, past, 1, path("e1.png"), path("e2.png"), state));
        Bitmap edge = png(path("e2.png"));
        assertEquals(160, edge.getWidth());
        assertEquals(240, edge.getHeight());
        assertEquals(image.getPixel(480, 0), edge.getPixel(0, 0));

        // a file that can't be written
        assertFalse(n.drawAndSave(image, one, 1, path("no_dir/x.png"), path("x2.png"), state));
        assertFalse(new File(path("x2.png")).exists());
    }
}
