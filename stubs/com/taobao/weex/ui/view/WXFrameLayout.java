/*
 * Stand-in for the weex view layer of the uni-app host (not served, not rebuilt): the frame a
 * page component is shown in, tied to that component.
 */
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class WXFrameLayout extends FrameLayout {
    private UniComponent<?> mComponent;

    public WXFrameLayout(Context context) {
        super(context);
    }

    public void holdComponent(UniComponent<?> component) {
        mComponent = component;
    }

    public UniComponent<?> getComponent() {
        return mComponent;
    }
}
