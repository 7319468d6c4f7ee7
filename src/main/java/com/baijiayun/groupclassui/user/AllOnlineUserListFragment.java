/*
 * Shows the class's online users in three switchable sections: an "up" list, a "down" list and,
 * for admins, a blacklist. The up and down lists are expandable lists grouped by LPGroupItem.
 * onAttach takes the router from the host, then onCreateView creates and subscribes an
 * OnlineUserPresenter with it, builds three adapters that all share that presenter, and opens the
 * up section. The presenter reports changes through the IUserContract callbacks, and several of
 * them end in notifyDataChange, which rereads counts and lists from the presenter. Row actions
 * from the adapters come back through IUserInteractionListener and are passed to the presenter
 * unchanged.
 */
package com.baijiayun.groupclassui.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.liveuibase.utils.LinearLayoutWrapManager;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.models.LPGroupItem;

/**
 * 讨论课对应的所有在线用户，黑名单用户列表
 */
public class AllOnlineUserListFragment extends Fragment implements IUserContract, IUserInteractionListener {
    private ExpandableListView activeListView;
    private ExpandableListView unActiveListView;
    private TextView activeUserTextView;
    private TextView unActiveUserTextView;
    private LinearLayout activeUserContainer;
    private LinearLayout unActiveUserContainer;
    private ActiveGroupExpandAdapter activeGroupExpandAdapter;
    private UnActiveGroupExpandAdapter unActiveGroupExpandAdapter;
    private BlockListRecyclerViewAdapter blockListRecyclerViewAdapter;
    /**
     * Section currently shown, set only by expandLayout; notifyDataChange reads it so that a data
     * refresh shows the free-all button only while the blacklist is open.
     */
    private int expandType = EXPAND_ACTIVE;
    /**
     * The three section ids accepted by expandLayout; exactly one section is visible at a time.
     */
    public final static int EXPAND_ACTIVE = 0;
    public final static int EXPAND_UNACTIVE = 1;
    public final static int EXPAND_KICKOUT = 2;
    private OnlineUserPresenter onlineUserPresenter;
    private LinearLayout activeUserLayout;
    private LinearLayout unActiveUserLayout;
    private RelativeLayout mRlClassBlacklist;
    private TextView mTvInteractiveOnlineTitsle;
    private RecyclerView mRlvInteractiveClassBlacklist;
    private RelativeLayout mRlInteractiveClassBlacklist;
    private View mIvInteractiveClassUpIcon;
    private View mIvInteractiveClassDownIcon;
    private View mIvInteractiveClassBlacklistIcon;
    private View mIvFreeBlockAll;
    /**
     * Stays null when the host context does not implement RouterListener; notifyCurrentSeatFull
     * checks for that.
     */
    private IRouter iRouter;

    private View viewActiveDiv;
    private View viewUnActiveDiv;
    private View viewKickoutDiv;

    public static AllOnlineUserListFragment newInstance() {
        AllOnlineUserListFragment fragment = new AllOnlineUserListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This runs before onCreateView, so the router is already set when setPresenter hands it
        // to the presenter.
        if (context instanceof RouterListener) {
            iRouter = ((RouterListener) context).getRouter();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View window_user_layout = inflater.inflate(R.layout.bjysc_fragment_online_list, container, false);
        Context context = window_user_layout.getContext();

        // The presenter must exist before the adapters, because each adapter takes it; the
        // fragment itself is passed as both the contract and the interaction listener.
        setPresenter(new OnlineUserPresenter(this));
        blockListRecyclerViewAdapter = new BlockListRecyclerViewAdapter(onlineUserPresenter, this);
        activeGroupExpandAdapter = new ActiveGroupExpandAdapter(onlineUserPresenter, this);
        unActiveGroupExpandAdapter = new UnActiveGroupExpandAdapter(onlineUserPresenter, this);

        mIvInteractiveClassUpIcon = window_user_layout.findViewById(R.id.bjysc_ic_expand_online_up);
        mIvInteractiveClassDownIcon = window_user_layout.findViewById(R.id.bjysc_ic_expand_online_down);
        mIvInteractiveClassBlacklistIcon = window_user_layout.findViewById(R.id.bjysc_ic_expand_online_kickout);
        activeUserTextView = (TextView) window_user_layout.findViewById(R.id.bjysc_online_up_text);
        unActiveUserTextView = (TextView) window_user_layout.findViewById(R.id.bjysc_online_down_text);
        activeListView = (ExpandableListView) window_user_layout.findViewById(R.id.active_listview);
        activeUserContainer = (LinearLayout) window_user_layout.findViewById(R.id.bjysc_user_container_online_up);
        unActiveUserContainer = (LinearLayout) window_user_layout.findViewById(R.id.bjysc_user_container_online_down);

        viewActiveDiv = window_user_layout.findViewById(R.id.view_space_active);
        viewUnActiveDiv = window_user_layout.findViewById(R.id.view_space_unactive);
        viewKickoutDiv = window_user_layout.findViewById(R.id.view_space_kick_out);
        mIvFreeBlockAll = window_user_layout.findViewById(R.id.bjysc_iv_remove_block_list);

        activeListView.setAdapter(activeGroupExpandAdapter);
        activeUserLayout = (LinearLayout) window_user_layout.findViewById(R.id.bjysc_active_user_button);
        unActiveUserLayout = (LinearLayout) window_user_layout.findViewById(R.id.bjysc_un_active_user_button);
        unActiveListView = (ExpandableListView) window_user_layout.findViewById(R.id.unactive_listview);
        unActiveListView.setAdapter(unActiveGroupExpandAdapter);
        //状态栏 隐藏摄像头 跟 麦克风状态显示
        unActiveUserContainer.findViewById(R.id.tv_user_camera).setVisibility(View.GONE);
        unActiveUserContainer.findViewById(R.id.tv_user_mic).setVisibility(View.GONE);
        // Relies on onlineUserPresenter having been set at the start of this method.
        showStudyRoomItems();
        // Accordion behaviour: a group with id 0 (the "all" group) never collapses anything, while
        // expanding any other group collapses every other group whose id is not 0 and then asks
        // the presenter to refresh that group. Example: groups with ids [0, 5, 7], with 0 and 5
        // open; expanding 7 collapses 5, leaves 0 open and calls updateGroupInfo(7).
        activeListView.setOnGroupExpandListener(
                groupPosition -> {
                    LPGroupItem lpGroupItem = (LPGroupItem) activeGroupExpandAdapter.getGroup(groupPosition);
                    if (lpGroupItem == null)
                        return;
                    if (lpGroupItem.id == 0) {
                        return;
                    }
                    for (int i = 0; i < activeGroupExpandAdapter.getGroupCount(); i++) {
                        LPGroupItem item = (LPGroupItem) activeGroupExpandAdapter.getGroup(i);
                        if (i != groupPosition && item != null && item.id != 0) {
                            activeListView.collapseGroup(i);
                        }
                    }
                    onlineUserPresenter.updateGroupInfo(lpGroupItem.id);
                }

        );

        // Same accordion rule as the up list, applied to the down list and its adapter.
        unActiveListView.setOnGroupExpandListener(
                groupPosition -> {
                    LPGroupItem lpGroupItem = (LPGroupItem) unActiveGroupExpandAdapter.getGroup(groupPosition);
                    if (lpGroupItem == null)
                        return;
                    if (lpGroupItem.id == 0) {
                        return;
                    }
                    for (int i = 0; i < unActiveGroupExpandAdapter.getGroupCount(); i++) {
                        LPGroupItem item = (LPGroupItem) unActiveGroupExpandAdapter.getGroup(i);
                        if (i != groupPosition && item != null && item.id != 0) {
                            unActiveListView.collapseGroup(i);
                        }
                    }
                    onlineUserPresenter.updateGroupInfo(lpGroupItem.id);
                }

        );


        // Paging trigger: loadMore runs only when scrolling stops with the last row visible and
        // the list has more than 10 rows. getCount counts the visible rows, expanded children
        // included. Example: with 25 rows and the last visible position at 24 it loads; with 8
        // rows it never does.
        activeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == (activeListView.getCount() - 1) && activeListView.getCount() > 10) {
                    onlineUserPresenter.loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Same paging rule for the down list; both lists call the same loadMore.
        unActiveListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == (unActiveListView.getCount() - 1) && unActiveListView.getCount() > 10) {
                    onlineUserPresenter.loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mIvFreeBlockAll.setOnClickListener(v -> showConfirmFreeAll());
        mRlClassBlacklist = (RelativeLayout) window_user_layout.findViewById(R.id.ll_interactive_class_blacklist);
        mTvInteractiveOnlineTitsle = (TextView) window_user_layout.findViewById(R.id.tv_interactive_online_title);
        mRlvInteractiveClassBlacklist = (RecyclerView) window_user_layout.findViewById(R.id.rlv_interactive_class_blacklist);
        mRlInteractiveClassBlacklist = (RelativeLayout) window_user_layout.findViewById(R.id.rl_interactive_class_blacklist);
        mRlvInteractiveClassBlacklist.setLayoutManager(new LinearLayoutWrapManager(context));
        mRlvInteractiveClassBlacklist.setAdapter(blockListRecyclerViewAdapter);

        // Non-admins never see the blacklist header, so they cannot switch to the blacklist
        // section.
        if (!onlineUserPresenter.isAdmin()) {
            mRlClassBlacklist.setVisibility(View.GONE);
        }

        activeUserLayout.setOnClickListener(view -> expandLayout(EXPAND_ACTIVE));
        unActiveUserLayout.setOnClickListener(view -> expandLayout(EXPAND_UNACTIVE));
        mRlClassBlacklist.setOnClickListener(view -> expandLayout(EXPAND_KICKOUT));

        // Opens the up section first, then fills the titles and lists from whatever the presenter
        // already holds.
        expandLayout(EXPAND_ACTIVE);
        notifyDataChange();
        return window_user_layout;
    }

    //画廊布局下隐藏课件授权、画笔、屏幕分享状态显示
    private void showStudyRoomItems() {
        // Also called from notifyStudyRoomSwitch, which can arrive before the views exist; in that
        // case this returns.
        if (activeUserContainer == null)
            return;
        // In gallery layout the courseware-auth, paint and screen-share column labels are hidden
        // in both headers; otherwise they are shown.
        int visible = iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout() ? View.GONE : View.VISIBLE;
        activeUserContainer.findViewById(R.id.tv_user_ppt_auth).setVisibility(visible);
        activeUserContainer.findViewById(R.id.tv_user_ppt_paint).setVisibility(visible);
        activeUserContainer.findViewById(R.id.tv_user_screen_share).setVisibility(visible);
        // 修改布局，隐藏权限相关的icon
        unActiveUserContainer.findViewById(R.id.tv_user_ppt_auth).setVisibility(visible);
        unActiveUserContainer.findViewById(R.id.tv_user_ppt_paint).setVisibility(visible);
        unActiveUserContainer.findViewById(R.id.tv_user_screen_share).setVisibility(visible);
        // Non-admins lose both column headers entirely; expandLayout toggles them only for admins,
        // so they stay hidden.
        if (!onlineUserPresenter.isAdmin()) {
            activeUserContainer.setVisibility(View.GONE);
            unActiveUserContainer.setVisibility(View.GONE);
        }
    }

    private void showConfirmFreeAll() {
        // The dialog needs a live Activity, so nothing is shown when the context is not an
        // Activity or is finishing or destroyed.
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        new CommonDialog(getContext(), CommonDialog.ChoiceMode.Double_Blue)
                .setMainDisplayText(getString(R.string.bjysc_blocked_user_free_all))
                .setNegative(getString(R.string.bjysc_about_cancel),
                        (dialog, which) -> {
                            dialog.dismiss();
                        })
                .setPositive(getString(R.string.bjysc_all_lift),
                        (dialog, which) -> {
                            if (onlineUserPresenter != null) {
                                onlineUserPresenter.setBlockedUserFreeAll();
                            }
                            dialog.dismiss();
                        })
                .show();
    }

    /**
     * 当组展开时对应的视图
     *
     * @param type 展开的列表类型
     */
    private void expandLayout(int type) {
        // Updates every per-section view from this one value, so the three sections never show at
        // once.
        expandType = type;
        boolean activeVisible = expandType == EXPAND_ACTIVE;
        boolean unActiveVisible = expandType == EXPAND_UNACTIVE;
        boolean kickoutVisible = expandType == EXPAND_KICKOUT;

        activeListView.setVisibility(activeVisible ? View.VISIBLE : View.GONE);
        unActiveListView.setVisibility(unActiveVisible ? View.VISIBLE : View.GONE);
        mRlInteractiveClassBlacklist.setVisibility(kickoutVisible ? View.VISIBLE : View.GONE);

        // The arrow icon is hidden on the selected header and shown on the other two.
        mIvInteractiveClassUpIcon.setVisibility(activeVisible ? View.GONE : View.VISIBLE);
        mIvInteractiveClassDownIcon.setVisibility(unActiveVisible ? View.GONE : View.VISIBLE);
        mIvInteractiveClassBlacklistIcon.setVisibility(kickoutVisible ? View.GONE : View.VISIBLE);

        //根据是否选中调整标题宽度
        zoomTextWidth(activeUserTextView, activeVisible);
        zoomTextWidth(unActiveUserTextView, unActiveVisible);

        // Header containers follow the selection only for admins, which keeps showStudyRoomItems'
        // hiding in force for everyone else.
        if (onlineUserPresenter.isAdmin()) {
            activeUserContainer.setVisibility(activeVisible ? View.VISIBLE : View.GONE);
            unActiveUserContainer.setVisibility(unActiveVisible ? View.VISIBLE : View.GONE);
        }
        viewActiveDiv.setVisibility(activeVisible ? View.VISIBLE : View.GONE);
        viewUnActiveDiv.setVisibility(unActiveVisible ? View.VISIBLE : View.GONE);
        viewKickoutDiv.setVisibility(kickoutVisible ? View.VISIBLE : View.GONE);
        //当黑名单列表有用户时候 全部解除按钮显示
        mIvFreeBlockAll.setVisibility((kickoutVisible && onlineUserPresenter.getBlockedUserListCount() > 0) ? View.VISIBLE : View.GONE);
        activeUserTextView.setTypeface(activeVisible ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        unActiveUserTextView.setTypeface(unActiveVisible ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mTvInteractiveOnlineTitsle.setTypeface(kickoutVisible ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Gives the selected title the bjysc_window_user_title_width dimension and unselected titles
     * the normal width. Only LinearLayout params are changed; any other params type is left as is.
     * Returns while the fragment is detached.
     */
    private void zoomTextWidth(TextView textView, boolean active) {
        if (getContext() == null) {
            return;
        }
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            if (active) {
                linearParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.bjysc_window_user_title_width);
            } else {
                linearParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.bjysc_window_user_title_width_normal);
            }
        }
    }

    @Override
    public void notifyOnlineUserDataSetChange() {
        notifyDataChange();
    }

    /**
     * Order matters: the presenter gets the router before subscribe.
     */
    private void setPresenter(OnlineUserPresenter presenter) {
        onlineUserPresenter = presenter;
        onlineUserPresenter.setRouter(iRouter);
        onlineUserPresenter.subscribe();
    }

    private void notifyDataChange() {
        // Presenter callbacks can arrive before onCreateView has bound the views; this null check
        // skips the refresh then.
        if (activeUserTextView == null) {
            return;
        }
        activeUserTextView.setText(getString(R.string.active_user, onlineUserPresenter.getUpUserCount()));
        unActiveUserTextView.setText(getString(R.string.un_active_user, onlineUserPresenter.getDownUserCount()));
        mTvInteractiveOnlineTitsle.setText(getString(R.string.string_blacklist, onlineUserPresenter.getBlockedUserListCount()));

        // Adapters get fresh lists from the presenter. Group 0 is then expanded again, when it is
        // the id-0 "all" group, so it stays open after every refresh.
        activeGroupExpandAdapter.setDatas(onlineUserPresenter.getActiveGroupList());
        unActiveGroupExpandAdapter.setDatas(onlineUserPresenter.getUnActiveGroupList());

        //默认展开“全体”
        LPGroupItem upItem = (LPGroupItem) activeGroupExpandAdapter.getGroup(0);
        if (upItem != null && upItem.id == 0) {
            activeListView.expandGroup(0);
        }
        LPGroupItem downItem = (LPGroupItem) unActiveGroupExpandAdapter.getGroup(0);
        if (downItem != null && downItem.id == 0) {
            unActiveListView.expandGroup(0);
        }
        // The blacklist adapter reads its items straight from the presenter, so notifying it is
        // enough to refresh it.
        blockListRecyclerViewAdapter.notifyDataSetChanged();
        // The blocked count may have changed, so the free-all button is recomputed for the current
        // section.
        mIvFreeBlockAll.setVisibility((expandType == EXPAND_KICKOUT && onlineUserPresenter.getBlockedUserListCount() > 0) ? View.VISIBLE : View.GONE);

    }

    @Override
    public void upOrDownSeatContainer(IUserModel userModel, boolean seat) {
        onlineUserPresenter.upOrDownFromSeatContainer(userModel, seat);
    }

    @Override
    public void forbidChat(IUserModel userModel) {
        onlineUserPresenter.forbidChat(userModel);
    }

    @Override
    public void unForbidChat(IUserModel userModel) {
        onlineUserPresenter.unForbidChat(userModel);
    }

    @Override
    public void kickUserOut(IUserModel userModel) {
        onlineUserPresenter.kickOutUser(userModel);
    }

    /**
     * Public switch to the up section; ignored until onCreateView has created both lists.
     */
    public void showActiveUser() {
        if (activeListView == null || unActiveListView == null) {
            return;
        }
        expandLayout(EXPAND_ACTIVE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (onlineUserPresenter!=null) {
            onlineUserPresenter.destroy();
        }
    }

    @Override
    public void notifyOnlineUserCountChange() {

    }

    @Override
    public void notifyUserDataChange() {
        notifyDataChange();
    }

    @Override
    public void notifyHandsUpUserDataSetChange() {

    }

    @Override
    public void notifyActiveUserDataChange() {

    }

    @Override
    public void notifySpeakApplyResult() {

    }

    @Override
    public void notifyForbidStatus() {
        notifyDataChange();
    }

    @Override
    public void notifyForbidHandUp(boolean isForbidHandUp) {

    }

    @Override
    public void notifyCurrentSeatFull() {
        if (iRouter != null) {
            // Forwards the full-seat notice to the router event NotifyCurrentSeatFull with true;
            // skipped when there is no router.
            iRouter.getPublishSubjectByKey(EventCode.NotifyCurrentSeatFull).onNext(true);
        }
    }

    @Override
    public void showBlockedUserFreeAllUI() {

    }

    @Override
    public void notifyStudyRoomSwitch() {
        // Reapplies the column-label visibility, since the study-room mode decides it.
        showStudyRoomItems();
    }
}
