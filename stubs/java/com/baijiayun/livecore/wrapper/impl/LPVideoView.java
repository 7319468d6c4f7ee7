// Stand-in for the SDK's LPVideoView: a remote stream's picture, a plain coloured view (no video decoding here).
package com.baijiayun.livecore.wrapper.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baijiayun.livebase.context.LPConstants;

public class LPVideoView extends FrameLayout {
    private LPConstants.LPAspectRatio aspectRatio = LPConstants.LPAspectRatio.Fill;
    private boolean mediaOverlay;

    public LPVideoView(Context context) {
        this(context, null);
    }

    public LPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x2E, 0x3A, 0x4A));
    }

    public void setAspectRatio(LPConstants.LPAspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setZOrderMediaOverlay(boolean mediaOverlay) {
        this.mediaOverlay = mediaOverlay;
    }
}
