/*
 * Tests how FloatWindowView turns JSON view lists into Android views inside an activity page at
 * density 2. Each test passes a list through setViews, then checks the resulting children, layout
 * params, text, images and colour filters. The view keeps ids between calls: the first entry with
 * an id creates the view, later entries update it, and removeView frees the id again. Image loads
 * through Glide finish off the main thread, so that test polls until drawables appear.
 */
package com.velrotor.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import io.dcloud.PandoraEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The rules of a float window's content views, on a window view laid out in the page (density 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class FloatWindowViewTest {
    /**
     * The window under test, rebuilt for each test and attached at 400 by 400 pixels.
     */
    private FloatWindowView v;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the view is attached to
        // a live window.
        PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        v = new FloatWindowView(page);
        page.addContentView(v, new FrameLayout.LayoutParams(400, 400));
        set("[]");
    }

    /**
     * Takes JSON written with single quotes so it fits in Java strings, then runs the main looper
     * until idle so any posted layout or image work finishes before the asserts.
     */
    private void set(String views) {
        v.setViews(JSON.parseArray(views.replace('\'', '"')));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts and reads the displayed text, whether plain or spanned.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void anIdIsCreatedOnceThenUpdatedInOneNamespaceAcrossNesting() {
        set("[{'id':'a','type':'text','text':'A'},{'id':'L','type':'layer','views':[{'id':'n','type':'text','text':'N'}]},"
                + "{'id':'q','type':'weird','text':'Q'},{'id':'c','type':'TEXT','index':0}]");
        // Four entries give three children: 'q' has an unknown type and is not created, 'TEXT'
        // still makes a text view, and index 0 moves 'c' in front of 'a' and 'L'.
        assertEquals(List.of(3, "c"), List.of(v.getChildCount(), v.getChildAt(0).getTag()));
        View a = v.getChildAt(1);
        ViewGroup layer = (ViewGroup) v.getChildAt(2);

        set("[{'id':'a','type':'layer','text':'A2'},{'id':'n','text':'N2'},{'id':'q','text':'Q'},{'text':'no id','type':'text'}]");
        assertEquals(3, v.getChildCount());
        assertSame(a, v.getChildAt(1));
        assertEquals("A2", text(a));
        // Updating 'n' replaces its text in place: the layer still holds one child.
        assertEquals(List.of(1, "N2"), List.of(layer.getChildCount(), text(layer.getChildAt(0))));
        assertNull(v.findViewWithTag("q"));
    }

    @Test
    public void removingAnIdTakesItsViewFromTheLayoutThatHoldsItAndTheIdsInsideIt() {
        set("[{'id':'L','type':'layer','views':[{'id':'n','type':'text'},{'id':'M','type':'linearLayout','views':[{'id':'m','type':'text'}]}]}]");
        ViewGroup layer = (ViewGroup) v.getChildAt(0);
        // Removing 'n' takes it out of layer L, leaving 'M' as the layer's only child.
        v.removeView("n");
        assertEquals(List.of(1, "M"), List.of(layer.getChildCount(), layer.getChildAt(0).getTag()));
        v.removeView("L");
        assertEquals(0, v.getChildCount());
        set("[{'id':'n','type':'text'},{'id':'m','type':'text'}]");
        assertEquals(List.of(2, "n", "m"), List.of(v.getChildCount(), v.getChildAt(0).getTag(), v.getChildAt(1).getTag()));
    }

    @Test
    public void layoutKeysKeepNegativeSizesAndUnsetSidesInFrameAndLinearParents() {
        set("[{'id':'f','type':'text','width':-1,'height':-2,'layoutGravity':17,'marginRight':3,'paddingLeft':2,'paddingTop':3},"
                + "{'id':'R','type':'linearLayout','orientation':0,'gravity':16,'views':"
                + "[{'id':'r','type':'text','width':10.5,'height':-1,'layoutGravity':80,'marginLeft':1,'marginBottom':4}]}]");
        View f = v.getChildAt(0);
        FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) f.getLayoutParams();
        // Negative sizes pass through unscaled (-1 match parent, -2 wrap content), while
        // marginRight 3 becomes 6 pixels at density 2.
        assertEquals(List.of(-1, -2, 17, 6), List.of(fp.width, fp.height, fp.gravity, fp.rightMargin));

        set("[{'id':'f','width':10.5,'paddingTop':5,'cornerRadius':9,'borderWidth':1,'borderColor':'#000000'}]");
        fp = (FrameLayout.LayoutParams) f.getLayoutParams();
        assertEquals(List.of(21, -2, 6), List.of(fp.width, fp.height, fp.rightMargin));
        // paddingLeft 2 from the first call survives as 4, and paddingTop 5 becomes 10; sides
        // never given stay 0.
        assertEquals(List.of(4, 10, 0, 0), List.of(f.getPaddingLeft(), f.getPaddingTop(), f.getPaddingRight(), f.getPaddingBottom()));
        assertNull(f.getBackground()); // corner and border only with backgroundColor

        LinearLayout row = (LinearLayout) v.getChildAt(1);
        // Gravity 16 names only a vertical part, and the row reports CENTER_VERTICAL with START
        // added as its horizontal part.
        assertEquals(List.of(LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL | Gravity.START), List.of(row.getOrientation(), row.getGravity()));
        LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams();
        // Inside a LinearLayout parent the same keys land on LinearLayout.LayoutParams: 10.5 gives
        // 21, marginLeft 1 gives 2 and marginBottom 4 gives 8.
        assertEquals(List.of(21, -1, 80, 2, 8), List.of(rp.width, rp.height, rp.gravity, rp.leftMargin, rp.bottomMargin));
    }

    @Test
    public void textKeysConvertAndGravityResetsOnEachUpdate() {
        set("[{'id':'t','type':'text','text':'<b>B</b>','html':true,'gravity':5,'textStyle':'bold','textAlignment':'right','ellipsize':'middle'}]");
        // gravity 5 is RIGHT, and TOP is added as the vertical part; 'html' true makes the text a
        // Spanned showing "B".
        TextView t = (TextView) v.getChildAt(0);
        // raw alignment: without RTL support the resolved one is always GRAVITY
        assertEquals(List.of("B", true, Gravity.RIGHT | Gravity.TOP, Typeface.BOLD, View.TEXT_ALIGNMENT_TEXT_END, TextUtils.TruncateAt.MIDDLE),
                List.of(text(t), t.getText() instanceof Spanned, t.getGravity(), t.getTypeface().getStyle(), t.getRawTextAlignment(), t.getEllipsize()));

        set("[{'id':'t','text':'<b>B</b>','textStyle':'heavy','textAlignment':'centre','ellipsize':'x'}]");
        assertEquals(List.of("<b>B</b>", Gravity.CENTER_VERTICAL | Gravity.START, Typeface.NORMAL, View.TEXT_ALIGNMENT_TEXT_START, TextUtils.TruncateAt.END),
                List.of(text(t), t.getGravity(), t.getTypeface().getStyle(), t.getRawTextAlignment(), t.getEllipsize()));
    }

    @Test
    public void imagesLoadFromFilePathsAndGlideRoundsOrCirclesThem() throws Exception {
        set("[{'id':'i','type':'image','imagePath':'file://example/plain.png','imageAlpha':128,'color':'#ff0000'},"
                + "{'id':'r','type':'image','src':'example/plain.png','width':30,'height':20,'cornerRadius':8},"
                + "{'id':'c','type':'image','src':'example/plain.png','width':30,'height':20,'circle':true,'cornerRadius':8}]");
        ImageView i = (ImageView) v.getChildAt(0);
        assertEquals(List.of(300, 128), List.of(((BitmapDrawable) i.getDrawable()).getBitmap().getWidth(), i.getImageAlpha()));
        assertNotNull(i.getColorFilter());
        set("[{'id':'i','imagePath':'example/not-there.png'}]");
        // A path that does not load still leaves a BitmapDrawable, but one holding no bitmap.
        assertNull(((BitmapDrawable) i.getDrawable()).getBitmap());

        ImageView r = (ImageView) v.getChildAt(1);
        ImageView c = (ImageView) v.getChildAt(2);
        // Polls for up to 600 rounds, sleeping 5 ms so Glide's threads can decode and then
        // advancing the main looper 50 ms so their results are delivered.
        for (int n = 0; n < 600 && (r.getDrawable() == null || c.getDrawable() == null); n++) {
            Thread.sleep(5); // Glide decodes on its own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Bitmap round = pixels(r.getDrawable());
        // 30 by 20 at density 2 is 60 by 40; the corner pixel is transparent because of the
        // rounded corner, while the left edge at half height stays opaque.
        assertEquals(List.of(60, 40, 0, 255), List.of(round.getWidth(), round.getHeight(),
                Color.alpha(round.getPixel(0, 0)), Color.alpha(round.getPixel(0, 20))));
        // circle wins over cornerRadius: the smaller side is the diameter
        Bitmap circle = pixels(c.getDrawable());
        // A 60 by 40 view gives a 40-pixel circle: (3,3) lies outside it and is transparent, while
        // the centre (20,20) is opaque.
        assertEquals(List.of(40, 40, 0, 255), List.of(circle.getWidth(), circle.getHeight(),
                Color.alpha(circle.getPixel(3, 3)), Color.alpha(circle.getPixel(20, 20))));
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap so that pixel alpha can be
     * read whatever drawable type Glide returns.
     */
    private static Bitmap pixels(Drawable d) {
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b;
    }
}
