/* Stand-in for the FloatWindow library (com.yhao.floatwindow, not served): a small working
 * replacement written from its callers. A built window, found with FloatWindow.get(tag). */
package com.yhao.floatwindow;

import android.view.View;

public interface IFloatWindow {
    // Adds the view to the WindowManager if it is not added yet and the overlay permission is
    // granted by now; then VISIBLE and onShow. Does nothing while the window is not added.
    void show();

    // INVISIBLE and onHide; does nothing while the window is not added.
    void hide();

    // Added to the WindowManager and VISIBLE.
    boolean isShowing();

    View getView();

    // Current window position (WindowManager.LayoutParams x/y) in px.
    int getX();

    int getY();

    // Drag bounds for the window position (its top-left x/y), in px.
    void setMinX(int minX);

    void setMinY(int minY);

    void setMaxX(int maxX);

    void setMaxY(int maxY);
}
