/*
 * Builds the group-management panel. Users from the live room's speak queue start in an ungrouped
 * list and can be split automatically into a requested number of groups. They can also be dragged
 * one at a time into cells of a two-column group grid, and the result is finally submitted as a
 * divide-group request. A long click on an ungrouped row shows a floating copy of it, which the
 * list's item touch listener moves with the finger and drops into the group cell under it on
 * release. isLongPress, dragingItemView, params and originX/originY are the state these two
 * callbacks share.
 */
package com.baijiayun.groupclassui.window.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.StateListDrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.request.RequestOptions;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPDivideGroupModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：小组管理弹窗
 */
public class GroupManageWindow extends InteractiveBaseWindow {

    private RecyclerView rvGrouped, rvUser;
    private GroupedUserAdapter groupedUserAdapter;
    /**
     * Set by a long click and cleared on release or cancel. While it is true, the ungrouped list
     * hands touches to its item touch listener instead of scrolling.
     */
    private boolean isLongPress;
    /**
     * maxGroupCount is the number of speak-queue users when the panel opened and caps how many
     * groups can exist. currGroupCount is the requested group count and serves as the base for
     * positions in automatic grouping.
     */
    private int columns = 2, maxGroupCount, currGroupCount = 0;
    /**
     * A single floating row view, created on the first long press and reused afterwards. It
     * carries the dragged user as its tag.
     */
    private View dragingItemView;
    /**
     * Its margins are the floating row's position inside the root view.
     */
    private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Raw screen coordinates of the previous touch event, used for each move's delta.
     */
    private float originX, originY;
    private List<Disposable> disposables;

    @SuppressLint("ClickableViewAccessibility")
    public GroupManageWindow(Context context, int groupCount) {
        super(context);
        // Consumes any touch that reaches the root view unhandled, so it does not fall through to
        // what lies beneath the panel.
        view.setOnTouchListener((v, event) -> true);
        Drawable selectedDrawable = ThemeDataUtil.getCommonWindowBg(context);
        Drawable normalDrawable =
                new DrawableBuilder().solidColor(ContextCompat.getColor(context, R.color.bjysc_transparent)).build();
        $.id(R.id.group_window_root_container)
                .view()
                .setBackground(new StateListDrawableBuilder().normal(normalDrawable)
                        .selected(selectedDrawable)
                        .build());

        List<GroupedBean> groupedUsers = new ArrayList<>();
        List<IUserModel> ungroupUsers = new ArrayList<>();

        rvGrouped = (RecyclerView) $.id(R.id.group_manage_window_rv_grouped).view();
        rvUser = (RecyclerView) $.id(R.id.group_window_rv_user).view();

        $.id(R.id.group_window_iv_close)
                .clicked(v -> iRouter.getSubjectByKey(EventKey.GroupManageLayout).onNext(false));

        $.id(R.id.group_manage_window_btn_create_group).clicked(v -> {
            // Groups cannot outnumber the users who were in the speak queue when the panel opened.
            if (groupedUserAdapter.getItemCount() == maxGroupCount) {
                showToastMessage("最多只能创建" + maxGroupCount + "个分组");
                return;
            }
            // A group created by hand starts empty with position 0.
            groupedUserAdapter.addData(new GroupedBean(new ArrayList<>(), 0));
        });

        $.id(R.id.group_window_tv_all_dissolve)
                .clicked(v -> iRouter.getSubjectByKey(EventKey.DisplayWindowAllDissolve).onNext(true));
        $.id(R.id.group_window_tv_cancel)
                .clicked(v -> iRouter.getSubjectByKey(EventKey.GroupManageLayout).onNext(false))
                .view()
                .setBackground(new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context,
                        R.attr.base_theme_dialog_negative_bg_color))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
        $.id(R.id.group_window_tv_confirm).clicked(v -> {
            // Closes the panel first. It then sends one entry per group, keyed by its index as a
            // string ("0", "1", ...), carrying the adapter's color and name for that index and the
            // members' user IDs in list order.
            iRouter.getSubjectByKey(EventKey.GroupManageLayout).onNext(false);
            LPDivideGroupModel model = new LPDivideGroupModel();
            Map<String, LPDivideGroupModel.GroupInfo> map = new HashMap<>();
            List<GroupedBean> data = groupedUserAdapter.getData();
            for (int i = 0; i < data.size(); i++) {
                LPDivideGroupModel.GroupInfo info = new LPDivideGroupModel.GroupInfo();
                GroupedBean bean = data.get(i);
                info.color = groupedUserAdapter.getBgColor(i);
                info.name = groupedUserAdapter.getGroupName(i);
                List<String> members = new ArrayList<>();
                for (int j = 0; j < bean.getGroupUsers().size(); j++) {
                    members.add(bean.getGroupUsers().get(j).getUserId());
                }
                info.members = members;
                map.put(String.valueOf(i), info);
            }

            model.groups = map;
            iRouter.getLiveRoom().requestDivideGroup(model);
        }).view()
                .setBackground(new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context,
                        R.attr.base_theme_live_product_color))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());

        currGroupCount = groupCount;
        UngroupUserAdapter ungroupUserAdapter = new UngroupUserAdapter(context);
        rvUser.setLayoutManager(new LinearLayoutManager(context));
        ungroupUserAdapter.bindToRecyclerView(rvUser);
        // After a long click, onInterceptTouchEvent returns true, so the following MOVE, UP and
        // CANCEL events reach onTouchEvent.
        rvUser.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return isLongPress;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                Log.d("分组", "onTouchEvent: " + e.getRawX() + "..." + e.getRawY());
                switch (e.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // On release the floating row is removed and the raw touch point is
                        // converted to rvGrouped coordinates. For a grid at screen (100, 200) and
                        // a finger at (350, 420), the lookup is at (250, 220). A group cell there
                        // receives the dragged user, who leaves the ungrouped list; a drop
                        // anywhere else changes nothing.
                        isLongPress = false;
                        hideDragView();
                        int[] location = new int[2];
                        rvGrouped.getLocationOnScreen(location);
                        View view = rvGrouped.findChildViewUnder(e.getRawX() - location[0], e.getRawY() - location[1]);
                        if (view != null) {
                            int position = rvGrouped.getChildAdapterPosition(view);
                            IUserModel groupUser = (IUserModel) dragingItemView.getTag();
                            groupedUserAdapter.updateViewPager(position, groupUser);
                            ungroupUserAdapter.removeData(groupUser);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        isLongPress = false;
                        hideDragView();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dragingItemView != null) {
                            // Moves the floating row by the distance since the last event; a move
                            // from raw x 300 to 312 adds 12 px to leftMargin. The new point then
                            // becomes the origin for the next move.
                            params.leftMargin += (int) (e.getRawX() - originX);
                            params.topMargin += (int) (e.getRawY() - originY);
                            dragingItemView.setLayoutParams(params);
                            originX = e.getRawX();
                            originY = e.getRawY();
                        }
                        break;
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        ungroupUserAdapter.setOnUserEventListener(new UngroupUserAdapter.OnUserEventListener() {
            @Override
            public void onUserSelected(List<IUserModel> selectedUsers) {
                iRouter.getSubjectByKey(EventKey.UngroupSelectedList).onNext(selectedUsers);
            }

            @Override
            public void onUserLongClick(View view, int position, float viewLeft, float viewTop, float rawX, float rawY) {

                Log.d("分组", "长按item的位置= " + position + "....x=" + view.getX() + "....y=" + view.getY());
                // Starts a drag by recording the press point as the origin and routing later
                // touches to the item touch listener.
                isLongPress = true;
                originX = rawX;
                originY = rawY;
                if (dragingItemView == null) {
                    dragingItemView = LayoutInflater.from(context).inflate(R.layout.item_group_window_user, null);
                    dragingItemView.setBackground(new StateListDrawableBuilder().normal(normalDrawable)
                            .selected(selectedDrawable)
                            .build());
                }
                // Every long press replaces the floating row's background with a half-white fill
                // with 4 dp corners.
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(context.getResources().getColor(R.color.bjysc_half_white));
                bgDrawable.setCornerRadius(UtilsKt.getDp(4));
                dragingItemView.setBackgroundDrawable(bgDrawable);

                IUserModel iUserModel = (IUserModel) ungroupUserAdapter.getData().get(position);
                // The tag is what ACTION_UP reads to know which user was dropped.
                dragingItemView.setTag(iUserModel);
                AppCompatImageView ivHead = dragingItemView.findViewById(R.id.item_group_window_iv_head);
                TextView tvName = dragingItemView.findViewById(R.id.item_group_window_tv_name);
                Glide.with(context.getApplicationContext())
                        .load(iUserModel.getAvatar())
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivHead);
                tvName.setText(UtilsKt.getEncodePhoneNumber(iUserModel.getName()));
                // The floating row copies the pressed row's measured size and is placed at the
                // given left and top as margins in the root view.
                params.width = view.getMeasuredWidth();
                params.height = view.getMeasuredHeight();

                params.leftMargin = (int) viewLeft;
                params.topMargin = (int) viewTop;
                ((ViewGroup) GroupManageWindow.this.view).addView(dragingItemView, params);
            }
        });

        groupedUserAdapter = new GroupedUserAdapter(context, iRouter);
        rvGrouped.setLayoutManager(new GridLayoutManager(context, columns));
        rvGrouped.setAdapter(groupedUserAdapter);
        // groupedUsers is still empty at this point. It is filled by averageGroup or randomGroup
        // below, and averageGroup calls notifyDataSetChanged afterwards.
        groupedUserAdapter.setData(groupedUsers);
        groupedUserAdapter.setOnEventListener(new GroupedUserAdapter.OnEventListener() {
            @Override
            public void closeGroup(int position, List<IUserModel> groupUsers) {
                // Closing a group removes it from the grid and returns all of its users to the
                // ungrouped list.
                groupedUserAdapter.removeData(position);
                ungroupUserAdapter.addData(groupUsers);
            }

            @Override
            public void onUserExitGroup(List<IUserModel> user) {
                ungroupUserAdapter.addData(user);
            }
        });
        List<IMediaModel> speakQueueList = iRouter.getLiveRoom().getSpeakQueueVM().getSpeakQueueList();
        // Each speak-queue entry contributes its user, and that count becomes the group limit.
        for (IMediaModel mediaModel : speakQueueList) {
            ungroupUsers.add(mediaModel.getUser());
        }
        maxGroupCount = ungroupUsers.size();
        ungroupUserAdapter.setData(ungroupUsers);
        // A group count of 0 skips automatic grouping. An even split goes straight to
        // averageGroup; otherwise randomGroup first gives the leading groups one extra user each.
        if (groupCount != 0) {
            if (ungroupUsers.size() % groupCount == 0) {
                averageGroup(groupCount, ungroupUsers, groupedUsers);
            } else {
                randomGroup(groupCount, ungroupUsers, groupedUsers);
            }
        }

        disposables = new ArrayList<>();

        // 正在入组的名单
        Disposable joinGroupDisposable = iRouter.getSubjectByKey(EventKey.JoiningGroupList)
                .ofType(List.class)
                .subscribe(users -> {
                    // Users in a JoiningGroupList event are taken out of the ungrouped list and
                    // its selection is cleared. Events that are not a List are filtered out by
                    // ofType.
                    ungroupUserAdapter.removeData((List<IUserModel>) users);
                    ungroupUserAdapter.clearSelectState();
                });
        disposables.add(joinGroupDisposable);
    }

    @Override
    protected View onCreateView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_group_manage, null);
    }

    private void hideDragView() {
        ((ViewGroup) view).removeView(dragingItemView);
    }

    /**
     * 不能恰好整除的时候，前面的组每组多分一人，直到剩余人数可以整除，再平均分组
     *
     * @param groupCount    分组个数
     * @param ungroupUsers  未分组人员
     * @param groupedUsers  已分组列表
     */
    private void randomGroup(int groupCount, List<IUserModel> ungroupUsers, List<GroupedBean> groupedUsers) {
        int userCounts = ungroupUsers.size();
        //不能整除的进行多余部分均匀的分组
        if (userCounts % groupCount != 0) {
            // Each recursive call forms one group from the first userCounts / groupCount + 1
            // remaining users, at position currGroupCount - groupCount, which counts up from 0.
            // For 7 users in 3 groups this makes a group of 3 at position 0 and leaves 4 users for
            // 2 groups, which averageGroup splits 2 and 2 at positions 1 and 2.
            int everyGroupUserCounts = userCounts / groupCount + 1;
            GroupedBean groupedBean = new GroupedBean();
            List<IUserModel> list = new ArrayList<>();
            for (int j = 0; j < everyGroupUserCounts; j++) {
                list.add(ungroupUsers.get(j));
            }
            groupedBean.setGroupUsers(list);
            groupedBean.setGroupPosition(currGroupCount - groupCount);

            groupedUsers.add(groupedBean);
            // With the taken users removed, the next call again starts from index 0.
            ungroupUsers.removeAll(list);
            groupCount--;
            randomGroup(groupCount, ungroupUsers, groupedUsers);
        } else { //兜兜转转 进行平均分组
            averageGroup(groupCount, ungroupUsers, groupedUsers);
        }
    }

    private void averageGroup(int groupCount, List<IUserModel> ungroupUsers, List<GroupedBean> groupedUsers) {
        // Only reached when the remaining count divides evenly, so every user is placed. Group i
        // takes indices i*k to (i+1)*k-1; 6 users in 3 groups give 0 to 1, 2 to 3 and 4 to 5.
        // Positions continue after any groups randomGroup already made.
        int everyGroupUserCounts = ungroupUsers.size() / groupCount;
        for (int i = 0; i < groupCount; i++) {
            GroupedBean groupedBean = new GroupedBean();
            List<IUserModel> list = new ArrayList<>();
            for (int j = i * everyGroupUserCounts; j < everyGroupUserCounts * (i + 1); j++) {
                list.add(ungroupUsers.get(j));
            }
            groupedBean.setGroupPosition(currGroupCount - groupCount + i);
            groupedBean.setGroupUsers(list);
            groupedUsers.add(groupedBean);
        }
        groupedUserAdapter.notifyDataSetChanged();
        ungroupUsers.clear();
    }

    @Override
    public void onDestroy() {
        // Disposes the JoiningGroupList subscription and releases the grouped adapter before the
        // base class teardown.
        for (Disposable disposable : disposables) {
            RxUtils.dispose(disposable);
        }
        disposables.clear();
        groupedUserAdapter.destroy();
        super.onDestroy();
    }
}
