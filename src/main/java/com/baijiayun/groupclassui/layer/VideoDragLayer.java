/*
 * Lifts a pressed seat video into this layer as an enlarged floating copy, moves it with the
 * finger, and on release either returns it through the reset listener or removes it and publishes
 * its position as fractions of the board area. Calls run in order: startEnlarge, then scrollVideo
 * any number of times, then scrollEndEnlarge. videoOriginX and videoOriginY carry the last touch
 * point between these calls. scrollEndEnlarge finds the copy at list index getChildCount()-1, so
 * the videoContainerWindows list must stay in step with this layer's children.
 */
package com.baijiayun.groupclassui.layer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.util.FECompatUtil;
import com.baijiayun.groupclassui.window.video.VideoContainerWindow;
import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoDragLayer extends BaseLayer {

    private static final String TAG = VideoDragLayer.class.getCanonicalName();

    /**
     * 容器中的video对象
     */
    private List<VideoContainerWindow> videoContainerWindows;
    /**
     * Receives the user id and video window of a drop that should go back to its seat; removal of
     * the copy happens only when this is set.
     */
    private OnVideoResetListener onVideoResetListener;
    /**
     * Subtracted from the layer width in the one-on-one template when converting to fractions;
     * zero means nothing is subtracted.
     */
    private int seatContainerWidth;
    /**
     * Subtracted in other templates from both the layer height and the copy's top; zero means
     * nothing is subtracted.
     */
    private int seatContainerHeight;
    /**
     * Last touch point; each scrollVideo applies only the movement since the previous call.
     */
    private float videoOriginX;
    private float videoOriginY;

    public void setSeatContainerWidth(int measuredWidth) {
        this.seatContainerWidth = measuredWidth;
    }

    public void setSeatContainerHeight(int measuredHeight) {
        this.seatContainerHeight = measuredHeight;
    }

    public VideoDragLayer(@NonNull Context context) {
        super(context);
    }

    public VideoDragLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoDragLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoDragLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        videoContainerWindows = new ArrayList<>();
    }

    /**
     * 开始拖动的时候执行的方法
     *
     * @param startX 触摸开始时横坐标
     * @param startY 触摸开始时纵坐标
     */
    public void startEnlarge(float scale, VideoContainerWindow pressedContainerWindow, float startX, float startY) {
        // The start touch point becomes the origin that scrollVideo measures its first delta
        // against.
        Log.d(TAG, "startEnlarge: " + startX + "..." + startY);
        videoOriginX = startX;
        videoOriginY = startY;

        View view = pressedContainerWindow.getView();
        // 获取视频所在的绝对位置x,y
        int[] ints = new int[2];
        view.getLocationOnScreen(ints);
        //在系统中的位置是VideoWindow,需要先移除
        if (pressedContainerWindow.getVideoWindow().getView().getParent() != null) {
            ((FrameLayout) pressedContainerWindow.getVideoWindow().getView().getParent()).removeView(pressedContainerWindow.getVideoWindow().getView());
        }
        // The size is the seat view's measured size times scale; for example, 160x90 at scale 2
        // gives 320x180.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.width = (int) (view.getMeasuredWidth() * scale);
        params.height = (int) (view.getMeasuredHeight() * scale);

        // Margins shift left and up by half the growth, so the copy stays centred on the seat; for
        // example, left 100 with width 160→320 gives leftMargin 100-80=20.
        if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.DEFAULT) {
            //放大后以原位置为中心
            params.leftMargin = view.getLeft() - (params.width - view.getMeasuredWidth()) / 2;
            params.topMargin = view.getTop() - (params.height - view.getMeasuredHeight()) / 2;
        } else if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            //靠右侧放置
            params.leftMargin = getMeasuredWidth() - view.getMeasuredWidth() - (params.width - view.getMeasuredWidth()) / 2;
            params.topMargin = view.getTop() - (params.height - view.getMeasuredHeight()) / 2;
        } else {
            // The top comes from screen coordinates: seat screen y minus this layer's screen y,
            // minus the full height growth, so the copy's bottom lines up with the seat's bottom.
            params.leftMargin = view.getLeft() - (params.width - view.getMeasuredWidth()) / 2;
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            params.topMargin = ints[1] - location[1] - (params.height - view.getMeasuredHeight());
        }
        // The same params object is applied to the seat's view here and then passed to addWindow
        // for the new copy.
        view.setLayoutParams(params);

        // The VideoWindow was detached from its old parent above so it can be attached again
        // inside this new container.
        VideoContainerWindow videoContainerWindow = new VideoContainerWindow(getContext(), pressedContainerWindow.getVideoWindow());
        videoContainerWindow.showScaleIcon(false);

        addWindow(videoContainerWindow, params);
        // scrollEndEnlarge looks the copy up by getChildCount()-1, which relies on this list's
        // order matching the child order.
        videoContainerWindows.add(videoContainerWindow);
    }

    /**
     * Moves the topmost child, the copy added last, by the touch delta and keeps it inside the
     * layer; returns early when the layer is empty.
     */
    public void scrollVideo(float currX, float currY) {
        Log.d(TAG, "draggingVideo: " + currX + "..." + currY + "...count=" + getChildCount());
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(getChildCount() - 1);

        // 重新设置拖动控件的位置
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
        // For example, origin x 200 and currX 215 add 15 to leftMargin.
        params.leftMargin += (int) (currX - videoOriginX);
        params.topMargin += (int) (currY - videoOriginY);

        // 处理边界溢出问题：（默认view的坐标系是左上角的位置）
        if (params.leftMargin < 0) {
            params.leftMargin = 0;
        }
        if (params.topMargin < 0) {
            params.topMargin = 0;
        }

        // 处理边界溢出问题：（默认view的坐标系是左上角的位置）
        if (params.leftMargin > getMeasuredWidth() - child.getMeasuredWidth()) {
            params.leftMargin = getMeasuredWidth() - child.getMeasuredWidth();
        }
        // 处理边界溢出问题：（默认view的坐标系是左上角的位置）
        if (params.topMargin > getMeasuredHeight() - child.getMeasuredHeight()) {
            params.topMargin = getMeasuredHeight() - child.getMeasuredHeight();
        }

        child.setLayoutParams(params);
        // Stores the current point so the next event moves the copy only by new movement.
        videoOriginX = currX;
        videoOriginY = currY;
    }

    public void scrollEndEnlarge(float scale) {
        if (getChildCount() == 0) {
            return;
        }
        //处理回弹到之前的位置的显示效果
        VideoContainerWindow videoContainerWindow = videoContainerWindows.get(getChildCount() - 1);
        boolean willReset = false;
        if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            //控件右边大于layout.right减去放大后的控件宽度时回到原位
            if (videoContainerWindow.getView().getRight() > getRight() - videoContainerWindow.getView().getMeasuredWidth() * scale) {
                willReset = true;
            }
        } else {
            // A copy whose top is less than its own height resets; for example, height 180 and top
            // 150 reset.
            if (videoContainerWindow.getView().getTop() < videoContainerWindow.getView().getMeasuredHeight()) {
                willReset = true;
            }
        }
        // An unmeasured copy, with width 0, always resets.
        if (videoContainerWindow.getView().getMeasuredWidth() == 0) {
            //没有宽高时回到原位
            willReset = true;
        }
        if (willReset) {
            if (onVideoResetListener != null) {
                // The listener gets the video back first, then the copy is removed from the layer
                // and from the list.
                onVideoResetListener.onReset(videoContainerWindow.getVideoWindow().getUserId(), videoContainerWindow.getVideoWindow());
                removeWindow(videoContainerWindow);
                videoContainerWindows.remove(videoContainerWindow);
                Log.d(TAG, "scrollEndEnlarge: reset video...video count =" + getChildCount());
            }
        } else {
            //移除并加入白板
            removeWindow(videoContainerWindow);
            videoContainerWindows.remove(videoContainerWindow);
            // Reads the shared set of all player positions and adds this one; the set is stored
            // back, so each request carries every positioned player.
            Set<LPPlayerViewUpdateModel.PlayerPosition> allList = router.getSetByKey(EventKey.AllPlayerViewList, LPPlayerViewUpdateModel.PlayerPosition.class);
            LPPlayerViewUpdateModel lpPlayerViewUpdateModel = new LPPlayerViewUpdateModel();
            lpPlayerViewUpdateModel.action = LPConstants.LPPlayerAction.ADD;
            // id and mediaId both receive the converted media id.
            lpPlayerViewUpdateModel.id = lpPlayerViewUpdateModel.mediaId = FECompatUtil.getIOSMediaIdFromMediaId(videoContainerWindow.getVideoWindow().getMediaId());
            LPPlayerViewUpdateModel.PlayerPosition playerPosition = new LPPlayerViewUpdateModel.PlayerPosition();
            int mWindowWidth = getMeasuredWidth();
            int mWindowHeight = getMeasuredHeight();
            int mRealViewLeft = videoContainerWindow.getView().getLeft();
            int mRealViewTop = videoContainerWindow.getView().getTop();
            // Uses the inner VideoWindow's unscaled size; scale is applied in the overflow checks
            // and the fractions.
            int viewWidth = videoContainerWindow.getVideoWindow().getView().getMeasuredWidth();
            int viewHeight = videoContainerWindow.getVideoWindow().getView().getMeasuredHeight();
            //右侧溢出，视图向左移动
            if (mRealViewLeft + viewWidth * scale > getRight()) {
                // Pulls the copy left until its right edge fits; for example, getRight 1000, width
                // 160 and scale 2 give left at most 680.
                mRealViewLeft = (int) (getRight() - viewWidth * scale);
            }
            //下侧溢出要往上移动
            if (mRealViewTop + viewHeight * scale > getBottom()) {
                mRealViewTop = (int) (getBottom() - viewHeight * scale);
            }
            // One-on-one narrows only the width by the seat strip. Other templates narrow the
            // height and shift top up, so y is measured from the bottom of the seat strip.
            if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
                if (seatContainerWidth != 0) {
                    mWindowWidth = mWindowWidth - seatContainerWidth;
                }
            } else {
                if (seatContainerHeight != 0) {
                    mWindowHeight = mWindowHeight - seatContainerHeight;
                    mRealViewTop = mRealViewTop - seatContainerHeight;
                }
            }
            playerPosition.id = lpPlayerViewUpdateModel.id;
            // The values are sent as float strings; for example, width 160, scale 2 and board 800
            // give "0.4".
            playerPosition.width = String.valueOf(viewWidth * scale / mWindowWidth);
            playerPosition.height = String.valueOf(viewHeight * scale / mWindowHeight);
            // For example, left 200 on a board 800 wide gives x "0.25".
            playerPosition.x = String.valueOf(mRealViewLeft * 1.0f / mWindowWidth);
            playerPosition.y = String.valueOf(mRealViewTop * 1.0f / mWindowHeight);
            // Starts a new set when none has been stored yet.
            if (null == allList) {
                allList = new HashSet<>();
            }
            allList.add(playerPosition);

            router.setObjectByKey(EventKey.AllPlayerViewList, allList);
            lpPlayerViewUpdateModel.all = allList;

            // Sends the ADD action with the full position set to the media view model.
            router.getLiveRoom().getMediaVM().requestPlayerViewUpdate(lpPlayerViewUpdateModel);
            Log.d(TAG, "scrollEndEnlarge: join to blackboard...video count=" + getChildCount());
        }
    }

    public void setOnVideoResetListener(OnVideoResetListener onVideoResetListener) {
        this.onVideoResetListener = onVideoResetListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys each floating copy still held, then empties the list.
        if (videoContainerWindows != null) {
            for (VideoContainerWindow videoContainerWindow : videoContainerWindows) {
                videoContainerWindow.onDestroy();
            }
            videoContainerWindows.clear();
        }
    }

    /**
     * 拖动结束后视频回到原位时回调
     */
    public interface OnVideoResetListener {
        /**
         * Gets the user id and the video window that should be put back in its seat.
         */
        void onReset(String userId, VideoWindow videoWindow);
    }
}
