/*
 * Stand-in for the weex layer of the uni-app host (not served, not rebuilt): a component's
 * attributes from the page (id among them).
 */
package com.taobao.weex.dom;

import java.util.HashMap;
import java.util.Map;

public class WXAttr extends HashMap<String, Object> {
    public WXAttr() {
    }

    public WXAttr(Map<String, Object> attrs) {
        super(attrs);
    }
}
