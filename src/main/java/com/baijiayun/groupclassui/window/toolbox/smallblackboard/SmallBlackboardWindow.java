/*
 * Runs a small-blackboard window in a live room. A teacher creates a board, chooses all or some
 * students, publishes it with an optional countdown, then pages through each student's drawing; a
 * student draws on their own page and submits. A status enum drives changeSbbStatus, which swaps
 * the visible footer controls and rebinds click handlers. Room events arrive through RxJava
 * subscriptions made in startObservable and feed sortSbbUser, which rebuilds sbbAllList and
 * layerList in the same teacher, on-seat, off-seat order so that list rows and pages line up.
 * Drawing flows from WhiteboardView callbacks through shapeVM, tagged with windowId and the
 * current layer.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.baijiahulian.common.cropperv2.uikit.CircleColorView;
import com.baijiahulian.common.permission.AppPermissions;
import com.baijiahulian.common.utils.StringUtils;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.bjyutils.query.QueryPlus;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.bjyutils.toast.ToastCompat;
import com.baijiayun.bjyutils.widgets.SimpleTextWatcher;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.container.ShapePaint;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.model.SbbCloseWindowEvent;
import com.baijiayun.groupclassui.model.SbbStatusModel;
import com.baijiayun.groupclassui.window.BaseFixedRatioTitledWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.LPSnippetPublishModel;
import com.baijiayun.livecore.models.LPSnippetPullReqModel;
import com.baijiayun.livecore.models.LPSnippetPullResModel;
import com.baijiayun.livecore.models.LPSnippetSubmitModel;
import com.baijiayun.livecore.models.LPWhiteboardViewInfo;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeDelModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeMultipleModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeSingleModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomUserInModel;
import com.baijiayun.livecore.ppt.smallblackboard.IWhiteboardViewCallback;
import com.baijiayun.livecore.ppt.smallblackboard.SmallBlackboardView;
import com.baijiayun.livecore.ppt.util.LPShapeConverter;
import com.baijiayun.livecore.ppt.whiteboard.OnDoubleTapListener2;
import com.baijiayun.livecore.ppt.whiteboard.ShapeDispatcher;
import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;
import com.baijiayun.livecore.ppt.whiteboard.shape.DoodleShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.LaserShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;
import com.baijiayun.livecore.ppt.whiteboard.shape.TextShape;
import com.baijiayun.livecore.viewmodels.impl.ShapeVM;
import com.baijiayun.liveuibase.toolbox.browser.Tuple;
import com.baijiayun.liveuibase.utils.BaseUIUtils;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * 小黑板window
 */

public class SmallBlackboardWindow extends BaseFixedRatioTitledWindow implements IWhiteboardViewCallback, ShapePaint.IShapePaintListener, WhiteboardView.LPShapeSendListener {

    /**
     * Marks an id as a small-blackboard window id. New ids are this prefix followed by
     * System.currentTimeMillis(), and setCurrentLayer cuts a longer incoming id back to the part
     * that starts here.
     */
    public static final String SBB_ID_PREFIX = "s_0_";
    /**
     * Separates the layer, a user number, from the window id, as in layer + "_" + windowId.
     * getUserNumber, setCurrentLayer and showWindowOwnerName all split on the first occurrence.
     */
    public static final String SBB_ID_INFIX = "_";
    /**
     * Page cap for live updates: participate and submit events stop adding users once layerList
     * already holds this many layers.
     */
    private static final int MAX_AUTO_LOAD_COUNT = 20;
    public static final String FAKE_TEACHER_ID_PREFIX = "0_s_0";
    /**
     * Layer and user number given to the teacher's own page. sortSbbUserInternal keeps an entry
     * with this number at index 0 of both sbbAllList and layerList.
     */
    private static final String FAKE_TEACHER_NUMBER = "0";
    /**
     * Compared with the layer of a closed window to decide whether the restored entry goes back at
     * the top as the teacher's page.
     */
    private static final String NUM_ZERO = "0";

    /**
     * Pager of whiteboard pages, one per entry of layerList. It calls back into this class for
     * page changes and whiteboard creation.
     */
    private SmallBlackboardView smallBlackboardView;
    /**
     * Shared brush settings. New whiteboards copy them, and later changes reach shapeDispatcher
     * through the IShapePaintListener methods.
     */
    private ShapePaint shapePaint;
    /**
     * Fans brush settings and shapes out to every whiteboard page the pager has created.
     */
    private ShapeDispatcher shapeDispatcher;

    private LiveRoom liveRoom;
    private ImageView uploadImgIv;
    private ImageView deleteIv;
    private ImageView prePageIV;

    private ImageView nextPageIv;
    private LinearLayout pageContainer;
    private EditText inputCountDownTimeEt;
    private LinearLayout inputTimeLl;
    private Button reselectBtn;
    private Button publishBtn;
    private Button revokeBtn;
    private Button takeBackBtn;
    private TextView takeBackCountingDownTv;
    private TextView pageTipTv;
    private RelativeLayout contentTopRl;
    private TextView currentReviewPageTv;
    private TextView sbbOwnerTv;
    private View groupLayout;
    private TextView tvGroupName;
    private CircleColorView circleColorView;
    private View viewContainer;
    private TextView tvGroupNameSbb;
    private CircleColorView circleColorViewSbb;
    private ImageView publishSbbToAllIv;

    private ImageView captureIv;

    private View ssbReviewStudentFl;
    private CheckBox showNickNameCheckbox;
    private Button commitBtn;
    private ExpandableListView commitExpandableListView;
    private SbbExpandableListViewAdapter adapter;
    private ShapeVM shapeVM;

    /**
     * Id exactly as passed to setCurrentLayer. getId returns it, and incoming snippet events are
     * matched against it.
     */
    private String originWindowId;
    /**
     * Window id starting at SBB_ID_PREFIX. It is used as docId for every shape request and as the
     * id of publish and submit messages.
     */
    private String windowId;
    /**
     * User number whose page is showing. It is set by setCurrentLayer, onPageChange and the
     * publish-to-all handler, and it tags outgoing shapes.
     */
    private String layer;
    /**
     * Holds the subscriptions made in startObservable and the publish-button clicks; onDestroy
     * clears them.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * 完整列表，老师在前，其他同学在后
     */
    private List<SbbStatusModel> sbbAllList = new CopyOnWriteArrayList<>();
    /**
     * 在座的同学
     */
    private List<SbbStatusModel> sbbOnSeatUserList = new CopyOnWriteArrayList<>();

    /**
     * 离座的同学
     */
    private List<SbbStatusModel> sbbDownSeatUserList = new CopyOnWriteArrayList<>();
    /**
     * 已单独发布给全体的同学
     */
    private Set<IUserModel> sbbAllSubmitSet = new HashSet<>();
    /**
     * 填充到viewpage的数据，顺序老师在前，其他同学在后
     */
    private List<String> layerList = new ArrayList<>();
    /**
     * Seconds left on the running countdown. The timer lowers it by one per tick and submits when
     * it reaches zero.
     */
    private int countDownLeftTime;
    /**
     * Countdown length in seconds. The minutes typed by the teacher are multiplied by 60, or the
     * value comes from a pulled status.
     */
    private int duration;
    /**
     * Countdown start in seconds since the epoch, so that elapsed time is now/1000 minus this
     * value.
     */
    private long timeStart;
    /**
     * 倒数计时
     */
    private Disposable timerDisposable;
    /**
     * 当前浏览的page停留3秒计时
     */
    private Disposable previewUpdateCountingDown;
    /**
     * 是否是发布给全体的小黑板
     */
    private boolean isPublishToAll;
    /**
     * 是否显示画笔所有者
     */
    private boolean isShowPaintOwnerEnable;
    /**
     * Number of the last user in the latest pull result. loadMore sends it so that the next page
     * continues after that user.
     */
    public String cursor = "";
    private Context context;
    /**
     * 是否发送给全体 老师专用
     */
    private boolean toAll = true;
    private SbbStudentSelectView sbbStudentSelectView;
    /**
     * Students chosen in the select step. TEACHER_SELECT prunes it to students still online, and
     * publish messages turn it into the recipient list.
     */
    private List<IUserModel> selectUsers = new ArrayList<>();
    private Disposable disposableOfPermission;
    /**
     * Set when the teacher took the board back or the countdown ended. The submit subscription
     * then ignores further submit events for this window.
     */
    private boolean isCloseByTeacher;
    /**
     * Current step of the board. Several handlers only act in certain steps, for example close
     * events only in ALL_COMMITTED or EMPTY.
     */
    private SmallBlackboardStatus windowStatus = SmallBlackboardStatus.TEACHER_INIT;
    /**
     * Makes the zero-minute hint toast appear at most once per window.
     */
    private boolean hasNotice = false;
    /**
     * Set by the republish button so that the following TEACHER_REVIEW step starts no countdown,
     * since republish sends duration 0. TEACHER_REVIEW then clears it.
     */
    private boolean isRePublish = false;
    /**
     * One-based page number shown in the footer. The close handler and sortSbbUserInternal reuse
     * it to stay on the same page.
     */
    private int currentPage = 1;

    /**
     * Registers for brush changes and builds the shape pipeline before any view lookups. It picks
     * the teacher footer only for a teacher on a board that is not publish-to-all; every other
     * case, including a teacher viewing a board shown to all, gets the student footer.
     * initFooterView only fills the fields of the chosen layout, so fields of the other role stay
     * null.
     */
    public SmallBlackboardWindow(Context context, ShapePaint shapePaint, boolean isPublishToAll, boolean isShowPaintOwnerEnable) {
        super(context);
        this.shapePaint = shapePaint;
        this.shapePaint.registerShapePaintListener(this);
        this.isPublishToAll = isPublishToAll;
        this.isShowPaintOwnerEnable = isShowPaintOwnerEnable;
        this.context = context;
        getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The layout params exist only once the view is attached, so they are handed to
                // the base window here rather than in the constructor.
                setWindowLayoutParams(view.getLayoutParams());
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        attachLiveRoom();

        //设置普通黑板中顶部显示小黑板拥有者
        sbbOwnerTv = getView().findViewById(R.id.sbb_window_owner_tv);
        viewContainer = getView().findViewById(R.id.layout_group_container);
        tvGroupNameSbb = viewContainer.findViewById(R.id.tv_group_name);
        circleColorViewSbb = viewContainer.findViewById(R.id.view_group_color);
        if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !isPublishToAll) {
            View footerView = LayoutInflater.from(context).inflate(R.layout.layout_small_blackboard_teacher_footer, rlFooterContainer);
            initFooterView(footerView, true);
        } else {
            View footerView = LayoutInflater.from(context).inflate(R.layout.layout_small_blackboard_student_footer, rlFooterContainer);
            initFooterView(footerView, false);
        }
    }

    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        // Subscriptions start only when the base class reports a change and the room became
        // active. This method returns true in every case, whatever super returned.
        boolean result = super.onRoomStatusChange(isActive);
        if (result && isActive) {
            startObservable();
        }
        return true;
    }

    private void attachLiveRoom() {
        liveRoom = iRouter.getLiveRoom();
        // Each window owns its own dispatcher and ShapeVM. In sbb mode the dispatcher serves only
        // this board's pages, separate from the main whiteboard.
        shapeDispatcher = new ShapeDispatcher();
        shapeDispatcher.setIsInSbbMode(true);
        shapeDispatcher.setShowPaintOwnerEnable(isShowPaintOwnerEnable);
        shapeVM = liveRoom.newShapeVM(shapeDispatcher);
        setOnWindowRepositionListener(new OnWindowRepositionListener() {
            @Override
            public void onWindowMove(int currentX, int currentY) {
                // Only a teacher's publish-to-all window broadcasts its moves, as a Tuple of
                // "move", the layer and the new x and y. Other windows move locally only.
                if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && isPublishToAll) {
                    iRouter.getSubjectByKey(EventKey.SbbRepositionWindow).onNext(new Tuple("move", layer, currentX, currentY));
                }
            }

            @Override
            public void OnWindowScale(int width, int height) {
                // Same broadcast for resizing, tagged "scale" with the new width and height.
                if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && isPublishToAll) {
                    iRouter.getSubjectByKey(EventKey.SbbRepositionWindow).onNext(new Tuple("scale", layer, width, height));
                }
            }
        });
    }


    private void startObservable() {
        // Participation events add the user as NORMAL, but only on the teacher's private board and
        // only while fewer than MAX_AUTO_LOAD_COUNT pages are loaded. Users past that cap are
        // reached through loadMore.
        Disposable participatedObservable = iRouter.getLiveRoom().getToolBoxVM().getObservableOfSnippetParticipate()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(snippetSubmitModel -> TextUtils.equals(snippetSubmitModel.id, getId()))
                .filter(snippetSubmitModel -> BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !isPublishToAll && layerList.size() < MAX_AUTO_LOAD_COUNT)
                .subscribe(snippetSubmitModel -> {
                    // needKeepLastStatus is false, so a user who already had a status is reset to
                    // NORMAL.
                    sortSbbUser(new SbbStatusModel(snippetSubmitModel.from, SbbStatusModel.SbbStatus.NORMAL), false);
                });
        // 提交
        Disposable disposableOfSnippetSubmit = iRouter.getLiveRoom().getToolBoxVM().getObservableOfSnippetSubmit()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(snippetSubmitModel -> TextUtils.equals(snippetSubmitModel.id, getId()))
                .filter(snippetSubmitModel -> !isPublishToAll && !isCloseByTeacher && layerList.size() < MAX_AUTO_LOAD_COUNT)
                .subscribe(snippetSubmitModel -> {
                    // A teacher files the sender as COMMIT. A student reacts only to their own
                    // submit echo and closes the window after a countdown.
                    if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                        sortSbbUser(new SbbStatusModel(snippetSubmitModel.from, SbbStatusModel.SbbStatus.COMMIT), false);
                    } else if (snippetSubmitModel.from.getNumber().equals(iRouter.getLiveRoom().getCurrentUser().getNumber())) {
                        // 学生端：自己提交后提示并在3秒后关闭窗口
                        View tipRootView = SmallBlackboardDialogUtil.showTips(getView(), getView().getContext().getString(R.string.sbb_submit_close_tip, 3));
                        TextView textView = tipRootView.findViewById(R.id.lp_sbb_tip_content_tv);
                        textView.setVisibility(isMinInSync ? View.GONE : View.VISIBLE);
                        // take(3) emits 0, 1 and 2 about one second apart, so the tip shows 2, 1
                        // and then 0 seconds. On tick 2, about three seconds after submitting, the
                        // close event is posted.
                        Disposable disposable = Observable.interval(1, TimeUnit.SECONDS)
                                .take(3)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(aLong -> {
                                    textView.setVisibility(isMinInSync ? View.GONE : View.VISIBLE);
                                    textView.setText(getView().getContext().getString(R.string.sbb_submit_close_tip, 2 - aLong));
                                    if (aLong == 2) {
                                        iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, true));
                                    }
                                });
                        disposables.add(disposable);
                    }
                });
        //小黑板拉取参与/提交用户的结果
        disposables.add(iRouter.getLiveRoom().getToolBoxVM().getObservableOfSnippetPullRes()
                .filter(snippetPullResModel -> TextUtils.equals(snippetPullResModel.id, getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(snippetSubmitModel -> BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()))
                .subscribe(snippetPullResModel -> {
                    // Cursor is stored first so that a scroll-triggered loadMore continues from
                    // the last user of this result. isLoadMore is cleared so the next scroll to
                    // the end can request again.
                    cursor = BaseUIUtils.getLastUserNumber(snippetPullResModel);
                    addSbbUser(snippetPullResModel);
                    notifyList();
                    isLoadMore = false;
                    hasMore = snippetPullResModel.hasMore;
                }));
        // Group changes only refresh the group badges in the list; page order is untouched.
        disposables.add(iRouter.getLiveRoom().getOnlineUserVM().getObservableOfOnGroupItem()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(localUserModels -> {
                    notifyList();
                }));
        // Presence changes re-sort the user between the on-seat and off-seat groups.
        // needKeepLastStatus is true, so the user's COMMIT or READ mark survives the move.
        disposables.add(iRouter.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserAdd()
                .filter(userInModel -> !isPublishToAll && BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !liveRoom.getCurrentUser().getNumber().equals(userInModel.getUser().getNumber()))
                .subscribe(userInModel -> {
                    sortSbbUser(new SbbStatusModel(userInModel.getUser()), true);
                }));
        disposables.add(iRouter.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserRemove()
                .filter(userInModel -> !isPublishToAll && BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !liveRoom.getCurrentUser().getNumber().equals(userInModel.getUser().getNumber()))
                .subscribe(userInModel -> {
                    sortSbbUser(new SbbStatusModel(userInModel.getUser()), true);
                }));
        //小黑板接收publish消息
        Disposable disposableOfSnippetPublish = iRouter.getLiveRoom().getToolBoxVM().getObservableOfSnippetPublish()
                .filter(snippetPublishModel -> TextUtils.equals(snippetPublishModel.id, getId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snippetPublishModel -> {
                    // A board shown to all only reacts to operate 1, which closes it; every other
                    // operate code is ignored here.
                    if (isPublishToAll) {
                        if (snippetPublishModel.operate == 1) {
                            //关闭小黑板
                            iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, true));
                        }
                        return;
                    }
                    LPConstants.LPUserType type = iRouter.getLiveRoom().getCurrentUser().getType();
                    if (type == LPConstants.LPUserType.Teacher) {
                        // On the teacher side these events echo the teacher's own actions. Operate
                        // 0 (take back) moves to ALL_COMMITTED, 1 (publish) to TEACHER_REVIEW, and
                        // 2 (revoke) returns to page 0 in TEACHER_TO_PUBLISH.
                        switch (snippetPublishModel.operate) {
                            //老师收回
                            case 0:
                                showTips(getString(R.string.sbb_all_take_back), 1);
                                changeSbbStatus(SmallBlackboardStatus.ALL_COMMITTED);
                                break;
                            //老师发布
                            case 1:
                                changeSbbStatus(SmallBlackboardStatus.TEACHER_REVIEW);
                                break;
                            //老师撤回
                            case 2:
                                smallBlackboardView.goToPage(0);
                                changeSbbStatus(SmallBlackboardStatus.TEACHER_TO_PUBLISH);
                                break;
                        }
                    } else {
                        switch (snippetPublishModel.operate) {
                            //老师收回，学生自动提交
                            case 0:
                                // The student's work is submitted automatically when the teacher
                                // takes it back. The commit button is disabled first so the
                                // student cannot submit a second time.
                                commitBtn.setEnabled(false);
                                isCloseByTeacher = true;
                                cancelCountDown();
                                requestSnippetSubmit();
                                //老师结束了点阅， 提示学生即将关闭窗口
                                showTips(getString(R.string.sbb_student_revoke_tip), 3);
                                // When this was the last open board, the toolbar window is
                                // switched with -1 and the toolbar reset before the window closes
                                // three seconds later.
                                if (iRouter != null && subSbbWindowCount() <= 0) {
                                    iRouter.getSubjectByKey(EventKey.SbbShowToolBarWindow).onNext(-1);
                                    iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
                                }
                                Disposable disposableOfTimer = Observable.timer(3, TimeUnit.SECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(aLong -> {
                                            if (iRouter != null) {
                                                iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, true));
                                            }
                                        });
                                disposables.add(disposableOfTimer);
                                break;
                            //学生收到撤回
                            case 2:
                                // A revoke discards the student's board at once, with no submit
                                // and no delay.
                                cancelCountDown();
                                if (subSbbWindowCount() <= 0) {
                                    iRouter.getSubjectByKey(EventKey.SbbShowToolBarWindow).onNext(0);
                                    iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
                                }
                                iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, true));
                                break;
                        }
                    }
                });

        //监听小黑板是否关闭
        Disposable disposableOfSbbCloseWindow = iRouter.getSubjectByKey(EventKey.SbbCloseWindow)
                .observeOn(AndroidSchedulers.mainThread())
                .ofType(SbbCloseWindowEvent.class)
                .filter(sbbCloseWindowEvent -> BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !isPublishToAll)
                .subscribe(sbbCloseWindowEvent -> {
                    // Restores a page that the teacher earlier showed to all, once that shared
                    // window is closed. The closed layer is looked up in sbbAllSubmitSet. Layer
                    // "0" returns to the top as NORMAL, and any other user returns through
                    // sortSbbUser as READ. If the board had become EMPTY, it goes back to
                    // ALL_COMMITTED so that the review controls return.
                    if (windowStatus == SmallBlackboardStatus.ALL_COMMITTED || windowStatus == SmallBlackboardStatus.EMPTY) {
                        String layer = sbbCloseWindowEvent.layer;
                        IUserModel iUserModel = null;
                        for (IUserModel user : sbbAllSubmitSet) {
                            if (user.getNumber().equals(layer)) {
                                iUserModel = user;
                                break;
                            }
                        }
                        if (iUserModel != null) {
                            if (NUM_ZERO.equals(layer)) {
                                sbbAllList.add(0, new SbbStatusModel(iUserModel, SbbStatusModel.SbbStatus.NORMAL));
                                sortSbbUserInternal();
                            } else {
                                sortSbbUser(new SbbStatusModel(iUserModel, SbbStatusModel.SbbStatus.READ), true);
                            }
                        }
                        if (windowStatus == SmallBlackboardStatus.EMPTY) {
                            windowStatus = SmallBlackboardStatus.ALL_COMMITTED;
                            changeSbbStatus(windowStatus);
                        }
                        updateCurrentReviewTips();
                        // currentPage is one-based, so the pager is sent to currentPage - 1 after
                        // the pages were rebuilt.
                        smallBlackboardView.goToPage(currentPage - 1);
                    }
                });

        disposables.add(disposableOfSnippetPublish);
        disposables.add(participatedObservable);
        disposables.add(disposableOfSnippetSubmit);
        disposables.add(disposableOfSbbCloseWindow);
        //下课处理
        disposables.add(iRouter.getLiveRoom().getObservableOfClassEnd()
                .filter(n -> isAdmin())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    requestSnippetPublish(0);
                    cancelCountDown();
                }));
    }

    /**
     * 小黑板窗口计数减一，返回减一后的数量
     */
    private int subSbbWindowCount() {
        // Reads the shared open-board count, defaulting to 0, and stores one less, never below
        // zero. For example, 1 stores and returns 0, and 0 also stores and returns 0.
        int windowCount = iRouter.getValueByKey(EventKey.SbbWindowCount, Integer.class, 0);
        iRouter.setObjectByKey(EventKey.SbbWindowCount, Math.max(windowCount - 1, 0));
        return Math.max(windowCount - 1, 0);
    }


    /**
     * Rebuilds the board from a pulled status when an existing board is reopened, so all three
     * collections are cleared first. A teacher on a private board gets a copy of themselves
     * numbered "0" as the first page, unless the status says the teacher is in publish status. Any
     * other viewer gets a single page for the current layer. An active board resumes its countdown
     * from the server's duration and start time.
     */
    public void initStatus(LPSnippetPullResModel status, SmallBlackboardStatus statusEnum) {
        layerList.clear();
        sbbAllList.clear();
        sbbAllSubmitSet.clear();
        if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !isPublishToAll) {
            LPUserModel currentUserModel = (LPUserModel) iRouter.getLiveRoom().getCurrentUser();
            LPUserModel fakeCurrentUserModel = new LPUserModel();
            fakeCurrentUserModel.number = FAKE_TEACHER_NUMBER;
            fakeCurrentUserModel.name = currentUserModel.name;
            fakeCurrentUserModel.userId = currentUserModel.userId;
            if (!status.isTeacherInPublishStatus) {
                layerList.add(FAKE_TEACHER_NUMBER);
                sbbAllList.add(new SbbStatusModel(fakeCurrentUserModel, SbbStatusModel.SbbStatus.NORMAL));
            }
            initExpandableListView();
            addSbbUser(status);
        } else {
            layerList.add(layer);
        }
        if (!isPublishToAll && status.isActive) {
            this.duration = status.duration;
            this.timeStart = status.timeStart;
            startCountingDown(this.duration, this.timeStart);
        }
        smallBlackboardView.initData(layerList);
        // In publish status the teacher has no own page, so the first loaded user's page becomes
        // the current layer before its shapes are requested.
        if (status.isTeacherInPublishStatus) {
            if (layerList.size() > 0) {
                this.layer = layerList.get(0);
            }
        }
        shapeVM.requestPageAllShape(windowId, 0, layer, true);
        // A teacher with no pages at all is put in EMPTY, whatever status the caller asked for.
        if (layerList.isEmpty() && BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
            statusEnum = SmallBlackboardStatus.EMPTY;
        }
        changeSbbStatus(statusEnum);
        if (statusEnum != SmallBlackboardStatus.PUBLISH_TO_ALL) {
            iRouter.getSubjectByKey(EventKey.SbbShowToolBarWindow).onNext(1);
        }
    }


    /**
     * Starts a fresh teacher board with only the teacher's own page "0". It uses a copy of the
     * current user with number "0" so that the page's layer matches FAKE_TEACHER_NUMBER.
     */
    public void init() {
        layerList.clear();
        sbbAllList.clear();
        sbbAllSubmitSet.clear();
        layerList.add(FAKE_TEACHER_NUMBER);
        LPUserModel currentUserModel = (LPUserModel) iRouter.getLiveRoom().getCurrentUser();
        LPUserModel fakeCurrentUserModel = new LPUserModel();
        fakeCurrentUserModel.number = FAKE_TEACHER_NUMBER;
        fakeCurrentUserModel.name = currentUserModel.name;
        fakeCurrentUserModel.userId = currentUserModel.userId;
        sbbAllList.add(new SbbStatusModel(fakeCurrentUserModel, SbbStatusModel.SbbStatus.NORMAL));
        smallBlackboardView.initData(layerList);
        initExpandableListView();
        changeSbbStatus(SmallBlackboardStatus.TEACHER_INIT);
    }

    @Override
    protected View onCreateView(Context context) {
        // Set before super.onCreateView so that the base class builds the window with this minimum
        // size and ratio.
        DEFAULT_MIN_SIZE = 192;
        otherSizeRatio = 1.875F;
        return super.onCreateView(context);
    }

    @Override
    protected void onCreateContentView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_sbb_window_content, rlContentContainer);
        // The pager is created once and reused. Each later call, such as entering
        // TEACHER_TO_PUBLISH, detaches it from its old parent and adds it to the newly inflated
        // container, so pages and state carry over.
        if (smallBlackboardView == null) {
            smallBlackboardView = new SmallBlackboardView(context, this);
            smallBlackboardView.initViewpager(ThemeDataUtil.getResIdByAttributeId(context, R.attr.base_theme_blackboard_color));
            smallBlackboardView.setMaxPage(2);
            smallBlackboardView.setOnShapeSelectedListener(selected -> iRouter.getSubjectByKey(EventKey.Action2ShapeSelected).onNext(selected));
        }
        ssbReviewStudentFl = contentView.findViewById(R.id.sbb_window_commit_status_root_ll);
        FrameLayout frameLayout = contentView.findViewById(R.id.sbb_window_content_container);
        UtilsKt.removeViewFromParent(smallBlackboardView.getView());
        frameLayout.addView(smallBlackboardView.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initCommitStatusView(contentView);
    }

    @Override
    protected void onCreateFooterView(Context context) {

    }

    @Override
    protected void onCreateTopView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_sbb_top_title, rlTitleContainer);
        takeBackCountingDownTv = rlTitleContainer.findViewById(R.id.sbb_counting_down_iv);
    }

    @Override
    protected void initTopTitleView() {
        //初始化标题栏的关闭、最大化、最小化按钮
        ivClose = dragScaleRelativeLayout.findViewById(R.id.window_titled_close);
        ivMaxSync = dragScaleRelativeLayout.findViewById(R.id.window_titled_max_in_sync_layer);
        minIv = dragScaleRelativeLayout.findViewById(R.id.window_titled_min_in_sync_layer);
        // If the window is minimized, the max button restores it first; otherwise it toggles
        // between maximized and normal.
        ivMaxSync.setOnClickListener(view -> {
            isReceiveOrder = false;
            if (isMinInSync) {
                resetMinInSync();
            } else {
                if (isMaxInSync) {
                    resetInSync();
                } else {
                    maxInSync();
                }
            }
        });
        minIv.setOnClickListener(view -> {
            minInSync();
        });
    }

    /**
     * Both footers reuse uploadImgIv, deleteIv and takeBackCountingDownTv; the other views exist
     * only in one layout.
     */
    private void initFooterView(View rootView, boolean isTeacher) {
        if (isTeacher) {
            uploadImgIv = rootView.findViewById(R.id.window_sbb_teacher_upload_image_iv);
            deleteIv = rootView.findViewById(R.id.window_sbb_teacher_delete_iv);
            prePageIV = rootView.findViewById(R.id.window_titled_prev_page);
            nextPageIv = rootView.findViewById(R.id.window_titled_next_page);
            inputCountDownTimeEt = rootView.findViewById(R.id.sbb_count_down_et);
            pageContainer = rootView.findViewById(R.id.sbb_page_tip_ll);
            pageTipTv = rootView.findViewById(R.id.window_center_pageNumber);
            reselectBtn = rootView.findViewById(R.id.sbb_reselect_btn);
            publishBtn = rootView.findViewById(R.id.sbb_publish_btn);
            revokeBtn = rootView.findViewById(R.id.sbb_revoke_btn);
            takeBackBtn = rootView.findViewById(R.id.sbb_take_back_btn);
            inputTimeLl = rootView.findViewById(R.id.sbb_count_down_ll);
            publishSbbToAllIv = rootView.findViewById(R.id.sbb_publish_iv);
            captureIv = rootView.findViewById(R.id.sbb_capture_iv);
        } else {
            uploadImgIv = rootView.findViewById(R.id.window_sbb_student_upload_image_iv);
            deleteIv = rootView.findViewById(R.id.window_sbb_student_delete_iv);
            takeBackCountingDownTv = rootView.findViewById(R.id.sbb_student_counting_down_tv);
            showNickNameCheckbox = rootView.findViewById(R.id.sbb_show_nickname_cb);
            commitBtn = rootView.findViewById(R.id.sbb_commit_btn);
        }
    }


    private void initCommitStatusView(View contentView) {
        FrameLayout statusRl = contentView.findViewById(R.id.sbb_window_commit_status_toggle_fl);
        commitExpandableListView = contentView.findViewById(R.id.sbb_window_commit_status_rl);
        // Toggles the submission list and swaps the arrow icon to match the new state.
        statusRl.setOnClickListener(v -> {
            boolean isShow = commitExpandableListView.getVisibility() == View.VISIBLE;
            commitExpandableListView.setVisibility(isShow ? View.GONE : View.VISIBLE);
            $.id(R.id.sbb_window_commit_status_icon).image(isShow ? R.drawable.ic_sbb_open : R.drawable.ic_sbb_close);
        });
        adapter = new SbbExpandableListViewAdapter();
        // Opening an entry marks a COMMIT as READ and jumps to its page. Pages follow layerList
        // order: the teacher page at 0, then on-seat users, then off-seat users. For example, with
        // 5 on-seat users, group 1 child 0 goes to page 5 + 0 + 1 = 6, and group 0 child 2 goes to
        // page 3.
        commitExpandableListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {
            SbbStatusModel data = (SbbStatusModel) adapter.getChild(groupPosition, childPosition);
            if (data.sbbStatus == SbbStatusModel.SbbStatus.COMMIT) {
                data.sbbStatus = SbbStatusModel.SbbStatus.READ;
                notifyList();
            }
            int position;
            if (groupPosition == 1) {
                position = adapter.getActiveGroupCount() + childPosition + 1;
            } else {
                position = childPosition + 1;
            }
            smallBlackboardView.goToPage(position);
            return false;
        });

        commitExpandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            commitExpandableListView.setSelectedGroup(groupPosition);
            return false;
        });

        // A scroll that stops with the last row visible asks for the next batch, unless a request
        // is already waiting for its reply.
        commitExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (!isLoadMore && scrollState == SCROLL_STATE_IDLE &&
                        absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    loadMore();
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        contentTopRl = contentView.findViewById(R.id.sbb_window_content_top_rl);
        currentReviewPageTv = contentView.findViewById(R.id.sbb_current_page_owner_tv);
        groupLayout = contentView.findViewById(R.id.rl_layout_group);
        tvGroupName = contentView.findViewById(R.id.tv_group_name);
        circleColorView = contentView.findViewById(R.id.view_group_color);
    }

    /**
     * Central state switch. It stores the status, then shows or hides controls and rebinds click
     * handlers for that step. Callers may re-enter it from inside a handler, for example the init
     * buttons move to SELECT or TO_PUBLISH. The teacher-only cases touch fields that are only
     * found in the teacher footer.
     */
    private void changeSbbStatus(SmallBlackboardStatus status) {
        this.windowStatus = status;
        switch (status) {
            case TEACHER_INIT:
                // Starting over clears the chosen students and replaces the content area with the
                // all-or-some picker.
                selectUsers.clear();
                rlFooterContainer.setVisibility(GONE);
                rlContentContainer.removeAllViews();
                sbbOwnerTv.setText(getString(R.string.small_blackboard));
                View teacherInitView = LayoutInflater.from(context).inflate(R.layout.bjy_group_layout_sbb_window_init, rlContentContainer);
                teacherInitView.findViewById(R.id.sbb_few_iv).setOnClickListener(v -> {
                    toAll = false;
                    changeSbbStatus(SmallBlackboardStatus.TEACHER_SELECT);
                    sbbOwnerTv.setText(getString(R.string.bjy_group_sbb_few));
                });
                teacherInitView.findViewById(R.id.sbb_all_iv).setOnClickListener(v -> {
                    toAll = true;
                    changeSbbStatus(SmallBlackboardStatus.TEACHER_TO_PUBLISH);
                    sbbOwnerTv.setText(getString(R.string.bjy_group_sbb_all));
                });
                // Closing at this step posts the close event and then sends operate 3.
                ivClose.setOnClickListener(view -> {
                    iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, isPublishToAll));
                    requestSnippetPublish(3);
                });
                break;
            case TEACHER_SELECT:
                // Drops chosen students who are no longer in the online student list, so that
                // going back keeps only reachable picks.
                if (!selectUsers.isEmpty()) {
                    Set<LPUserModel> studentList = iRouter.getLiveRoom().getOnlineUserVM().getStudentList();
                    Iterator<IUserModel> iterator = selectUsers.iterator();
                    while (iterator.hasNext()) {
                        IUserModel user = iterator.next();
                        if (!studentList.contains(user)) {
                            iterator.remove();
                        }
                    }
                }
                // Earlier loaded students are discarded and only the teacher's own page is kept,
                // since the board will be published afresh.
                if (!sbbAllList.isEmpty() && FAKE_TEACHER_NUMBER.equals(sbbAllList.get(0).user.getNumber())) {
                    SbbStatusModel teacherModel = sbbAllList.get(0);
                    sbbAllList.clear();
                    sbbAllList.add(teacherModel);
                    sbbOnSeatUserList.clear();
                    sbbDownSeatUserList.clear();
                }
                uploadImgIv.setVisibility(View.GONE);
                deleteIv.setVisibility(View.GONE);
                inputCountDownTimeEt.setVisibility(View.GONE);
                publishBtn.setVisibility(View.GONE);
                inputTimeLl.setVisibility(View.GONE);
                reselectBtn.setVisibility(View.GONE);
                publishSbbToAllIv.setVisibility(View.GONE);
                pageContainer.setVisibility(View.GONE);
                captureIv.setVisibility(View.GONE);
                revokeBtn.setVisibility(View.VISIBLE);
                takeBackBtn.setVisibility(View.VISIBLE);
                revokeBtn.setText(getString(R.string.bjy_group_sbb_previous_step));
                takeBackBtn.setText(getString(R.string.bjy_group_sbb_next_step));
                takeBackBtn.setEnabled(!selectUsers.isEmpty());
                revokeBtn.setOnClickListener(v -> {
                    sbbStudentSelectView.destroy();
                    changeSbbStatus(SmallBlackboardStatus.TEACHER_INIT);
                });
                takeBackBtn.setOnClickListener(v -> {
                    sbbStudentSelectView.destroy();
                    changeSbbStatus(SmallBlackboardStatus.TEACHER_TO_PUBLISH);
                    selectUsers = sbbStudentSelectView.getSelectUsers();
                });
                if (sbbStudentSelectView == null) {
                    sbbStudentSelectView = new SbbStudentSelectView(iRouter, rlContentContainer);
                }
                ivClose.setOnClickListener(view -> {
                    iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, isPublishToAll));
                    requestSnippetPublish(3);
                });
                // The next-step button is enabled only while at least one student is selected.
                sbbStudentSelectView.setSelectListener(integerIUserModelMap -> takeBackBtn.setEnabled(!integerIUserModelMap.isEmpty()));
                sbbStudentSelectView.createView();
                sbbStudentSelectView.setSelectList(selectUsers);
                rlFooterContainer.setVisibility(VISIBLE);
                break;
            case TEACHER_TO_PUBLISH:
                rlContentContainer.removeAllViews();
                rlFooterContainer.setVisibility(VISIBLE);
                // The content area was replaced by the picker or the select view, so the board
                // content is inflated again here.
                onCreateContentView(context);
                if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && !isPublishToAll) {
                    initExpandableListView();
                }
                deleteIv.setVisibility(VISIBLE);
                publishSbbToAllIv.setVisibility(View.GONE);
                captureIv.setVisibility(View.GONE);
                inputCountDownTimeEt.setVisibility(VISIBLE);
                publishBtn.setVisibility(VISIBLE);
                inputTimeLl.setVisibility(VISIBLE);
                reselectBtn.setVisibility(VISIBLE);
                revokeBtn.setVisibility(GONE);
                takeBackBtn.setVisibility(GONE);
                pageContainer.setVisibility(GONE);
                takeBackCountingDownTv.setVisibility(GONE);
                ssbReviewStudentFl.setVisibility(GONE);
                contentTopRl.setVisibility(GONE);
                // The back button leads to the picker when publishing to all, or to the selector
                // when some students were chosen.
                reselectBtn.setText(getString(toAll ? R.string.bjy_group_sbb_previous_step : R.string.bjy_group_sbb_reselect));
                shapeDispatcher.setTouchAble(true);
                ivClose.setOnClickListener(view -> {
                    iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, isPublishToAll));
                    requestSnippetPublish(3);
                });
                reselectBtn.setOnClickListener(view -> changeSbbStatus(toAll ? SmallBlackboardStatus.TEACHER_INIT : SmallBlackboardStatus.TEACHER_SELECT));
                deleteIv.setOnClickListener(view -> clearAllShapeWithDialog());
                inputCountDownTimeEt.setOnFocusChangeListener((v, hasFocus) -> {
                    // Leaving the minutes at "0" means no countdown, and the hint explains this
                    // once when the field first gets focus.
                    if (hasFocus && "0".equals(inputCountDownTimeEt.getText().toString()) && !hasNotice) {
                        showToastMessage(getString(R.string.sbb_input_count_down_tip));
                        hasNotice = true;
                    }
                });
                inputCountDownTimeEt.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The minutes are capped at 150, so typing 200 turns into "150".
                        if (!TextUtils.isEmpty(s.toString()) && Integer.parseInt(s.toString()) > 150) {
                            inputCountDownTimeEt.setText("150");
                        }
                    }
                });
                // throttleFirst drops further clicks within one second, so a double tap sends one
                // publish.
                Disposable disposableOfPublishBtn = QueryPlus.with(rlFooterContainer).id(R.id.sbb_publish_btn).clicks()
                        .observeOn(AndroidSchedulers.mainThread())
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(click -> {
                            //发起端
                            LPSnippetPublishModel publishModel = new LPSnippetPublishModel();
                            //点阅时间,单位为分钟，未填写时按0处理
                            String durationText = inputCountDownTimeEt.getText().toString();
                            // An empty field counts as 0 minutes, so publishModel.duration is 0
                            // and startCountingDown shows no timer. Otherwise 3 minutes become 180
                            // seconds.
                            int duration = TextUtils.isEmpty(durationText) ? 0 : Integer.parseInt(durationText);
                            // The first publish creates the window id, and every later message
                            // reuses it.
                            if (TextUtils.isEmpty(windowId)) {
                                windowId = SBB_ID_PREFIX + System.currentTimeMillis();
                            }
                            publishModel.id = windowId;
                            publishModel.toAll = toAll;
                            publishModel.duration = duration * 60;
                            publishModel.operate = 1;
                            publishModel.from = (LPUserModel) iRouter.getLiveRoom().getCurrentUser();
                            if (!toAll) {
                                List<LPSnippetPublishModel.User> list = new ArrayList<>();
                                for (IUserModel user : selectUsers) {
                                    LPSnippetPublishModel.User user1 = new LPSnippetPublishModel.User(user.getUserId(), user.getNumber());
                                    list.add(user1);
                                }
                                publishModel.toUserList = list;
                            }
                            iRouter.getLiveRoom().getToolBoxVM().requestSnippetPublish(publishModel);
                            // The local countdown starts from the moment of sending, in seconds,
                            // with the same duration as the message.
                            this.timeStart = System.currentTimeMillis() / 1000;
                            this.duration = duration * 60;
                            startCountingDown(this.duration, this.timeStart);
                            clearEditText();
                        });
                disposables.add(disposableOfPublishBtn);
                break;
            case TEACHER_REVIEW:
                captureIv.setVisibility(View.VISIBLE);
                publishSbbToAllIv.setVisibility(View.GONE);
                uploadImgIv.setVisibility(View.GONE);
                deleteIv.setVisibility(View.GONE);
                inputCountDownTimeEt.setVisibility(View.GONE);
                publishBtn.setVisibility(View.GONE);
                inputTimeLl.setVisibility(View.GONE);
                reselectBtn.setVisibility(View.GONE);
                revokeBtn.setVisibility(VISIBLE);
                takeBackBtn.setVisibility(VISIBLE);
                ssbReviewStudentFl.setVisibility(VISIBLE);
                contentTopRl.setVisibility(VISIBLE);
                // Pages become read-only while students are writing.
                shapeDispatcher.setTouchAble(false);
                updateCurrentReviewTips();
                updateFooterPageTips(currentPage);
                takeBackBtn.setText(getView().getContext().getString(R.string.sbb_take_back));
                revokeBtn.setText(getView().getContext().getString(R.string.sbb_revoke));
                ivClose.setOnClickListener(view -> {
                    // Closing during review asks first, then takes the board back (0), closes the
                    // window and sends operate 3.
                    SmallBlackboardDialogUtil.showDialog(getView(), getString(R.string.sbb_close_all_window_in_publish_status), clickView -> {
                        requestSnippetPublish(0);
                        iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, true));
                        requestSnippetPublish(3);
                    });
                });
                captureIv.setOnClickListener(view -> capture());
                // Revoke sends operate 2 and wipes all shapes through eraseAllShape. The status
                // change to TEACHER_TO_PUBLISH arrives later through the echoed publish event.
                revokeBtn.setOnClickListener(v -> {
                    SmallBlackboardDialogUtil.showDialog(view, getString(R.string.sbb_revoke_hint), clickView -> {
                        requestSnippetPublish(2);
                        cancelCountDown();
                        takeBackCountingDownTv.setVisibility(GONE);
                        eraseAllShape();
                    });
                });
                // Take back sends operate 0 and moves to ALL_COMMITTED at once, without waiting
                // for the echo.
                takeBackBtn.setOnClickListener(view -> {
                    SmallBlackboardDialogUtil.showDialog(getView(), getString(R.string.sbb_close_confirm), clickView -> {
                        requestSnippetPublish(0);
                        cancelCountDown();
                        takeBackCountingDownTv.setVisibility(GONE);
                        changeSbbStatus(SmallBlackboardStatus.ALL_COMMITTED);
                    });
                });
                prePageIV.setOnClickListener(view -> smallBlackboardView.prePage());
                nextPageIv.setOnClickListener(view -> smallBlackboardView.nextPage());
                // A normal publish starts the countdown from the stored duration and start; a
                // republish hides the timer.
                if (!isRePublish) {
                    startCountingDown(duration, timeStart);
                    takeBackCountingDownTv.setVisibility(VISIBLE);
                } else {
                    takeBackCountingDownTv.setVisibility(GONE);
                }
                isRePublish = false;
                break;
            // After take back the teacher can page through submissions, draw on them, republish,
            // edit again, or show one page to everyone.
            case ALL_COMMITTED:
                revokeBtn.setVisibility(VISIBLE);
                takeBackBtn.setVisibility(VISIBLE);
                contentTopRl.setVisibility(VISIBLE);
                ssbReviewStudentFl.setVisibility(VISIBLE);
                reselectBtn.setVisibility(GONE);
                updateCurrentReviewTips();
                updateFooterPageTips(currentPage);
                captureIv.setVisibility(VISIBLE);
                publishSbbToAllIv.setVisibility(VISIBLE);
                // Shows the current page to everyone. The page's user is removed from every list
                // and from layerList, and the pager is rebuilt. SbbAddWindow then carries a submit
                // model so that a separate window shows the page to all, and the user is kept in
                // sbbAllSubmitSet so that closing that window can restore the page. When no pages
                // remain, the board becomes EMPTY.
                publishSbbToAllIv.setOnClickListener(view -> {
                    int layerIndex = -1;
                    for (int i = 0; i < layerList.size(); i++) {
                        if (layer.equals(layerList.get(i))) {
                            layerIndex = i;
                            break;
                        }
                    }
                    IUserModel submitUser = null;
                    for (SbbStatusModel sbbStatusModel : sbbAllList) {
                        if (!sbbStatusModel.user.getNumber().equals(layer)) {
                            continue;
                        }
                        submitUser = sbbStatusModel.user;
                        sbbAllList.remove(sbbStatusModel);
                        sbbOnSeatUserList.remove(sbbStatusModel);
                        sbbDownSeatUserList.remove(sbbStatusModel);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    layerList.remove(layer);
                    smallBlackboardView.initData(layerList);
                    // After a page is removed, the pager steps back one page. If the removed page
                    // was the first one and others remain, the new first page becomes the current
                    // layer.
                    if (layerIndex > 0) {
                        smallBlackboardView.prePage();
                    } else if (layerIndex == 0 && layerList.size() > 0) {
                        smallBlackboardView.goToPage(0);
                        this.layer = layerList.get(0);
                        updateCurrentReviewTips();
                        updateFooterPageTips(layerIndex + 1);
                    }
                    if (submitUser != null) {
                        LPSnippetSubmitModel lpSnippetSubmitModel = new LPSnippetSubmitModel();
                        lpSnippetSubmitModel.id = windowId;
                        if (submitUser instanceof LPUserModel) {
                            lpSnippetSubmitModel.from = (LPUserModel) submitUser;
                        }
                        iRouter.getSubjectByKey(EventKey.SbbAddWindow).onNext(lpSnippetSubmitModel);
                        sbbAllSubmitSet.add(submitUser);
                    }
                    if (layerList.size() == 0) {
                        changeSbbStatus(SmallBlackboardStatus.EMPTY);
                    }
                });
                takeBackBtn.setText(getView().getContext().getString(R.string.sbb_republish));
                revokeBtn.setText(getView().getContext().getString(R.string.sbb_edit_again));
                // Republish sends operate 1 with duration 0 and sets isRePublish, so the echoed
                // TEACHER_REVIEW starts no timer.
                takeBackBtn.setOnClickListener(view -> {
                    isRePublish = true;
                    //发起端
                    LPSnippetPublishModel publishModel = new LPSnippetPublishModel();
                    if (TextUtils.isEmpty(windowId)) {
                        windowId = SBB_ID_PREFIX + System.currentTimeMillis();
                    }
                    publishModel.id = windowId;
                    publishModel.toAll = toAll;
                    publishModel.duration = 0;
                    publishModel.operate = 1;
                    publishModel.from = (LPUserModel) iRouter.getLiveRoom().getCurrentUser();
                    if (!toAll) {
                        List<LPSnippetPublishModel.User> list = new ArrayList<>();
                        for (IUserModel user : selectUsers) {
                            LPSnippetPublishModel.User user1 = new LPSnippetPublishModel.User(user.getUserId(), user.getNumber());
                            list.add(user1);
                        }
                        publishModel.toUserList = list;
                    }
                    iRouter.getLiveRoom().getToolBoxVM().requestSnippetPublish(publishModel);
                    clearEditText();
                });
                // Edit again clears all layers and returns to page 0 in the publish step.
                revokeBtn.setOnClickListener(view -> {
                    smallBlackboardView.goToPage(0);
                    changeSbbStatus(SmallBlackboardStatus.TEACHER_TO_PUBLISH);
                    eraseAllShape();
                });
                shapeDispatcher.setTouchAble(true);
                ivClose.setOnClickListener(view -> {
                    iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, isPublishToAll));
                    requestSnippetPublish(3);
                });
                prePageIV.setOnClickListener(view -> smallBlackboardView.prePage());
                nextPageIv.setOnClickListener(view -> smallBlackboardView.nextPage());
                captureIv.setOnClickListener(view -> capture());
                // Every page not yet opened is marked COMMIT; pages already read keep READ.
                for (SbbStatusModel sbbStatusModel : sbbAllList) {
                    if (sbbStatusModel.sbbStatus != SbbStatusModel.SbbStatus.READ) {
                        sbbStatusModel.sbbStatus = SbbStatusModel.SbbStatus.COMMIT;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case PUBLISH_TO_ALL:
                uploadImgIv.setVisibility(View.GONE);
                deleteIv.setVisibility(View.GONE);
                takeBackCountingDownTv.setVisibility(GONE);
                cancelCountDown();
                shapeDispatcher.setTouchAble(true);
                // A teacher can close a shared board, toggle name display and raise it by tapping.
                // Students see it without any window controls or footer.
                if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                    View.OnClickListener clickListener = click -> iRouter.getSubjectByKey(EventKey.SbbCloseWindow).onNext(new SbbCloseWindowEvent(getId(), layer, true));
                    ivClose.setOnClickListener(clickListener);
                    commitBtn.setOnClickListener(clickListener);
                    commitBtn.setText(getView().getContext().getString(R.string.sbb_close));
                    showNickNameCheckbox.setVisibility(VISIBLE);
                    // Posts this window itself, so the receiver can read shouldShowOwnerName for
                    // it.
                    showNickNameCheckbox.setOnClickListener(v -> iRouter.getSubjectByKey(EventKey.SbbShowName).onNext(this));
                    setOnSingleTapListener(view -> {
                        if (iRouter == null) {
                            return;
                        }
                        iRouter.getSubjectByKey(EventKey.SbbBringToFront).onNext(getId());
                    });
                } else {
                    ivClose.setVisibility(GONE);
                    ivMaxSync.setVisibility(GONE);
                    minIv.setVisibility(GONE);
                    rlFooterContainer.setVisibility(GONE);
                }
                break;
            case STUDENT_WRITING:
                ivClose.setVisibility(GONE);
                // The close button is hidden for a student while writing, so the max button is
                // moved to the right edge.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivMaxSync.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                deleteIv.setOnClickListener(view -> clearAllShapeWithDialog());
                // Submitting disables the button, stops the timer and sends the submit. If no
                // other board is open, the toolbar window and toolbar are reset.
                commitBtn.setOnClickListener(view -> {
                    commitBtn.setEnabled(false);
                    cancelCountDown();
                    requestSnippetSubmit();
                    if (subSbbWindowCount() <= 0) {
                        iRouter.getSubjectByKey(EventKey.SbbShowToolBarWindow).onNext(0);
                        iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
                    }
                });
                setAllowTouch(true);
                shapeDispatcher.setTouchAble(true);
                sbbOwnerTv.setText(getString(toAll ? R.string.bjy_group_sbb_all : R.string.bjy_group_sbb_few));
                break;
            case EMPTY:
                ssbReviewStudentFl.setVisibility(GONE);
                contentTopRl.setVisibility(GONE);
                takeBackBtn.setVisibility(GONE);
                revokeBtn.setVisibility(GONE);
                reselectBtn.setVisibility(GONE);
                break;
        }
    }

    /**
     * Saves a picture of the window into the public Pictures folder. When the context is an
     * Activity, it first asks for READ_MEDIA_IMAGES on Android 13 (TIRAMISU) and later, or
     * WRITE_EXTERNAL_STORAGE before that. A refusal shows a toast instead. Any earlier permission
     * request is disposed so only one is pending.
     */
    private void capture() {
        if (context instanceof Activity) {
            RxUtils.dispose(disposableOfPermission);
            disposableOfPermission = AppPermissions.newPermissions(((Activity) context))
                    .request(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES :
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(aBoolean -> {
                        if (aBoolean) {
                            BaseUIUtils.saveViewCapture(getView(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                            showTips(getString(R.string.sbb_capture_tip), 3);
                        } else {
                            ToastCompat.showToast(context, context.getString(com.baijiayun.livebase.R.string.live_no_write_permission), Toast.LENGTH_SHORT);
                        }
                    });
        } else {
            BaseUIUtils.saveViewCapture(getView(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            showTips(getString(R.string.sbb_capture_tip), 3);
        }
    }

    private void clearEditText() {
        // Asks to clear the text editor only when text drawing is enabled; a missing or
        // non-Boolean value is ignored.
        Object object = iRouter.getSubjectByKey(EventKey.DrawTextEnable).getValue();
        if (object instanceof Boolean) {
            boolean textEnable = (boolean) object;
            if (textEnable) {
                iRouter.getSubjectByKey(EventKey.ClearEditText).onNext(true);
            }
        }
    }

    private void startReviewPageUpdateCountingDown(String text) {
        currentReviewPageTv.setVisibility(VISIBLE);
        currentReviewPageTv.setText(text);
        RxUtils.dispose(previewUpdateCountingDown);
        // interval(0, 1s) emits 0 at once and then once per second. When it reaches 3, about three
        // seconds in, the owner label hides and the timer disposes itself.
        previewUpdateCountingDown = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (aLong >= 3) {
                        currentReviewPageTv.setVisibility(View.INVISIBLE);
                        RxUtils.dispose(previewUpdateCountingDown);
                    }
                });
    }

    /**
     * Shows the current page owner's name for three seconds and a group badge. The badge is hidden
     * for an unknown layer, a teacher or an assistant, and for a user with no group id or group
     * item.
     */
    private void updateCurrentReviewTips() {
        LPUserModel userModel = getUserByLayer(layer);
        if (userModel != null) {
            startReviewPageUpdateCountingDown(userModel.getName());
        } else {
            currentReviewPageTv.setVisibility(View.INVISIBLE);
        }
        //更新小组信息
        if (userModel == null || userModel.getType() == LPConstants.LPUserType.Teacher || userModel.getType() == LPConstants.LPUserType.Assistant) {
            groupLayout.setVisibility(View.GONE);
        } else {
            // Prefers the user record from the room's group list, which convertGroupUser has just
            // given its groupItem.
            LPUserModel groupUser = convertGroupUser(userModel.number);
            if (groupUser != null) {
                userModel = groupUser;
            }
            if (userModel.groupId == 0 || userModel.groupItem == null) {
                groupLayout.setVisibility(View.GONE);
            } else {
                groupLayout.setVisibility(View.VISIBLE);
                tvGroupName.setText(userModel.groupItem.name);
                circleColorView.setColor(Color.parseColor(userModel.groupItem.color));
            }
        }
    }

    private void showTips(String finalStr, int delayTime) {
        // While the window is minimized, its dialog would not be visible, so the tip goes to a
        // toast.
        if (isMinInSync) {
            showToastMessage(finalStr);
        } else {
            SmallBlackboardDialogUtil.showTips(view, finalStr, delayTime);
        }
    }


    //更新footer page提示
    private void updateFooterPageTips(int i) {
        // Page numbers are not shown while the teacher is still setting up, so currentPage stays
        // unchanged in those steps.
        if (pageContainer == null || windowStatus == SmallBlackboardStatus.TEACHER_TO_PUBLISH ||
                windowStatus == SmallBlackboardStatus.TEACHER_INIT ||
                windowStatus == SmallBlackboardStatus.TEACHER_SELECT) {
            return;
        }
        currentPage = i;
        if (smallBlackboardView.getItemCount() <= 1) {
            pageContainer.setVisibility(View.GONE);
        } else {
            pageContainer.setVisibility(View.VISIBLE);
            // Shows position over total, such as "2/5"; with one page or none the page controls
            // are hidden.
            pageTipTv.setText(i + "/" + smallBlackboardView.getItemCount());
        }
    }


    /**
     * Restarts the countdown from the remaining time, not from the full duration, so a reopened
     * board picks up where it was. For example, duration 300 and timeStart 100 seconds ago leave
     * 200. The first tick lowers it to 199 at once, and the 200th tick reaches 0, which hides the
     * label and triggers onTimeToSubmit. A board that has already run out submits immediately, and
     * duration 0 shows no timer.
     */
    private void startCountingDown(int duration, long timeStart) {
        RxUtils.dispose(timerDisposable);
        if (duration == 0) {
            takeBackCountingDownTv.setVisibility(GONE);
        } else {
            long startTime = System.currentTimeMillis() / 1000 - timeStart;
            countDownLeftTime = (int) (duration - startTime);
            if (countDownLeftTime <= 0) {
                onTimeToSubmit();
            } else {
                timerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            countDownLeftTime--;
                            if (countDownLeftTime == 0) {
                                takeBackCountingDownTv.setVisibility(GONE);
                                onTimeToSubmit();
                                timerDisposable.dispose();
                            } else {
                                // A teacher sees the time inside a longer label, and a student
                                // sees only the formatted time.
                                if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                                    takeBackCountingDownTv.setText(getView().getContext().getString(R.string.sbb_counting_down_sec_time, BaseUIUtils.formatTime(countDownLeftTime)));
                                } else {
                                    takeBackCountingDownTv.setText(BaseUIUtils.formatTime(countDownLeftTime));
                                }
                            }
                        });
            }
            takeBackCountingDownTv.setVisibility(VISIBLE);
        }
    }


    private void cancelCountDown() {
        RxUtils.dispose(timerDisposable);
    }

    //倒计时结束：老师收回，学生自动提交
    private void onTimeToSubmit() {
        // Marks the board as closed, so later submit events are ignored. Then a teacher takes the
        // board back (operate 0) and a student submits; other user types only set the flag.
        this.isCloseByTeacher = true;
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
            requestSnippetPublish(0);
        }
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            requestSnippetSubmit();
        }
    }


    @Override
    public void instantiateWhiteboardView(WhiteboardView whiteboardView, String id, int width, int height) {
        whiteboardView.setShapeSendListener(SmallBlackboardWindow.this);
        // The identity is page id + "_" + windowId. eraseShapes builds the same layer + "_" +
        // windowId key to find this page's shapes.
        whiteboardView.setIdentity(id + SBB_ID_INFIX + windowId, 0, 0);
        // Pages created during review are read-only like the existing ones.
        if (windowStatus == SmallBlackboardStatus.TEACHER_REVIEW) {
            whiteboardView.setTouchAble(false);
        }
        // A newly created page copies the current brush settings, so it draws the same as pages
        // that already received listener updates.
        whiteboardView.setCustomShapeStrokeWidth(shapePaint.getCustomStrokeWidth());
        whiteboardView.setShapeStrokeWidth(shapePaint.getDoodleStrokeWidth());
        whiteboardView.setShapeColor(shapePaint.getShapeColor());
        whiteboardView.setPaintTextSize(shapePaint.getTextSize());
        whiteboardView.setCustomShapeType(shapePaint.getShapeType());
        whiteboardView.setPPTEditMode(shapePaint.getPPtEditMode());
        whiteboardView.setUserRole(liveRoom.getCurrentUser().getType());
        whiteboardView.setEnableEraseTeacherPaint(liveRoom.getPartnerConfig().enableEraseTeacherPaint);
        whiteboardView.setOnDoubleTapListener(new OnDoubleTapListener2() {
            @Override
            public void onDoubleTapConfirmed() {

            }

            @Override
            public void onDoubleTapOnShape(Shape shape) {
                // The cast assumes the double-tapped shape is a TextShape; its text is sent for
                // editing.
                iRouter.getSubjectByKey(EventKey.EditTextShape).onNext(((TextShape) shape).getText());
            }
        });
        shapeDispatcher.addWhiteboard(whiteboardView);
        shapeDispatcher.setWhiteboardWidthAndHeight(width, height);
        // Loads the stored shapes of the current layer into the new page.
        shapeVM.requestPageAllShape(windowId, 0, layer, true);
    }


    @Override
    public void destroyWhiteboardView(WhiteboardView whiteboardView) {
        shapeDispatcher.removeWhiteboard(whiteboardView);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (iRouter != null) {
            iRouter.getSubjectByKey(EventKey.BgSingleTapConfirmed).onNext(true);
        }
    }

    @Override
    public void onPageChange(int position, String layer) {
        // Runs on every page swipe or jump. It makes the new page's owner the current layer,
        // refreshes the name, badge and page counter, marks that owner's COMMIT entry as READ, and
        // loads the page's shapes.
        LPLogger.e("SmallBlackboardWindow", "shape onPageChange position=" + position + ", layer=" + layer);
        this.layer = layer;
        updateCurrentReviewTips();
        updateFooterPageTips(position + 1);
        // Positions in sbbAllList and the pager agree because sortSbbUserInternal builds both in
        // the same order. The bound check skips pages with no list entry.
        if (position < sbbAllList.size()) {
            if (sbbAllList.get(position).sbbStatus == SbbStatusModel.SbbStatus.COMMIT) {
                sbbAllList.get(position).sbbStatus = SbbStatusModel.SbbStatus.READ;
                adapter.notifyDataSetChanged();
            }
        }
        shapeVM.requestPageAllShape(windowId, 0, layer, true);
    }

    @Override
    public void onShapeCustomStrokeWidthChange(float strokeWidth) {
        // These brush listeners forward each change to shapeDispatcher, which applies it to every
        // page.
        shapeDispatcher.setCustomShapeStrokeWidth(strokeWidth);
    }

    @Override
    public void onShapeDoodleStrokeWidthChange(float strokeWidth) {
        shapeDispatcher.setShapeStrokeWidth(strokeWidth);
    }

    @Override
    public void onShapeColorChange(int color) {
        shapeDispatcher.setPaintColor(color);
    }

    @Override
    public void onShapeTypeChange(LPConstants.ShapeType shapeType) {
        shapeDispatcher.setCustomShapeType(shapeType);
    }

    @Override
    public void onShapeEditModeChange(LPConstants.PPTEditMode pptEditMode) {
        shapeDispatcher.setPPTEditMode(pptEditMode);
    }

    @Override
    public void onShapeTextSizeChange(int sizeIndex) {
        shapeDispatcher.setPaintTextSize(sizeIndex);
    }

    @Override
    public void onSendDrawTextConfirmed(String oldText, String text) {
        shapeDispatcher.sendDrawTextConfirmed(oldText, text);
    }

    @Override
    public void invalidateTextBoundary() {
        shapeDispatcher.invalidateCurrentPage();
    }


    @Override
    public void sendShape(Shape shape, LPWhiteboardViewInfo whiteboardViewInfo) {
        // Every outgoing shape is tagged with this window's docId, page 0 and the current layer,
        // so other clients place it on the same user's page.
        LPResRoomShapeSingleModel shapeSingleModel = new LPResRoomShapeSingleModel();
        shapeSingleModel.shape = LPShapeConverter.getModelFromShape(shape,
                whiteboardViewInfo.viewWidth,
                whiteboardViewInfo.viewHeight,
                whiteboardViewInfo.offsetWidth,
                whiteboardViewInfo.offsetHeight,
                shape instanceof DoodleShape ? 0 : 1);
        shapeSingleModel.docId = windowId;
        shapeSingleModel.page = 0;
        shapeSingleModel.layer = layer;
        shapeSingleModel.shape.dashType = whiteboardViewInfo.dashType;
        shapeVM.requestShapeAdd(shapeSingleModel, whiteboardViewInfo.hasAppend, true);
    }

    @Override
    public boolean eraseShape(Shape shape, String identity, int page) {
        LPResRoomShapeDelModel resRoomShapeDelModel = new LPResRoomShapeDelModel();
        resRoomShapeDelModel.docId = windowId;
        resRoomShapeDelModel.page = page;
        resRoomShapeDelModel.shapeId = shape.id;
        resRoomShapeDelModel.layer = layer;
        shapeVM.eraseShape(resRoomShapeDelModel, true);
        return true;
    }

    @Override
    public void shapeUpdate(List<Shape> list, LPWhiteboardViewInfo whiteboardViewInfo) {
        // An empty or null batch sends nothing.
        if (list == null || list.size() == 0) return;
        LPResRoomShapeMultipleModel model = new LPResRoomShapeMultipleModel();
        model.docId = windowId;
        model.layer = layer;
        List<LPShapeModel> shapeModels = new ArrayList<>();
        for (Shape shape : list) {
            shapeModels.add(LPShapeConverter.getModelFromShape(shape, whiteboardViewInfo.viewWidth, whiteboardViewInfo.viewHeight, whiteboardViewInfo.offsetWidth, whiteboardViewInfo.offsetHeight, 1));
        }
        model.shapeList = shapeModels;
        shapeVM.requestShapeUpdate(model, true);
    }

    @Override
    public void laserShapeUpdate(Shape shape, LPWhiteboardViewInfo whiteboardViewInfo) {
        // Hover traces are sent only when the room config shows the trace before drawing. They are
        // then sent as a Doodle in the shape's own colour.
        if (shape == null ||
                (shape.isHoverTrace && !liveRoom.getPartnerConfig().livePainterShowTraceBeforeDraw)) {//如果只有绘制之后才发送轨迹，那么直接过滤。
            return;
        }
        LPResRoomShapeSingleModel shapeSingleModel = new LPResRoomShapeSingleModel();
        shapeSingleModel.docId = windowId;
        shapeSingleModel.layer = layer;
        shapeSingleModel.shape = LPShapeConverter.getModelFromShape(shape, whiteboardViewInfo.viewWidth, whiteboardViewInfo.viewHeight, whiteboardViewInfo.offsetWidth, whiteboardViewInfo.offsetHeight, 1);
        if (shape.isHoverTrace && liveRoom.getPartnerConfig().livePainterShowTraceBeforeDraw) {
            shapeSingleModel.shape.setShapeType(LPConstants.ShapeType.Doodle);//鼠标的轨迹
            shapeSingleModel.shape.strokeStyle = LPShapeConverter.getColorHex(shape.getPaint().getColor());
        }
        // Only laser shapes reach requestShapeLaserUpdate; other shapes stop here.
        if (shape instanceof LaserShape) {
            shapeVM.requestShapeLaserUpdate(shapeSingleModel, true);
        }
    }

    @Override
    public void sendShapeAppend(Shape shape, LPWhiteboardViewInfo whiteboardViewInfo, int index) {
        LPResRoomShapeSingleModel shapeSingleModel = new LPResRoomShapeSingleModel();
        shapeSingleModel.docId = windowId;
        shapeSingleModel.layer = layer;
        shapeSingleModel.shape = LPShapeConverter.getModelFromShape(shape, whiteboardViewInfo.viewWidth, whiteboardViewInfo.viewHeight,
                whiteboardViewInfo.offsetWidth, whiteboardViewInfo.offsetHeight, 0);
        // Appends carry the point index and the end flag so receivers can grow the shape piece by
        // piece.
        shapeSingleModel.shape.index = index;
        shapeSingleModel.shape.isEnd = whiteboardViewInfo.isEnd;
        shapeVM.requestShapeAppend(shapeSingleModel, true);
    }

    /**
     * Splits an incoming id into windowId and layer. The parameter shadows the field, so windowId
     * below means the raw id. For "12_s_0_9", the window id becomes "s_0_9" and the layer becomes
     * "12". For an id that starts with "s_0_", the text before the first "_" is "s", which is not
     * numeric, so the layer becomes "0". A non-teacher then takes their own number as the layer,
     * since "0" is the teacher's page.
     */
    @Override
    public void setCurrentLayer(String windowId) {
        if (windowId.startsWith(SBB_ID_PREFIX)) {
            originWindowId = windowId;
            this.windowId = windowId;
        } else {
            int index = windowId.indexOf(SBB_ID_PREFIX);
            if (index != -1) {
                this.windowId = windowId.substring(index);
            } else {
                this.windowId = windowId;
            }
            originWindowId = windowId;
        }
        int index = windowId.indexOf(SBB_ID_INFIX);
        if (index != -1) {
            layer = windowId.substring(0, index);
            if (!StringUtils.isNumeric(layer)) {
                layer = FAKE_TEACHER_NUMBER;
            }
        }
        if (FAKE_TEACHER_NUMBER.equals(layer) && !BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && windowId.startsWith(SBB_ID_PREFIX)) {
            layer = iRouter.getLiveRoom().getCurrentUser().getNumber();
        }
    }

    @Override
    public void eraseShapes() {
        String shapeIds;
        // Teachers and assistants clear every shape on the current page. Students do too when the
        // room allows erasing teacher paint; otherwise teacher and assistant shapes are left in
        // place.
        if (liveRoom.getCurrentUser().getType() == LPConstants.LPUserType.Teacher
                || liveRoom.getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
            shapeIds = shapeDispatcher.eraseShapes(layer + "_" + windowId, 0);
        } else {
            if (liveRoom.getPartnerConfig().enableEraseTeacherPaint) {
                shapeIds = shapeDispatcher.eraseShapes(layer + "_" + windowId, 0);
            } else {
                shapeIds = shapeDispatcher.eraseFilterShapes(layer + "_" + windowId, 0,
                        new LPConstants.LPUserType[]{LPConstants.LPUserType.Teacher, LPConstants.LPUserType.Assistant});
            }
        }
        // An empty id list means nothing was erased locally, so no delete request is sent.
        if (TextUtils.isEmpty(shapeIds)) {
            return;
        }
        LPResRoomShapeDelModel resRoomShapeDelModel = new LPResRoomShapeDelModel();
        resRoomShapeDelModel.docId = windowId;
        resRoomShapeDelModel.page = 0;
        resRoomShapeDelModel.shapeId = shapeIds;
        resRoomShapeDelModel.layer = layer;
        shapeVM.eraseShape(resRoomShapeDelModel, true);
    }

    /**
     * Deletes shapes on every layer of this board at once, rather than per page, using the layer
     * name "all".
     */
    public void eraseAllShape() {
        LPResRoomShapeDelModel eraseSidModel = new LPResRoomShapeDelModel();
        eraseSidModel.docId = windowId;
        eraseSidModel.page = 0;
        eraseSidModel.layer = "all";
        eraseSidModel.shapeId = "";
        shapeVM.eraseShape(eraseSidModel, true);
    }

    @Override
    public void setPPTEditMode(LPConstants.PPTEditMode pptEditMode) {
        shapeDispatcher.setPPTEditMode(pptEditMode);
    }


    /**
     * Builds a publish message for the given operate code from the current user. It creates the
     * window id if none exists yet, so even a close before the first publish sends a usable id. A
     * targeted board adds selectUsers as recipients.
     */
    private void requestSnippetPublish(int snippetOperate) {
        LPSnippetPublishModel publishModel = new LPSnippetPublishModel();
        publishModel.from = (LPUserModel) iRouter.getLiveRoom().getCurrentUser();
        publishModel.operate = snippetOperate;
        if (TextUtils.isEmpty(windowId)) {
            windowId = SBB_ID_PREFIX + System.currentTimeMillis();
        }
        publishModel.id = windowId;
        publishModel.toAll = toAll;
        if (!toAll) {
            List<LPSnippetPublishModel.User> list = new ArrayList<>();
            for (IUserModel user : selectUsers) {
                LPSnippetPublishModel.User user1 = new LPSnippetPublishModel.User(user.getUserId(), user.getNumber());
                list.add(user1);
            }
            publishModel.toUserList = list;
        }

        iRouter.getLiveRoom().getToolBoxVM().requestSnippetPublish(publishModel);
    }

    private void requestSnippetSubmit() {
        LPSnippetSubmitModel lpSnippetSubmitModel = new LPSnippetSubmitModel();
        // The cast assumes the current user is an LPUserModel.
        lpSnippetSubmitModel.from = (LPUserModel) iRouter.getLiveRoom().getCurrentUser();
        lpSnippetSubmitModel.id = windowId;
        iRouter.getLiveRoom().getToolBoxVM().requestSnippetSubmit(lpSnippetSubmitModel);
    }


    @Override
    public String getId() {
        // If setCurrentLayer never ran, the generated window id becomes the id.
        if (TextUtils.isEmpty(originWindowId)) {
            originWindowId = windowId;
        }
        return originWindowId;
    }

    /**
     * Returns the text before the first "_", such as "12" for "12_s_0_9", or "" when the id has no
     * "_".
     */
    public static String getUserNumber(@NonNull String id) {
        int index = id.indexOf(SBB_ID_INFIX);
        if (index != -1) {
            return id.substring(0, index);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // The pager and the room are only released from this window; shapeDispatcher is destroyed,
        // and all subscriptions and timers are disposed before the base class tears down.
        if (smallBlackboardView != null) {
            smallBlackboardView = null;
        }
        if (shapePaint != null) {
            shapePaint.unregisterShapePaintListener(this);
        }

        if (shapeDispatcher != null) {
            shapeDispatcher.onDestroy();
        }

        if (liveRoom != null) {
            liveRoom = null;
        }
        disposables.clear();
        cancelCountDown();
        RxUtils.dispose(previewUpdateCountingDown);
        RxUtils.dispose(disposableOfPermission);
        super.onDestroy();
    }

    /**
     * 获取该layer对应的user
     */
    private LPUserModel getUserByLayer(String layer) {
        // Only users already in sbbAllList are found. The cast assumes they are LPUserModel, as
        // loaded users are.
        for (SbbStatusModel sbbStatusModel : sbbAllList) {
            if (sbbStatusModel.user.getNumber().equals(layer)) {
                return (LPUserModel) sbbStatusModel.user;
            }
        }
        return null;
    }

    /**
     * 用来接收传递toAll参数
     */
    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    @Override
    public boolean equals(Object obj) {
        // Two windows are equal when they show the same layer. A window with a null layer equals
        // nothing, including itself.
        if (!(obj instanceof SmallBlackboardWindow)) {
            return false;
        }
        if (layer == null) return false;
        return layer.equals(((SmallBlackboardWindow) obj).layer);
    }


    /**
     * With no name, the title falls back to the plain board title and the group badge is hidden.
     * Otherwise the owner number is the docId text before the first "_". The name is shown through
     * getEncodePhoneNumber, and the badge appears only when the owner's group has an id and item.
     */
    public void showWindowOwnerName(LPDocViewElementModel events) {
        if (TextUtils.isEmpty(events.name)) {
            sbbOwnerTv.setText(getString(R.string.small_blackboard));
            viewContainer.setVisibility(GONE);
        } else {
            String ownerMumber = events.docId.substring(0, events.docId.indexOf(SBB_ID_INFIX));
            LPUserModel lpUserModel = convertGroupUser(ownerMumber);
            if (lpUserModel == null || lpUserModel.groupId == 0 || lpUserModel.groupItem == null) {
                viewContainer.setVisibility(GONE);
            } else {
                viewContainer.setVisibility(VISIBLE);
                tvGroupNameSbb.setText(lpUserModel.groupItem.name);
                circleColorViewSbb.setColor(Color.parseColor(lpUserModel.groupItem.color));
            }
            sbbOwnerTv.setText(getView().getContext().getString(R.string.sbb_owner_name, UtilsKt.getEncodePhoneNumber(events.name)));
        }
    }

    public boolean shouldShowOwnerName() {
        boolean shouldShow = false;
        // Names can only be shown on a board shown to all, and only while its checkbox is ticked.
        if (isPublishToAll && showNickNameCheckbox != null) {
            shouldShow = showNickNameCheckbox.isChecked();
        }
        return shouldShow;
    }

    private void clearAllShapeWithDialog() {
        // After confirmation, clears all shapes on the current layer only, unlike eraseAllShape.
        SmallBlackboardDialogUtil.showDialog(getView(), getString(R.string.sbb_clear_all_shape_tip), clickView -> {
            LPResRoomShapeDelModel resRoomShapeDelModel = new LPResRoomShapeDelModel();
            resRoomShapeDelModel.docId = windowId;
            resRoomShapeDelModel.layer = layer;

            shapeVM.eraseAllShape(resRoomShapeDelModel, true);
        });
    }

    private void addSbbUser(LPSnippetPullResModel snippetPullResModel) {
        // After take back, every participant counts as submitted. Before that, participants are
        // NORMAL and submitters COMMIT. Participants are added first, so a user in both lists
        // keeps the first status added (see sortSbbUser(List)).
        if (windowStatus == SmallBlackboardStatus.ALL_COMMITTED) {
            if (snippetPullResModel.userParticipatedList != null) {
                List<SbbStatusModel> list = new ArrayList<>();
                for (IUserModel iUserModel : snippetPullResModel.userParticipatedList) {
                    SbbStatusModel sbbStatusModel = new SbbStatusModel(iUserModel, SbbStatusModel.SbbStatus.COMMIT);
                    list.add(sbbStatusModel);
                }
                sortSbbUser(list);
            }
        } else {
            if (snippetPullResModel.userParticipatedList != null) {
                List<SbbStatusModel> list = new ArrayList<>();
                for (IUserModel iUserModel : snippetPullResModel.userParticipatedList) {
                    SbbStatusModel sbbStatusModel = new SbbStatusModel(iUserModel, SbbStatusModel.SbbStatus.NORMAL);
                    list.add(sbbStatusModel);
                }
                sortSbbUser(list);
            }
            if (snippetPullResModel.userSubmittedList != null) {
                List<SbbStatusModel> list = new ArrayList<>();
                for (IUserModel iUserModel : snippetPullResModel.userSubmittedList) {
                    SbbStatusModel sbbStatusModel = new SbbStatusModel(iUserModel, SbbStatusModel.SbbStatus.COMMIT);
                    list.add(sbbStatusModel);
                }
                sortSbbUser(list);
            }
        }
    }

    /**
     * Moves one user into the right seat group and rebuilds the pages. Any earlier record equal to
     * this one is removed from both groups. With needKeepLastStatus, the new record inherits the
     * old status; for example, a COMMIT user who leaves the room stays COMMIT in the off-seat
     * group. Without it, the status passed in wins.
     */
    private void sortSbbUser(SbbStatusModel sbbStatusModel, boolean needKeepLastStatus) {
        // 原列表中找到的同一用户的记录
        SbbStatusModel spearteMode = null;
        int indexOnSeat = sbbOnSeatUserList.indexOf(sbbStatusModel);
        int indexDownSeat = sbbDownSeatUserList.indexOf(sbbStatusModel);
        if (indexOnSeat >= 0) {
            spearteMode = sbbOnSeatUserList.get(indexOnSeat);
            sbbOnSeatUserList.remove(sbbStatusModel);
        }
        if (indexDownSeat >= 0) {
            spearteMode = sbbDownSeatUserList.get(indexDownSeat);
            sbbDownSeatUserList.remove(indexDownSeat);
        }
        if (needKeepLastStatus && spearteMode != null) {
            sbbStatusModel.sbbStatus = spearteMode.sbbStatus;
        }
        // Seat group is decided by the room's active user list, so an offline user is placed after
        // all online users.
        if (isActiveUser(sbbStatusModel.user)) {
            if (!sbbOnSeatUserList.contains(sbbStatusModel)) {
                sbbOnSeatUserList.add(sbbStatusModel);
            }
        } else {
            if (!sbbDownSeatUserList.contains(sbbStatusModel)) {
                sbbDownSeatUserList.add(sbbStatusModel);
            }
        }

        sortSbbUserInternal();
    }

    /**
     * Matches by user number, not by object, so copies of the same user are treated as the same
     * user.
     */
    private boolean isActiveUser(IUserModel iUserModel) {
        List<IUserModel> activeUserList = iRouter.getLiveRoom().getOnlineUserVM().getActiveUserList();
        for (IUserModel iUserModel1 : activeUserList) {
            if (TextUtils.equals(iUserModel1.getNumber(), iUserModel.getNumber())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Batch add for pulled users. Entries equal to one already in sbbAllList are skipped, so
     * existing entries keep their status. The pages are rebuilt once at the end rather than per
     * user.
     */
    private void sortSbbUser(List<SbbStatusModel> snippetSubmitModelList) {
        for (SbbStatusModel sbbStatusModel : snippetSubmitModelList) {
            if (sbbAllList.contains(sbbStatusModel)) {
                continue;
            }
            if (isActiveUser(sbbStatusModel.user)) {
                if (!sbbOnSeatUserList.contains(sbbStatusModel)) {
                    sbbOnSeatUserList.add(sbbStatusModel);
                }
            } else {
                if (!sbbDownSeatUserList.contains(sbbStatusModel)) {
                    sbbDownSeatUserList.add(sbbStatusModel);
                }
            }
        }
        sortSbbUserInternal();
    }


    /**
     * Rebuilds sbbAllList and layerList in the same order: the teacher's "0" page if it was first,
     * then on-seat users, then off-seat users. Keeping both in step is what lets onPageChange and
     * the list clicks map positions to users. The pager is reloaded and the footer counter keeps
     * the current page number.
     */
    private void sortSbbUserInternal() {
        SbbStatusModel teacherStatusModel = null;
        if (!sbbAllList.isEmpty() && FAKE_TEACHER_NUMBER.equals(sbbAllList.get(0).user.getNumber())) {
            teacherStatusModel = sbbAllList.get(0);
        }
        sbbAllList.clear();

        if (teacherStatusModel != null) {
            sbbAllList.add(teacherStatusModel);
        }
        sbbAllList.addAll(sbbOnSeatUserList);
        sbbAllList.addAll(sbbDownSeatUserList);

        notifyList();
        layerList.clear();
        if (teacherStatusModel != null) {
            layerList.add(FAKE_TEACHER_NUMBER);
        }
        for (SbbStatusModel sbbStatusModel : sbbOnSeatUserList) {
            layerList.add(sbbStatusModel.user.getNumber());
        }
        for (SbbStatusModel sbbStatusModel : sbbDownSeatUserList) {
            layerList.add(sbbStatusModel.user.getNumber());
        }
        smallBlackboardView.initData(layerList);
        updateFooterPageTips(currentPage);
    }

    /**
     * True from sending a pull request until its reply, so scrolling does not send duplicates.
     */
    private boolean isLoadMore = false;
    /**
     * From the last pull reply. When false, loadMore only sends again once more than five seconds
     * have passed since the previous request.
     */
    private boolean hasMore = true;
    private long loadMoreTimeStamp = 0;

    /**
     * Asks for the next 10 users after cursor. The request also carries the numbers of all active
     * users except the current one. Only teachers send it.
     */
    private void loadMore() {
        if (BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) && (hasMore || System.currentTimeMillis() - loadMoreTimeStamp > 5000)) {
            LPSnippetPullReqModel lpSnippetPullReqModel = new LPSnippetPullReqModel(windowId);
            lpSnippetPullReqModel.count = 10;
            lpSnippetPullReqModel.cursor = cursor;
            List<IUserModel> activeUserList = iRouter.getLiveRoom().getOnlineUserVM().getActiveUserList();
            List<String> userUnNumberList = new ArrayList<>();
            for (int i = 0; i < activeUserList.size(); i++) {
                if (!iRouter.getLiveRoom().getCurrentUser().equals(activeUserList.get(i))) {
                    userUnNumberList.add(activeUserList.get(i).getNumber());
                }
            }
            lpSnippetPullReqModel.activedUser = userUnNumberList.toArray(new String[0]);
            iRouter.getLiveRoom().getToolBoxVM().requestSnippetPullReq(lpSnippetPullReqModel);
            isLoadMore = true;
            loadMoreTimeStamp = System.currentTimeMillis();
        }
    }


    /**
     * Finds the user in the room's group list and attaches that group's item to that shared record
     * before returning it; returns null when the user is in no group.
     */
    private LPUserModel convertGroupUser(String number) {
        List<LPGroupItem> groupItemList = iRouter.getLiveRoom().getOnlineUserVM().getGroupList();
        for (LPGroupItem groupItem : groupItemList) {
            List<LPUserModel> userModels = groupItem.userModelList;
            for (LPUserModel userModel : userModels) {
                if (number.equals(userModel.getNumber())) {
                    userModel.groupItem = groupItem.groupItemModel;
                    return userModel;
                }
            }
        }
        return null;
    }

    /**
     * Copies group id and group item from the room's group list onto each listed user, matching by
     * number, so list rows can show group badges. The room's user records also get their groupItem
     * set along the way.
     */
    private void convertGroupUser(List<SbbStatusModel> sbbStatusModels) {
        List<LPGroupItem> groupItemList = iRouter.getLiveRoom().getOnlineUserVM().getGroupList();
        List<LPUserModel> allUserList = new ArrayList<>();
        for (LPGroupItem groupItem : groupItemList) {
            List<LPUserModel> userModels = groupItem.userModelList;
            for (LPUserModel userModel : userModels) {
                userModel.groupItem = groupItem.groupItemModel;
                allUserList.add(userModel);
            }
        }
        for (SbbStatusModel sbbStatusModel : sbbStatusModels) {
            for (LPUserModel userModel1 : allUserList) {
                if (sbbStatusModel.user.getNumber().equals(userModel1.getNumber())) {
                    //同步小组信息到列表中的用户
                    LPUserModel sbbUser = ((LPUserModel) sbbStatusModel.user);
                    sbbUser.groupId = userModel1.groupId;
                    sbbUser.groupItem = userModel1.groupItem;
                    continue;
                }
            }
        }
    }


    //转换group信息刷新数据
    public void notifyList() {
        // Group data is refreshed before redrawing because group membership can change between
        // events.
        convertGroupUser(sbbOnSeatUserList);
        convertGroupUser(sbbDownSeatUserList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The header row shows entry 0 of sbbAllList, or no name when the list is empty, and clicking
     * it opens page 0. Group 0, the on-seat users, starts expanded.
     */
    private void initExpandableListView() {
        convertGroupUser(sbbOnSeatUserList);
        convertGroupUser(sbbDownSeatUserList);
        adapter.setData(sbbOnSeatUserList, sbbDownSeatUserList);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(sbbAllList.isEmpty() ? "" : sbbAllList.get(0).user.getName());
        textView.setGravity(Gravity.START);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = UtilsKt.getDp(4);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOnClickListener(view -> {
            smallBlackboardView.goToPage(0);
        });
        commitExpandableListView.addHeaderView(linearLayout);
        commitExpandableListView.setAdapter(adapter);
        commitExpandableListView.expandGroup(0);
    }

    /**
     * Resizing changes the page size, so the current page is redrawn after each size change.
     */
    @Override
    public void maxInFull() {
        super.maxInFull();
        invalidateCurrentPage();
    }

    @Override
    public void resetInFull() {
        super.resetInFull();
        invalidateCurrentPage();
    }

    @Override
    public void maxInSync() {
        super.maxInSync();
        invalidateCurrentPage();
    }

    @Override
    public void resetInSync() {
        super.resetInSync();
        invalidateCurrentPage();
    }

    private void invalidateCurrentPage() {
        // Posted so that the measured size is taken after layout; the dispatcher gets the new size
        // and the page's shapes are reloaded at that scale.
        smallBlackboardView.getView().post(() -> {
            shapeDispatcher.setWhiteboardWidthAndHeight(smallBlackboardView.getView().getMeasuredWidth(),
                    smallBlackboardView.getView().getMeasuredHeight());
            shapeVM.requestPageAllShape(windowId, 0, layer, true);
        });
    }

    @Override
    protected boolean canBringToForeground() {
        return true;
    }


    /**
     * Called on the first minimized board when another board joins the minimized list. That board
     * keeps its own title in the view tag and shows the shared multi-board label; it does nothing
     * if it already shows that label.
     */
    public void minSbbOwner() {
        if (sbbOwnerTv.getText().toString().equals(getString(R.string.bjy_group_sbb_multi))) {
            return;
        }
        List<SmallBlackboardWindow> list = iRouter.getListByKey(EventKey.MinimizeWindows, SmallBlackboardWindow.class);
        if (list.size() > 1) {
            sbbOwnerTv.setTag(sbbOwnerTv.getText().toString());
            sbbOwnerTv.setText(getString(R.string.bjy_group_sbb_multi));
        }
    }

    /**
     * Restores the title kept in the tag, but only while the multi-board label is showing.
     */
    public void resetMinSbbOwner() {
        Object tag = sbbOwnerTv.getTag();
        if (tag instanceof String && sbbOwnerTv.getText().toString().equals(getString(R.string.bjy_group_sbb_multi))) {
            sbbOwnerTv.setText((String) tag);
        }
    }

    @Override
    public void minInSync() {
        // Adds this board to the shared minimized list before the base class minimizes it. With
        // two or more, this board and the first one switch to the multi-board label, keeping their
        // titles in their tags.
        List<SmallBlackboardWindow> list = iRouter.getListByKey(EventKey.MinimizeWindows, SmallBlackboardWindow.class);
        list.add(this);
        iRouter.setObjectByKey(EventKey.MinimizeWindows, list);
        if (list.size() > 1) {
            sbbOwnerTv.setTag(sbbOwnerTv.getText().toString());
            sbbOwnerTv.setText(getString(R.string.bjy_group_sbb_multi));
            list.get(0).minSbbOwner();
        }
        super.minInSync();
    }

    @Override
    public void resetMinInSync() {
        super.resetMinInSync();
        // The base restore shows the close button again, so a writing student's button is hidden
        // again afterwards.
        if (windowStatus == SmallBlackboardStatus.STUDENT_WRITING) {
            ivClose.setVisibility(GONE);
        }
    }


    /**
     * Undoes minimizing by showing the controls directly instead of calling super.resetMinInSync.
     * It then re-applies max-in-sync or max-in-full with the matching icon and hides close again
     * for a writing student.
     */
    public void resetMinInSyncWithoutEvent() {
        if (isMinInSync) {
            contentOuterContainer.setVisibility(VISIBLE);
            rlFooterContainer.setVisibility(VISIBLE);
            minIv.setVisibility(VISIBLE);
            ivScale.setVisibility(VISIBLE);
            ivClose.setVisibility(VISIBLE);
        }
        ivMaxSync.setImageDrawable(maxDrawable);
        if (isMaxInSync) {
            maxInSync();
            ivMaxSync.setImageDrawable(maxResetDrawable);
        } else if (isMaxInFull) {
            maxInFull();
            ivMaxSync.setImageDrawable(fullResetDrawable);
        }
        isMinInSync = false;
        if (windowStatus == SmallBlackboardStatus.STUDENT_WRITING) {
            ivClose.setVisibility(GONE);
        }
    }
}
