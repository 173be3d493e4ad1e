package com.velrotor.aliyunplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Overlay with one close ImageView, inflated from the player_cancel layout, that starts invisible
 * and reports clicks as onCompleted(0) to the registered listener; setWcHidden switches its
 * visibility.
 */
public class windowControl extends FrameLayout implements View.OnClickListener {
    private ImageView ivClose;

    private AliyunPlayerManager.OnWindowControlListener mWindowCallback;

    public windowControl(Context context) {
        super(context);
        initView(context);
    }

    public windowControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public windowControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor ends here, inflating the layout with this view as its root.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.player_cancel, this);

        ivClose = findViewById(R.id.player_cancel);

        ivClose.setVisibility(View.INVISIBLE);
        ivClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.player_cancel) {
            // A click before a listener is set does nothing.
            if(mWindowCallback != null){
                mWindowCallback.onCompleted(0);
            }
        }
    }

    public void setWindowPlayerCallback(AliyunPlayerManager.OnWindowControlListener callback)
    {
        mWindowCallback = callback;
    }

    public void setWcHidden(boolean hidden)
    {
        if (hidden)
        {
            // INVISIBLE keeps the button's layout space, so showing it again does not shift the
            // layout.
            ivClose.setVisibility(View.INVISIBLE);
        }
        else
        {
            ivClose.setVisibility(View.VISIBLE);
        }
    }
}
