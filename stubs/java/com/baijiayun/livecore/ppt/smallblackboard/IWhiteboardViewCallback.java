// Stand-in for the SDK's IWhiteboardViewCallback: what SmallBlackboardView tells its owner.
package com.baijiayun.livecore.ppt.smallblackboard;

import android.view.View;

import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;

public interface IWhiteboardViewCallback {
    /** A page's whiteboard was made; id is the page's layer. */
    void instantiateWhiteboardView(WhiteboardView view, String id, int width, int height);

    void destroyWhiteboardView(WhiteboardView view);

    void onViewTap(View view, float x, float y);

    void onPageChange(int position, String layer);
}
