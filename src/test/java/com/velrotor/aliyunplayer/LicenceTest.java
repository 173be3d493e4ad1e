/*
 * Drives the init and downloader modules through the test host, and calls ZMUtil.checkAuth
 * directly, to show that made-up keys are refused. It also checks that the trial toast depends on
 * the static ZMUtil.enable flag. setUp clears that flag and starts a host on a fresh page,
 * collecting every emitted line in out. tearDown clears the flag again and drops the download
 * manager singleton's callback, so neither outlives the test.
 */
package com.velrotor.aliyunplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.aliyunplayer.downloader.ZMAliyunDownloadManager;
import com.velrotor.aliyunplayer.util.ZMUtil;
import com.velrotor.example.UniHost;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Velrotor-Aliplayer-init and the licence check in ZMUtil; no valid key is made. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Every JSON line the host emits, in order; answers() filters it by callback name.
     */
    private final List<JSONObject> out = new ArrayList<>();
    private UniHost host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The flag is static, so it is cleared before the host starts in case an earlier test left
        // it true.
        ZMUtil.enable = false;
        PandoraEntryActivity page = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        context = RuntimeEnvironment.getApplication();
        host = new UniHost(page, out::add);
        host.start();
    }

    @After
    public void tearDown() {
        ZMUtil.enable = false;
        // The download manager is a singleton, so a callback registered in one test would
        // otherwise stay set for the next.
        ZMAliyunDownloadManager.getInstance().setDownLoadCallback(null);
    }

    /** 'T'/'t'/other + one char + base64 of payload (its '=' padding cut for 'T' and 't') + two chars. */
    private static String key(char prefix, String payload) {
        String b64 = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.US_ASCII));
        if (prefix == 'T' || prefix == 't') {
            // Example: "F1xx" is 4 bytes, which encode to 8 characters ending in two '=', so the
            // 'T' form keeps 6 of them.
            b64 = b64.replace("=", "");
        }
        // The one character after the prefix and the trailing "zz" fill the two positions at each
        // end that the check strips.
        return prefix + "k" + b64 + "zz";
    }

    private static String zeros(int n) {
        char[] c = new char[n];
        Arrays.fill(c, '0');
        return new String(c);
    }

    private Object call(String module, String method, Object... args) throws Exception {
        JSONObject c = new JSONObject();
        c.put("module", module);
        c.put("method", method);
        c.put("args", new JSONArray(Arrays.asList(args)));
        // The descriptor names the module, the method and the positional args. Callback answers
        // arrive as lines in out, not as the return value.
        return host.run(c);
    }

    private List<Object> answers(String name) {
        List<Object> list = new ArrayList<>();
        for (JSONObject line : out) {
            if (name.equals(line.getString("callback"))) {
                // Every answer here must be one-shot; keepAlive true would mean the module holds
                // the callback for further answers.
                assertFalse(line.getBooleanValue("keepAlive"));
                list.add(line.get("data"));
            }
        }
        return list;
    }

    @Test
    public void initAuthAnswersFalseForMadeUpKeysAndGetAuthStateKeepsIt() throws Exception {
        ZMUtil.enable = true; // each initAuth overwrites the stored state
        JSONObject cb = JSON.parseObject("{\"callback\":\"auth\"}");
        // "T1abc" is far shorter than any key of the expected shape.
        call("Velrotor-Aliplayer-init", "initAuth", "T1abc", cb);
        String shaped = key('T', "T1" + zeros(32)); // right shape, wrong md5
        // Length trace: "T1" plus 32 zeros is 34 bytes, which encode to 48 characters including
        // two '='. Cutting those leaves 46, and 'T', 'k' and "zz" bring it to 50.
        assertEquals(50, shaped.length());
        call("Velrotor-Aliplayer-init", "initAuth", shaped, cb);
        call("Velrotor-Aliplayer-init", "getAuthState", JSON.parseObject("{\"callback\":\"state\"}"));
        // Both initAuth calls answer false, and getAuthState reports the state the last call left,
        // which has also turned ZMUtil.enable back off.
        assertEquals(Arrays.asList(false, false), answers("auth"));
        assertEquals(Arrays.asList(false), answers("state"));
        assertFalse(ZMUtil.enable);
    }

    @Test
    public void multiDownloaderShowsTheTrialToastOnlyWhileNotEnabled() throws Exception {
        JSONObject cb = JSON.parseObject("{\"callback\":\"multi\"}");
        call("Velrotor-MultiDownloader", "setDownLoadCallback", cb);
        // With the flag false from setUp, the first setDownLoadCallback shows exactly one long
        // toast with the trial text.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("感谢您试用此插件", ShadowToast.getTextOfLatestToast());
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        ZMUtil.enable = true;
        call("Velrotor-MultiDownloader", "setDownLoadCallback", cb);
        // The count stays at 1, so no new toast appears once the flag is true.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void checkAuthRefusesShortKeysAndPayloadsOfTheWrongLength() {
        // Both null and a too-short key are refused without an exception.
        assertFalse(ZMUtil.checkAuth(context, null));
        assertFalse(ZMUtil.checkAuth(context, "T1abc"));
        // each prefix strips two chars at both ends; 'T' pads "==", 't' pads "=", others pad nothing.
        // Payloads start with 'F' and are too short for the date, so a missing length check throws.
        String t = key('T', "F1xx");
        String small = key('t', "F1xxx");
        String other = key('F', "F1xxxx");
        // Traces of key(): 4, 5 and 6 payload bytes each encode to 8 characters, with two, one and
        // no '=' padding. Only 'T' and 't' drop their padding, so the encoded parts are 6, 7 and 8
        // characters long.
        assertEquals("TkRjF4eAzz", t);
        assertEquals("tkRjF4eHgzz", small);
        assertEquals("FkRjF4eHh4zz", other);
        assertFalse(ZMUtil.checkAuth(context, t));
        assertFalse(ZMUtil.checkAuth(context, small));
        assertFalse(ZMUtil.checkAuth(context, other));
        // padding the wrong way for the prefix: not base64 at all
        assertFalse(ZMUtil.checkAuth(context, "Tk" + Base64.getEncoder().encodeToString("F1x".getBytes()) + "zz"));
    }

    /**
     * These payloads have the length the check expects, so each refusal comes from their content
     * rather than from a length test.
     */
    @Test
    public void checkAuthRefusesRightLengthPayloadsThatDoNotMatch() {
        // even second digit
        assertFalse(ZMUtil.checkAuth(context, key('T', "T2" + zeros(32))));
        // An 'F' payload with second digit 4 is refused even with a date still to come.
        assertFalse(ZMUtil.checkAuth(context, key('t', "F4" + "2999-12-31" + zeros(32))));
        // 'F' with a wrong md5: a date to come, a past date, no date
        assertFalse(ZMUtil.checkAuth(context, key('t', "F1" + "2999-12-31" + zeros(32))));
        assertFalse(ZMUtil.checkAuth(context, key('t', "F3" + "2000-01-01" + zeros(32))));
        // A date field that does not parse is refused rather than raising an error.
        assertFalse(ZMUtil.checkAuth(context, key('t', "F5" + "not-a-date" + zeros(32))));
        // neither 'T' nor 'F'
        assertFalse(ZMUtil.checkAuth(context, key('T', "X1" + zeros(32))));
    }
}
