/*
 * Checks, under Robolectric, that the WeChat callback activity is declared exported and
 * single-top. It then launches the activity with an intent shaped like a WeChat auth response and
 * expects it to finish at once, with the intent's extras still readable.
 */
package com.dradaRex.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void declaredExportedAndFinishesOnAWeChatCallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // WeChat starts <package>.wxapi.WXEntryActivity from its own process
        ComponentName name = new ComponentName("com.dradaRex.app", "com.dradaRex.app.wxapi.WXEntryActivity");
        // getActivityInfo throws NameNotFoundException when the manifest lacks the activity, which
        // fails the test.
        ActivityInfo info = context.getPackageManager().getActivityInfo(name, 0);
        assertTrue(info.exported);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

        Intent intent = new Intent().setComponent(name)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", "code-1");
        // setup() runs create, start and resume, so a finish() in any of those callbacks shows up
        // in isFinishing.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // The token extra is still there, so the activity does not replace or clear the intent it
        // was started with.
        assertEquals("code-1", activity.getIntent().getStringExtra("_wxapi_sendauth_resp_token"));
    }
}
