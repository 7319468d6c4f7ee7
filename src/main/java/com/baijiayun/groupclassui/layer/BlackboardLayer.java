/*
 * Builds the blackboard from three stacked children: a background image, a BlackImageWindow for
 * drawing, and a group label on top. initView rebuilds them from the router's live room and sizes
 * the scrollable whiteboard to the layer height times a configured page count. It also subscribes
 * to group updates, which show or hide the label and post reminder messages. When an inactive
 * status is dispatched, or the layer is destroyed, the window, the queued background task and the
 * Glide load are released. initView needs a non-null router.
 */
package com.baijiayun.groupclassui.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.request.target.SimpleTarget;
import com.baijiayun.glide.request.transition.Transition;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.container.ShapePaint;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.blackboard.BlackImageWindow;
import com.baijiayun.groupclassui.window.blackboard.BlackboardListener;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.liveuibase.utils.ShadowUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class BlackboardLayer extends BaseLayer implements BlackboardListener {

    /**
     * Recreated on each initView; null after unSubscribe until initView runs again.
     */
    private BlackImageWindow blackImageWindow;
    /**
     * Scrollable height in pixels: the layer's measured height times the page count from the
     * partner config.
     */
    private int whiteboardHeight = 0;
    /**
     * Kept so a rebuilt window gets the same paint.
     */
    private ShapePaint shapePaint;
    /**
     * Held so unSubscribe can cancel the Glide load into it.
     */
    private SimpleTarget<Bitmap> simpleTarget;
    /**
     * Queued background setup, removed in unSubscribe so it cannot run after teardown.
     */
    private Runnable runnable;
    //黑板背景
    private ImageView bgLayout;
    /**
     * Disposed before resubscribing in initView and again on destroy.
     */
    private Disposable disposableOfGroupUpdate;
    /**
     * True while the group label is shown; reminders are sent only when this flag changes state.
     */
    private boolean showGroupLabel;
    private RelativeLayout groupLabel;

    public BlackboardLayer(@NonNull Context context) {
        super(context);
    }

    public void initView() {
        // Clears the old children so repeated calls do not stack views.
        removeAllViews();

        if (blackImageWindow != null) {
            blackImageWindow.onDestroy();
        }
        blackImageWindow = new BlackImageWindow(getContext());
        //绑定黑板区域window监听
        blackImageWindow.initListener();
        bgLayout = new ImageView(getContext());
        bgLayout.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background is added first so it draws beneath the window view; the group label added
        // later sits above both.
        addView(bgLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(blackImageWindow.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Uses getMeasuredHeight, which is zero until the layer has been measured.
        initWhiteboardViewHeight();

        //重置本地绘制，重新设置监听
        if (shapePaint != null) {
            blackImageWindow.setShapePaint(shapePaint);
        }

        groupLabel = new RelativeLayout(getContext());
        addView(groupLabel);
        // Disposing the previous subscription leaves only one active after repeated initView
        // calls.
        RxUtils.dispose(disposableOfGroupUpdate);
        disposableOfGroupUpdate = router.getLiveRoom().getOnlineUserVM().getObservableOfOnGroupItem()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(lpGroupItems -> {
                    // The label appears only when the user's group is nonzero and media grouping
                    // is on, using the item whose id matches that group. Otherwise the label is
                    // removed and a reminder may be posted.
                    if (router.getLiveRoom().getCurrentUser().getGroup() != 0 && router.getLiveRoom().getOnlineUserVM().isMediaGroup()) {
                        for (LPGroupItem groupItem : lpGroupItems) {
                            if (groupItem.id == router.getLiveRoom().getCurrentUser().getGroup() && groupItem.groupItemModel != null) {
                                addText(getContext().getString(R.string.bjy_group_locate, groupItem.groupItemModel.name));
                                break;
                            }
                        }
                    } else {
                        showGroupToast(lpGroupItems);
                        groupLabel.removeAllViews();
                        groupLabel.setVisibility(View.GONE);
                        showGroupLabel = false;
                    }
                });
    }

    /**
     * Reminders go to students only, and only while the label was showing, so they mark leaving a
     * labelled state. If the counts sum to 5 the text is the group-removed message. An empty list
     * or a zero total gives the group-ended message.
     */
    private void showGroupToast(List<LPGroupItem> groupItemList) {
        int size = 0;
        for (LPGroupItem groupItem : groupItemList) {
            size += groupItem.count;
        }
        if (router.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            if (size != 0 && groupItemList.size() != 0) {
                if (showGroupLabel) {
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext().getString(R.string.bjy_group_group_remove));
                }
            } else {
                if (showGroupLabel) {
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext().getString(R.string.bjy_group_group_end));
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private void addText(String inContent) {
        // The set-group reminder fires only when the label goes from hidden to shown, not on each
        // refresh of the name.
        if (!showGroupLabel) {
            router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext().getString(R.string.bjy_group_set_group));
        }
        showGroupLabel = true;
        groupLabel.removeAllViews();
        groupLabel.setVisibility(View.VISIBLE);
        groupLabel.setBackground(new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_brand_container_color))
                .bottomRightRadius(getContext().getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build()
        );
        TextView body = new TextView(getContext());
        body.setText(inContent);
        body.setTextSize(12);
        body.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_window_assistant_text_color));
        RelativeLayout.LayoutParams itemParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        itemParam.addRule(RelativeLayout.CENTER_VERTICAL);
        itemParam.setMarginStart(UtilsKt.getDp(10));
        itemParam.setMarginEnd(UtilsKt.getDp(10));
        body.setSingleLine(true);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        body.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // measure(0, 0) passes UNSPECIFIED specs, giving the text's natural one-line width.
        body.measure(0, 0);
        int pw = body.getMeasuredWidth();
        // The width adds getDp(20) to the text width, room for the 10dp start and end margins set
        // above.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                pw + UtilsKt.getDp(20),
                getContext().getResources().getDimensionPixelSize(R.dimen.bjysc_remind_label_height));
        groupLabel.setLayoutParams(param);
        groupLabel.addView(body, itemParam);
        ShadowUtil.setViewBoundShadow(groupLabel);
    }

    /**
     * Returns true even when super deferred the status. Teardown runs only when an inactive status
     * was actually dispatched.
     */
    @Override
    public boolean onRoomStatusChange(boolean roomStatus) {
        boolean initStatus = super.onRoomStatusChange(roomStatus);
        if (initStatus && !roomStatus) {
            unSubscribe();
        }
        return true;
    }

    private void unSubscribe() {
        LPLogger.d("wtf", "blackboardLayer unSubscribe");
        removeCallbacks(runnable);

        if (blackImageWindow != null) {
            blackImageWindow.onDestroy();
        }
        blackImageWindow = null;
        // Cancels the background load so its callback no longer sets bgLayout.
        Glide.with(getContext().getApplicationContext()).clear(simpleTarget);
    }

    @Override
    public void onDestroy() {
        // super runs first and clears the router; the teardown after it does not read the router.
        super.onDestroy();
        RxUtils.dispose(disposableOfGroupUpdate);
        unSubscribe();
    }

    /**
     * Example: a measured height of 600px with 3 pages gives a 1800px whiteboard, while the
     * background covers a single 600px page.
     */
    private void initWhiteboardViewHeight() {
        if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            whiteboardHeight = getMeasuredHeight() * router.getLiveRoom().getPartnerConfig().live1v1BlackboardPages;
        } else {
            whiteboardHeight = getMeasuredHeight() * router.getLiveRoom().getPartnerConfig().liveBlackboardPages;
        }
        blackImageWindow.initWhiteBoardHeight(whiteboardHeight);
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getMeasuredHeight()));

        // The posted task repeats the height calculation when the queue runs it, so a height
        // measured after this call is picked up.
        runnable = this::initWhiteboardBackground;
        post(runnable);
    }

    private void initWhiteboardBackground() {
        //router已释放时不再处理
        if (router == null) {
            return;
        }
        String image = router.getLiveRoom().getWhiteboardBackgroundUrl();
        if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            whiteboardHeight = getMeasuredHeight() * router.getLiveRoom().getPartnerConfig().live1v1BlackboardPages;
        } else {
            whiteboardHeight = getMeasuredHeight() * router.getLiveRoom().getPartnerConfig().liveBlackboardPages;
        }
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getMeasuredHeight()));
        blackImageWindow.initWhiteBoardHeight(whiteboardHeight);
        boolean isDefaultWhiteboard = router.getLiveRoom().isDefaultWhiteBoard();
        // A custom image is used only when the room is not on the default whiteboard and the URL
        // is non-empty; otherwise a theme color fills the background.
        if (!isDefaultWhiteboard && !TextUtils.isEmpty(image)) {
            //图片背景色
            simpleTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), resource);
                    // The bitmap repeats in both directions rather than being drawn once.
                    bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bgLayout.setImageDrawable(bd);
                }
            };
            Glide.with(getContext())
                    .asBitmap()
                    .load(image)
                    .into(simpleTarget);

        } else {
            //默认背景色
            ColorDrawable colorDrawable = new ColorDrawable(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_blackboard_color));
            bgLayout.setImageDrawable(colorDrawable);
        }
    }

    @Override
    public void scrollTo(float percent) {
        blackImageWindow.scrollTo(percent);
    }

    @Override
    public BlackImageWindow getBlackImageWindow() {
        return blackImageWindow;
    }

    @Override
    public void setShapePaint(ShapePaint shapePaint) {
        this.shapePaint = shapePaint;
    }
}
