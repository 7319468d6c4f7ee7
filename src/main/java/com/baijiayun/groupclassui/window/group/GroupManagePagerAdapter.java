/*
 * Pages a list of group users across a ViewPager, five users per page and at most three pages, and
 * lets each user row be toggled as selected by tapping. The adapter keeps the list it is given by
 * reference, so addData and removeData change the caller's list. Each of those changes calls
 * notifyDataSetChanged, which through getItemPosition rebuilds every page and empties the
 * selection. bindToViewPager must be called before getCurrentItem can report a page.
 */
package com.baijiayun.groupclassui.window.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.StateListDrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.request.RequestOptions;
import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.ThemeDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：小组窗口管理页适配器
 */
public class GroupManagePagerAdapter extends PagerAdapter {

    /**
     * selectedUsers is owned here and handed as-is to the listener, so a listener that keeps it
     * sees later changes.
     */
    private List<IUserModel> groupUsers, selectedUsers;
    private ViewPager mViewPager;
    private Context context;
    private OnSelectedListener onSelectedListener;

    public GroupManagePagerAdapter(Context context, List<IUserModel> groupUsers) {
        this.context = context;
        this.groupUsers = groupUsers;
        this.selectedUsers = new ArrayList<>();
    }

    @Override
    public int getCount() {
        if (groupUsers == null) return 0;
        int count = 0;
        // One page per five users, capped at three: 0 users give 0 pages, 5 give 1, 7 give 2, and
        // 11 or more give 3. Users past the fifteenth still appear, because page 3 takes every
        // user from index 10 on.
        if (groupUsers.size() > 10) {
            count = 3;
        } else if (groupUsers.size() > 5) {
            count = 2;
        } else if (groupUsers.size() > 0) {
            count = 1;
        }
        return count;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild all pages with
        // unselected rows, so selectedUsers is cleared to match them.
        selectedUsers.clear();
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View item = LayoutInflater.from(context)
                .inflate(R.layout.item_group_manage_window_viewpager, container, false);
        LinearLayout ll = item.findViewById(R.id.item_group_manage_window_viewpager_ll);
        List<IUserModel> rowUser = getUsers(position);
        for (int i = 0; i < rowUser.size(); i++) {
            // Each row gets its own drawables: the theme window background while selected,
            // transparent otherwise.
            Drawable selectedDrawable = ThemeDataUtil.getCommonWindowBg(context);
            Drawable normalDrawable =
                    new DrawableBuilder().solidColor(ContextCompat.getColor(context, R.color.bjysc_transparent))
                            .build();
            View usersView = LayoutInflater.from(context).inflate(R.layout.item_group_window_user, null);
            usersView.setBackground(new StateListDrawableBuilder().normal(normalDrawable)
                    .selected(selectedDrawable)
                    .build());
            TextView tvName = usersView.findViewById(R.id.item_group_window_tv_name);
            AppCompatImageView ivHead = usersView.findViewById(R.id.item_group_window_iv_head);
            tvName.setText(UtilsKt.getEncodePhoneNumber(rowUser.get(i).getName()));
            Glide.with(context.getApplicationContext())
                    .load(rowUser.get(i).getAvatar())
                    .apply(RequestOptions.circleCropTransform())
                    .into(ivHead);

            // Copy of the loop index, because the lambda can only capture effectively final
            // locals.
            int currIndex = i;
            usersView.setOnClickListener(v -> {
                // The view's selected flag flips first and selectedUsers is brought in line with
                // it. The listener then gets the whole current selection after every tap.
                usersView.setSelected(!usersView.isSelected());
                if (usersView.isSelected()) {
                    selectedUsers.add(rowUser.get(currIndex));
                } else if (selectedUsers.size() > 0) {
                    selectedUsers.remove(rowUser.get(currIndex));
                }
                if (onSelectedListener != null) onSelectedListener.onSelected(selectedUsers);
            });
            ll.addView(usersView);
        }
        container.addView(item);
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public void bindToViewPager(ViewPager viewPager) {
        // Stored so getCurrentItem can read the page.
        mViewPager = viewPager;
        viewPager.setAdapter(this);
    }

    /**
     * 添加进入分组的人员
     */
    public void addData(IUserModel groupUser) {
        if (groupUsers != null && groupUser != null) {
            // Null arguments are ignored. Otherwise the shared list grows and all pages are
            // rebuilt, which also clears the selection.
            groupUsers.add(groupUser);
            notifyDataSetChanged();
        }
    }

    /**
     * 添加进入分组的人员
     */
    public void addData(List<IUserModel> users) {
        if (groupUsers != null && users != null) {
            groupUsers.addAll(users);
            notifyDataSetChanged();
        }
    }

    public void removeData(List<IUserModel> users) {
        if (groupUsers != null && users != null) {
            groupUsers.removeAll(users);
            notifyDataSetChanged();
        }
    }

    public int getCurrentItem() {
        // -1 means bindToViewPager has not been called yet.
        if (mViewPager == null) return -1;
        return mViewPager.getCurrentItem();
    }

    /**
     * 获得当前分组分组人员
     */
    public List<IUserModel> getGroupUsers() {
        return groupUsers;
    }

    /**
     * Page 0 covers indices 0 to 4, page 1 covers 5 to 9, and page 2 covers 10 to the end. For 7
     * users, page 0 gets subList(0, 5) and page 1 gets subList(5, 7). With five or fewer users,
     * page 0 is groupUsers itself. A position outside 0..2 yields an empty list.
     */
    private List<IUserModel> getUsers(@IntRange(from = 0, to = 2) int position) {
        List<IUserModel> tempUsers = new ArrayList<>();
        switch (position) {
            case 0:
                if (groupUsers.size() <= 5) {
                    tempUsers = groupUsers;
                }
                if (groupUsers.size() > 5) {
                    tempUsers = groupUsers.subList(0, 5);
                }
                break;
            case 1:
                if (groupUsers.size() <= 10) {
                    tempUsers = groupUsers.subList(5, groupUsers.size());
                }
                if (groupUsers.size() > 10) {
                    tempUsers = groupUsers.subList(5, 10);
                }
                break;
            case 2:
                tempUsers = groupUsers.subList(10, groupUsers.size());
                break;
        }
        return tempUsers;
    }

    public List<IUserModel> getSelectedUsers() {
        return selectedUsers;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public interface OnSelectedListener {
        void onSelected(List<IUserModel> selectedUsers);
    }
}
