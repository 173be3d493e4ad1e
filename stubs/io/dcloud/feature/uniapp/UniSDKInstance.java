/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): one page's instance. It gives
 * the page's context and takes the events that the page's components fire.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A component's event on its way to the page's JS; the host that shows the page overrides it.
     */
    public void fireEvent(String ref, String type, Map<String, Object> params) {
    }
}
