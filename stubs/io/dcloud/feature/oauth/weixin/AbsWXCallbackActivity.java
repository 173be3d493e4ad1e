/*
 * Stand-in for the uni-app host's WeChat sign-in service (a sign-in service: not rebuilt). WeChat
 * starts the app's wxapi.WXEntryActivity with its callback intent; this plain stand-in takes the
 * intent and finishes, as the real one does once it has handed the answer to the sign-in module.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        finish();
    }
}
