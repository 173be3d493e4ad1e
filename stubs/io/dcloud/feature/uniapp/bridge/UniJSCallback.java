/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): a JS function handed to native
 * code. invoke answers once; invokeAndKeepAlive may be called again.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
