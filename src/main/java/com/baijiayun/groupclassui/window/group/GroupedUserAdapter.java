/*
 * Binds each group row of a recycler list: a colored border, an editable group name, and a paged
 * list of the group's users with one action button. Per-row state lives outside the views and is
 * keyed by adapter position: border colors and names sit in two sparse arrays, and the pager
 * adapter built on each bind sits in pagerAdapters. removeData shifts all three down together so
 * that keys keep matching rows. The selection of ungrouped users arrives from the router's
 * UngroupSelectedList subject, and the row button either pulls those users into its group or
 * removes the group's own selected users. Closing a group and users leaving it are reported
 * through OnEventListener, and destroy must be called to end the subscription.
 */
package com.baijiayun.groupclassui.window.group;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.widgets.SimpleTextWatcher;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.base.BaseRecyclerAdapter;
import com.baijiayun.groupclassui.base.BaseViewHolder;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.widget.CircleIndicator;
import com.baijiayun.livebase.models.imodels.IUserModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows are groups. Border colors and typed names are kept in sparse arrays keyed by adapter
 * position, so they survive rebinding. pagerAdapters holds one pager adapter per row position.
 */
public class GroupedUserAdapter extends BaseRecyclerAdapter<GroupedBean> {
    /**
     * Callbacks to the host. closeGroup receives the row's adapter position and the users
     * currently in that row's pager adapter; onUserExitGroup receives the users being removed from
     * a group.
     */
    interface OnEventListener {
        //关闭该组
        void closeGroup(int groupIndex, List<IUserModel> users);
        //用户退出分组
        void onUserExitGroup(List<IUserModel> users);
    }
    private IRouter iRouter;
    private SparseArray<String> groupColorSparseArray;
    private SparseArray<String> groupNameSparseArray;
    /**
     * Holds the latest list published on UngroupSelectedList. It is null until the first emission,
     * and the join action does nothing while it is null or empty.
     */
    private List<IUserModel> ungroupSelectedUsers;
    /**
     * Holds the selection last reported by whichever row's pager adapter changed most recently, so
     * it is not tied to one row.
     */
    private List<IUserModel> groupedSelectedUsers;
    private OnEventListener onEventListener;
    private List<GroupManagePagerAdapter> pagerAdapters;
    private Disposable disposable;

    /**
     * Palette of fifteen border colors; generateRandomColor compares both the group count and the
     * stored color count against its length.
     */
    private String[] colors = new String[]{
            "#F44336", "#E91E63", "#D500F9", "#3D5AFE", "#775FCF", "#03A9F4",
            "#00BCD4", "#51B155", "#8BC34A", "#50E3C2", "#FFEB3B", "#FFC107",
            "#FF9800", "#795548", "#A47564"
    };
    /**
     * Width budget for a group name: 24 ASCII characters, 12 other characters, or a mix such as 10
     * ASCII plus 7 others.
     */
    private int maxLen = 24;
    //按字符宽度限制长度：ASCII 字符计 1，其他字符计 2
    private InputFilter lengthFilter = (source, start, end, dest, dstart, dend) -> {
        // First sums the width of the text already in the field, then accepts only as many leading
        // characters of the inserted text as still fit.
        int dindex = 0;
        int count = 0;
        while (count <= maxLen && dindex < dest.length()) {
            char c = dest.charAt(dindex++);
            if (c < 128) {
                count = count + 1;
            } else {
                count = count + 2;
            }
        }
        if (count > maxLen) {
            return dest.subSequence(0, dindex - 1);
        }
        int sindex = 0;
        // Example: the field holds "abc" (width 3) and eleven Chinese characters are pasted; after
        // ten of them the width is 23, the eleventh brings it to 25, so sindex steps back to 10
        // and only ten characters are inserted.
        while (count <= maxLen && sindex < source.length()) {
            char c = source.charAt(sindex++);
            if (c < 128) {
                count = count + 1;
            } else {
                count = count + 2;
            }
        }
        if (count > maxLen) {
            sindex--;
        }
        return source.subSequence(0, sindex);
    };
    /**
     * Rejects the whole inserted text, not just the offending character, when it contains any of
     * the listed ASCII or full-width punctuation; the pattern is compiled on every call.
     */
    private InputFilter charFilter = (source, start, end, dest, dstart, dend) -> {
        String specialChar = "[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(specialChar);
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            return "";
        } else {
            return source;
        }
    };

    GroupedUserAdapter(Context context, IRouter iRouter) {
        super(context, R.layout.item_group_manage_window_grouped);
        this.iRouter = iRouter;
        pagerAdapters = new ArrayList<>();
        groupColorSparseArray = new SparseArray<>();
        groupNameSparseArray = new SparseArray<>();
        // Keeps the most recent ungrouped selection in ungroupSelectedUsers; ofType drops
        // emissions that are not lists, and the subscription lives until destroy disposes it.
        disposable = iRouter.getSubjectByKey(EventKey.UngroupSelectedList)
                .ofType(List.class)
                .subscribe((list) -> {
                    ungroupSelectedUsers = list;
                });
    }

    /**
     * pagerAdapters keeps one entry per row position, replaced on rebind. removeData and
     * updateViewPager index it by position.
     */
    @Override
    protected void convert(BaseViewHolder holder, GroupedBean groupedBean) {
        //1.设置bg的边框颜色
        setBgBorderColor(holder);
        //2.设置输入框编辑监听
        setInputFilter(holder);
        //3.设置ViewPager以及加入相应适配器
        GroupManagePagerAdapter groupManagePagerAdapter = createViewPagerAndAdapter(holder, groupedBean);
        //4.监听button按钮的点击，并于viewpager中的user进行相应操作
        listenButton(holder, groupManagePagerAdapter);
        //5.在解散分组、添加分组成员时需要进行相关回调
        int position = holder.getAdapterPosition();
        // Pads with nulls so set() can address a position beyond the current size. For example,
        // binding position 2 into an empty list adds three nulls and then sets index 2; positions
        // not yet bound stay null.
        while (pagerAdapters.size() <= position) {
            pagerAdapters.add(null);
        }
        pagerAdapters.set(position, groupManagePagerAdapter);
    }

    @Override
    public void removeData(int position) {
        // The pager adapter list and both sparse arrays are shifted along with the data, so each
        // key keeps pointing at the same group after the removed one is gone.
        super.removeData(position);
        pagerAdapters.remove(position);
        shiftKeysDown(groupColorSparseArray, position);
        shiftKeysDown(groupNameSparseArray, position);
    }

    /**
     * Moves every entry above position one key down and drops the top key. Example: {0:A, 1:B,
     * 2:C} with position 1 gives {0:A, 1:C}. A missing key+1 removes key, so gaps move down too.
     * Nothing changes when the array is empty or position is above the last key.
     */
    private void shiftKeysDown(SparseArray<String> array, int position) {
        int last = array.size() == 0 ? -1 : array.keyAt(array.size() - 1);
        for (int key = position; key < last; key++) {
            String next = array.get(key + 1);
            if (next != null) {
                array.put(key, next);
            } else {
                array.remove(key);
            }
        }
        if (last >= position) {
            array.remove(last);
        }
    }

    /**
     * 设置背景边框颜色
     *
     * @param holder BaseViewHolder
     */
    private void setBgBorderColor(BaseViewHolder holder) {
        ConstraintLayout clBorder = holder.getView(R.id.group_manage_window_item_cl_border);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(UtilsKt.getDp(4));
        drawable.setColor(Color.TRANSPARENT);
        // A position keeps its first color across rebinds; a new one is drawn only when none is
        // stored, such as after the group's close button removed it.
        int i = holder.getAdapterPosition();
        if (groupColorSparseArray.get(i) == null) {
            groupColorSparseArray.put(i, generateRandomColor());
        }
        // Stored colors are #RRGGBB strings, which Color.parseColor accepts.
        drawable.setStroke(UtilsKt.getDp(2), Color.parseColor(groupColorSparseArray.get(i)));
        clBorder.setBackgroundDrawable(drawable);
    }

    /**
     * 设置编辑分组名称输入监听
     *
     * @param holder BaseViewHolder
     */
    private void setInputFilter(BaseViewHolder holder) {
        int i = holder.getAdapterPosition();
        EditText editText = holder.getView(R.id.group_manage_window_item_et);
        // Filters run in array order, each on the previous one's output, so text rejected by
        // charFilter reaches lengthFilter as empty.
        editText.setFilters(new InputFilter[]{charFilter, lengthFilter});
        // The watcher reads the current position, and the name is saved under that key.
        // Each bind replaces the previous watcher on the EditText.
        Object oldWatcher = editText.getTag(R.id.group_manage_window_item_et);
        // The watcher is kept in the view tag under the EditText's own id so that a later bind of
        // the same recycled view can find and detach it; without this, listeners would pile up on
        // the field.
        if (oldWatcher instanceof SimpleTextWatcher) {
            editText.removeTextChangedListener((SimpleTextWatcher) oldWatcher);
        }
        // Restores the saved name before the watcher is attached.
        editText.setText(groupNameSparseArray.get(i) != null ? groupNameSparseArray.get(i) : "");
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int position = holder.getAdapterPosition();
                // getAdapterPosition is -1 while the holder has no current position, for example
                // after its row was removed, and edits made then are not stored.
                if (position >= 0) {
                    groupNameSparseArray.put(position, s.toString());
                }
            }
        };
        editText.addTextChangedListener(watcher);
        editText.setTag(R.id.group_manage_window_item_et, watcher);
    }

    @NonNull
    private GroupManagePagerAdapter createViewPagerAndAdapter(BaseViewHolder holder, GroupedBean groupedBean) {
        ViewPager viewPager = holder.getView(R.id.group_manage_window_item_vp);
        // A new pager adapter is created on every bind from the group's user list.
        GroupManagePagerAdapter groupManagePagerAdapter = new GroupManagePagerAdapter(mContext, groupedBean.getGroupUsers());
        // Each group's selection stays in its own pager adapter. The button shows "disjoint"
        // while this group has a selection, otherwise "join".
        groupManagePagerAdapter.setOnSelectedListener((selectUsers) -> {
            // A selection in any row overwrites this shared field.
            groupedSelectedUsers = selectUsers;
            holder.setText(R.id.group_manage_window_item_btn,
                    selectUsers.size() > 0 ? R.string.bjysc_group_manage_disjoint : R.string.bjysc_group_manage_join_group);
        });
        groupManagePagerAdapter.bindToViewPager(viewPager);
        // Keeps two pages on each side of the current one alive in the ViewPager.
        viewPager.setOffscreenPageLimit(2);
        CircleIndicator indicator = (CircleIndicator) holder.getView(R.id.group_manage_window_item_indicator);
        indicator.setViewPager(viewPager);
        return groupManagePagerAdapter;
    }

    /**
     * 主要就是处理两个事件，一个是关闭该组，另一个是添加用户成员/解散
     *
     * @param holder              BaseViewHolder
     * @param groupManagePagerAdapter ViewPager的Adapter
     */
    private void listenButton(BaseViewHolder holder, GroupManagePagerAdapter groupManagePagerAdapter) {
        holder.getView(R.id.group_manage_window_item_iv_close).setOnClickListener((View v) -> {
            //移除这个position对应的groupColor
            groupColorSparseArray.remove(holder.getAdapterPosition());
            if (onEventListener != null) {
                onEventListener.closeGroup(holder.getAdapterPosition(), groupManagePagerAdapter.getGroupUsers());
            }
        });

        holder.click(R.id.group_manage_window_item_btn, (View v) -> {
            //1.该按钮现在是“加入分组”
            if (holder.getText(R.id.group_manage_window_item_btn).equals(mContext.getString(R.string.bjysc_group_manage_join_group))) {
                //就将已选择的分组的用户名称加入到这个分组下，与此同时底下分组再也不能被改变
                if (ungroupSelectedUsers != null && ungroupSelectedUsers.size() > 0) {
                    // Adds the ungrouped selection to this group and publishes the same list on
                    // JoiningGroupList for other subscribers.
                    groupManagePagerAdapter.addData(ungroupSelectedUsers);
                    iRouter.getSubjectByKey(EventKey.JoiningGroupList).onNext(ungroupSelectedUsers);
                }
            } else {
                //2.该按钮现在是“解散这个/这些用户在所在分组中”
                List<IUserModel> selectedUsers = groupManagePagerAdapter.getSelectedUsers();
                // The listener is told before the users are taken out of the pager adapter, and
                // the label is then reset to join.
                if (selectedUsers != null) {
                    if (onEventListener != null) {
                        onEventListener.onUserExitGroup(selectedUsers);
                    }
                    groupManagePagerAdapter.removeData(selectedUsers);
                    holder.setText(R.id.group_manage_window_item_btn, R.string.bjysc_group_manage_join_group);
                }
            }
        });
    }


    @Override
    protected boolean isEnableListener() {
        return false;
    }

    //提供外部修改ViewPager
    public void updateViewPager(int position, IUserModel groupUser) {
        // Expects convert to have already stored a pager adapter at this position.
        pagerAdapters.get(position).addData(groupUser);
    }

    //从十五种颜色中随机选取一种未使用的颜色
    private String generateRandomColor() {
        // With as many groups or stored colors as the palette holds, the first color is reused.
        // Otherwise the method draws again until a color not yet stored under any position comes up.
        if (getItemCount() == colors.length || groupColorSparseArray.size() >= colors.length) {
            return colors[0];
        }
        // Each retry is a recursive call with a new Random, so the number of calls tends to grow
        // as fewer unused colors remain.
        Random random = new Random();
        int i = random.nextInt(colors.length);
        if (groupColorSparseArray.indexOfValue(colors[i]) == -1) {//没有重复的颜色
            return colors[i];
        } else {
            return generateRandomColor();
        }
    }

    public String getBgColor(int position) {
        // Returns null when no color is stored for the position, such as for a row not yet bound.
        return groupColorSparseArray.get(position);
    }

    public String getGroupName(int position) {
        // Returns an empty string when nothing was typed for the position.
        return groupNameSparseArray.get(position) != null ? groupNameSparseArray.get(position) : "";
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    public void destroy() {
        // Ends the subscription so ungroupSelectedUsers is no longer updated, then clears the
        // stored colors, both selections and the pager adapters.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        iRouter = null;
        if (groupColorSparseArray != null) {
            groupColorSparseArray.clear();
        }
        if (ungroupSelectedUsers != null) {
            ungroupSelectedUsers.clear();
        }
        if (groupedSelectedUsers != null) {
            groupedSelectedUsers.clear();
        }
        if (pagerAdapters != null) {
            pagerAdapters.clear();
        }
    }
}
