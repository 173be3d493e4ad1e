/*
 * Stand-in for the weex layer of the uni-app host (not served, not rebuilt): a component's ref,
 * type and attributes.
 */
package com.taobao.weex.ui.action;

import com.taobao.weex.dom.WXAttr;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public class BasicComponentData extends AbsComponentData {
    private final WXAttr mAttrs;

    public BasicComponentData(String ref, String componentType, WXAttr attrs) {
        super(ref, componentType);
        mAttrs = attrs;
    }

    public WXAttr getAttrs() {
        return mAttrs;
    }
}
