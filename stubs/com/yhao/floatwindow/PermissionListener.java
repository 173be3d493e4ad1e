/* Stand-in for the FloatWindow library (com.yhao.floatwindow, not served): a small working
 * replacement written from its callers. Result of the overlay permission check made by
 * FloatWindow.B.build(). */
package com.yhao.floatwindow;

public interface PermissionListener {
    // Settings.canDrawOverlays was true: the window has been added to the WindowManager.
    void onSuccess();

    // Settings.canDrawOverlays was false: the window was not added.
    void onFail();
}
