/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): the base of a JS module. The
 * host sets both instance fields to the page that uses the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    /**
     * The page's activity results, handed on by the host; a module that waits for one overrides it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
