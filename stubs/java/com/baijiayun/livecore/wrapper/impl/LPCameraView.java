// Stand-in for the SDK's LPCameraView: the local camera preview, a plain coloured view (no camera here).
package com.baijiayun.livecore.wrapper.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baijiayun.livebase.context.LPConstants;

public class LPCameraView extends FrameLayout {
    private LPConstants.LPAspectRatio aspectRatio = LPConstants.LPAspectRatio.Fill;
    private boolean mediaOverlay;

    public LPCameraView(Context context) {
        this(context, null);
    }

    public LPCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x2E, 0x4A, 0x3A));
    }

    public void setAspectRatio(LPConstants.LPAspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setZOrderMediaOverlay(boolean mediaOverlay) {
        this.mediaOverlay = mediaOverlay;
    }
}
