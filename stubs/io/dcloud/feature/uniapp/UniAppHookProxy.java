/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): the hooks a plug-in's
 * hooksClass implements; the host calls them when the app starts.
 */
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
