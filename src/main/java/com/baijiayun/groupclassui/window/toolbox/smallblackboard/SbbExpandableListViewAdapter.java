/*
 * Backs an ExpandableListView with two fixed groups of students: position 0 shows the active list
 * and position 1 the inactive list. setData swaps in both lists at once, and getChildrenCount and
 * getChild route each group position to its list. getGroupView and getChildView reuse convertView
 * through holders stored in the view tag. Group headers show their list's size in a formatted
 * string, and child rows show a group color dot, status icons and the user's name.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.baijiahulian.common.cropperv2.uikit.CircleColorView;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.model.SbbStatusModel;
import com.baijiayun.livebase.models.LPUserModel;

import java.util.ArrayList;
import java.util.List;

public class SbbExpandableListViewAdapter extends BaseExpandableListAdapter {
    private List<SbbStatusModel> sbbActiveStatusModelList = new ArrayList<>();
    private List<SbbStatusModel> sbbUnActiveStatusModelList = new ArrayList<>();

    @Override
    public int getGroupCount() {
        // There are always two groups, and the methods below treat any position other than 0 as
        // the inactive group.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {//已操作列表有多少人
            return sbbActiveStatusModelList.size();
        } else {//未操作列表有多少人
            return sbbUnActiveStatusModelList.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is just its boxed index, since headers are built from list sizes rather
        // than from a model.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {//已操作列表的第childPosition位的学生model
            return sbbActiveStatusModelList.get(childPosition);
        } else {//未操作列表的第childPosition位学生model
            return sbbUnActiveStatusModelList.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        SbbStatusModel sbbStatusModel = (SbbStatusModel) getChild(groupPosition, childPosition);
        // Child ids come from the user's id string, so every id must parse as a long or
        // Long.parseLong throws NumberFormatException. Because hasStableIds returns true, the list
        // view relies on each id staying tied to the same user across refreshes.
        return Long.parseLong(sbbStatusModel.user.getUserId());
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sbb_group_title, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.groupTextView = convertView.findViewById(R.id.sbb_group_title_tv);
            groupViewHolder.itemStateIv = convertView.findViewById(R.id.sbb_group_state_iv);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // The indicator icon is set on every call, expanded or not, so a recycled header never
        // keeps the other state's icon.
        if (isExpanded) {
            groupViewHolder.itemStateIv.setImageDrawable(AppCompatResources.getDrawable(parent.getContext(), R.drawable.iv_lp_ui_down));
        } else {
            groupViewHolder.itemStateIv.setImageDrawable(AppCompatResources.getDrawable(parent.getContext(), R.drawable.iv_lp_ui_group_close));
        }
        if (groupPosition == 0) {// 已操作
            // Formats the count into the header string, e.g. 3 active students put 3 into
            // sbb_active_group.
            groupViewHolder.groupTextView.setText(parent.getContext().getResources().getString(R.string.sbb_active_group, sbbActiveStatusModelList.size()));
        } else {// 未操作
            groupViewHolder.groupTextView.setText(parent.getContext().getResources().getString(R.string.sbb_unactive_group, sbbUnActiveStatusModelList.size()));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SbbCommitStatusViewHolder sbbCommitStatusViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sbb_commit_status, null);
            sbbCommitStatusViewHolder = new SbbCommitStatusViewHolder();
            sbbCommitStatusViewHolder.checkIv = convertView.findViewById(R.id.sbb_commit_item_check_iv);
            sbbCommitStatusViewHolder.commitStudentTv = convertView.findViewById(R.id.sbb_commit_student_name);
            sbbCommitStatusViewHolder.redDotIv = convertView.findViewById(R.id.sbb_red_dot);
            sbbCommitStatusViewHolder.circleColorView = convertView.findViewById(R.id.view_group_color);
            convertView.setTag(sbbCommitStatusViewHolder);
        } else {
            sbbCommitStatusViewHolder = (SbbCommitStatusViewHolder) convertView.getTag();
        }

        // Picks the list by the same rule as getChild: group 0 reads the active list and any other
        // position reads the inactive one.
        List<SbbStatusModel> sbbStatusModelList = groupPosition == 0 ? sbbActiveStatusModelList : sbbUnActiveStatusModelList;
        SbbStatusModel sbbStatusModel = sbbStatusModelList.get(childPosition);
        if (sbbStatusModel != null) {
            // The user is cast to LPUserModel, so every model passed in must carry that type or
            // the cast throws ClassCastException.
            LPUserModel lpUserModel = (LPUserModel) sbbStatusModel.user;
            // The color dot appears only when the user has a nonzero groupId and a groupItem, and
            // its color string must be one that Color.parseColor accepts. The else branch hides
            // the dot so a recycled row does not keep a previous user's color.
            if (lpUserModel.groupId != 0 && lpUserModel.groupItem != null) {
                sbbCommitStatusViewHolder.circleColorView.setVisibility(View.VISIBLE);
                sbbCommitStatusViewHolder.circleColorView.setColor(Color.parseColor(lpUserModel.groupItem.color));
            } else {
                sbbCommitStatusViewHolder.circleColorView.setVisibility(View.GONE);
            }
            // Uses the same status-to-icon mapping as the RecyclerView adapter, and every case
            // sets both icons because rows are recycled.
            switch (sbbStatusModel.sbbStatus) {
                case NORMAL:
                    sbbCommitStatusViewHolder.checkIv.setVisibility(View.GONE);
                    sbbCommitStatusViewHolder.redDotIv.setVisibility(View.GONE);
                    break;
                case COMMIT:
                    sbbCommitStatusViewHolder.checkIv.setVisibility(View.VISIBLE);
                    sbbCommitStatusViewHolder.redDotIv.setVisibility(View.VISIBLE);
                    break;
                case READ:
                    sbbCommitStatusViewHolder.checkIv.setVisibility(View.VISIBLE);
                    sbbCommitStatusViewHolder.redDotIv.setVisibility(View.GONE);
                    break;
            }
        }
        // The name passes through UtilsKt.getEncodePhoneNumber before it is displayed.
        sbbCommitStatusViewHolder.commitStudentTv.setText(UtilsKt.getEncodePhoneNumber(sbbStatusModelList.get(childPosition).user.getName()));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class GroupViewHolder {
        TextView groupTextView;
        ImageView itemStateIv;
    }

    static class SbbCommitStatusViewHolder {
        ImageView checkIv, redDotIv;
        TextView commitStudentTv;
        CircleColorView circleColorView;
    }

    /**
     * Replaces both lists by reference and does not refresh, so call notifyDataSetChanged
     * afterwards to rebuild counts, headers and rows.
     */
    public void setData(List<SbbStatusModel> sbbActiveStatusModelList, List<SbbStatusModel> sbbUnActiveStatusModelList) {
        this.sbbActiveStatusModelList = sbbActiveStatusModelList;
        this.sbbUnActiveStatusModelList = sbbUnActiveStatusModelList;
    }

    /**
     * Returns the number of entries in the active list, e.g. 4 after setData with a 4-element
     * active list.
     */
    public int getActiveGroupCount() {
        return sbbActiveStatusModelList.size();
    }
}
