/* Stand-in for the FloatWindow library (com.yhao.floatwindow, not served): a small working
 * replacement written from its callers. Window state events; the stand-in has no slide/back
 * animation and no desktop detection, so onMoveAnimStart, onMoveAnimEnd and onBackToDesktop are
 * declared for the callers but never called. */
package com.yhao.floatwindow;

public interface ViewStateListener {
    // After each drag step, with the new window x/y in px.
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
