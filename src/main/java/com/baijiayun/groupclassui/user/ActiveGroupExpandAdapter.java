/*
 * Feeds an expandable list with a two-level roster: each group header is an LPGroupItem, and its
 * children are the LPUserModel entries in that group's userModelList. setDatas swaps in the data
 * and triggers a redraw. getGroupView and getChildView then recycle rows through holder objects
 * kept in view tags and fill them from the presenter, which supplies admin status, media state,
 * permissions and award counts. Child icons show an "off" or "lacking" state through their
 * selected flag, and their click handlers read that flag back to decide what to ask the presenter
 * or the IUserContract listener to do. initAward runs on each child bind and sets the shared
 * availableAward field that the award click handler reads later.
 */
package com.baijiayun.groupclassui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiahulian.common.cropperv2.uikit.CircleColorView;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.util.InteractiveUtils;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.GroupItem;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.launch.LPAwardConfig;
import com.baijiayun.liveuibase.widgets.dialog.AwardPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * describe:一对多班型头部是分组信息
 */
public class ActiveGroupExpandAdapter extends BaseExpandableListAdapter {

    /**
     * Source of room state for binding, and the target of most control requests raised by row
     * clicks.
     */
    private final OnlineUserPresenter presenter;
    /**
     * Receives the chat ban, seat and kick actions from child rows.
     */
    private final IUserContract listener;
    /**
     * Starts as an empty list so the count methods work before setDatas is called; it is protected
     * so subclasses can reach it.
     */
    protected List<LPGroupItem> lpGroupItems;

    public ActiveGroupExpandAdapter(OnlineUserPresenter presenter, IUserContract listener) {
        this.presenter = presenter;
        this.listener = listener;
        lpGroupItems = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show on the
     * next redraw; passing null would make getGroupCount throw.
     */
    public void setDatas(List<LPGroupItem> lpGroupItems) {
        this.lpGroupItems = lpGroupItems;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return lpGroupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Goes through getGroup, so a position past the end gives 0 children instead of an
        // exception; a null userModelList also counts as zero.
        LPGroupItem group = (LPGroupItem) getGroup(groupPosition);
        if (group == null) {
            return 0;
        }
        return group.userModelList == null ? 0 : group.userModelList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Only the upper bound is checked; a position at or past the size returns null, which
        // every caller here treats as "nothing to show".
        if (groupPosition >= lpGroupItems.size()) {
            return null;
        }
        return lpGroupItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        LPGroupItem group = (LPGroupItem) getGroup(groupPosition);
        if (group == null) {
            return null;
        }
        if (group.userModelList.isEmpty() && group.userModelList.size() <= childPosition) {
            return null;
        }
        return group.userModelList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        LPGroupItem group = (LPGroupItem) getGroup(groupPosition);
        if (group == null) {
            return 0;
        }
        // Because hasStableIds returns true, the list view may use these ids to track groups
        // across data changes.
        return group.id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id comes from the user's number string, so "1024" gives 1024; a null or
        // non-numeric number throws NumberFormatException, which is caught and leaves the id at 0.
        LPUserModel lpUserModel = (LPUserModel) getChild(groupPosition, childPosition);
        if (lpUserModel == null) {
            return 0L;
        }
        long id = 0;
        try {
            id = Long.parseLong(lpUserModel.number);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public boolean hasStableIds() {
        // Stability rests on group.id and the parsed user numbers; every user whose number fails
        // to parse shares id 0.
        return true;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        // Views are inflated and looked up only for a fresh row; a recycled row brings its holder
        // back through the tag.
        if (convertView == null) {
            groupHolder = new GroupHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bjy_group_layout_group_info, parent, false);
            groupHolder.tvGroupName = convertView.findViewById(R.id.tv_group_name);
            groupHolder.tvGroupAwardCount = convertView.findViewById(R.id.tv_group_award_count);
            groupHolder.ivGroupAward = convertView.findViewById(R.id.iv_group_award);
            groupHolder.tvGroupExpand = convertView.findViewById(R.id.tv_group_expand);
            groupHolder.viewGroupColor = convertView.findViewById(R.id.view_group_color);//更改颜色
            groupHolder.rlLayoutGroup = convertView.findViewById(R.id.rl_layout_group);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        LPGroupItem group = (LPGroupItem) getGroup(groupPosition);
        // An out-of-range group returns the recycled view unchanged.
        if (group == null) {
            return convertView;
        }
        // A group with id 0 or no groupItemModel cannot simply be left out, because it still
        // counts in getGroupCount. Its header is shrunk to one pixel and hidden instead.
        if (group.id == 0 || group.groupItemModel == null) {
            //不是分组带回来的数据 处理为不显示当前的view
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            groupHolder.rlLayoutGroup.setLayoutParams(layoutParams);
            groupHolder.rlLayoutGroup.setVisibility(View.GONE);
            groupHolder.tvGroupExpand.setVisibility(View.GONE);
            groupHolder.ivGroupAward.setVisibility(View.GONE);
            groupHolder.tvGroupAwardCount.setVisibility(View.GONE);
            return convertView;
        }
        // This branch has to undo everything the hidden branch sets, since the same recycled view
        // may have been collapsed for an earlier group.
        groupHolder.tvGroupExpand.setVisibility(View.VISIBLE);
        groupHolder.rlLayoutGroup.setVisibility(View.VISIBLE);
        // The expand indicator shows the open state through its selected flag.
        groupHolder.tvGroupExpand.setSelected(isExpanded);
        //老师和助教可见
        groupHolder.ivGroupAward.setVisibility(presenter.isAdmin() ? View.VISIBLE : View.GONE);
        groupHolder.tvGroupAwardCount.setVisibility(presenter.isAdmin() ? View.VISIBLE : View.GONE);
        // Shows the presenter's award total for this group id. The text is set even when the view
        // is hidden for non-admins.
        groupHolder.tvGroupAwardCount.setText(String.valueOf(presenter.getAwardGroupCount(group.id)));
        RelativeLayout.LayoutParams colorlayoutParams = (RelativeLayout.LayoutParams) groupHolder.viewGroupColor.getLayoutParams();
        // The colour dot's left margin is reset to 0 on every bind.
        colorlayoutParams.leftMargin = 0;
        // Restores the full row height from the dimension resource, because a recycled view may
        // still carry the one-pixel height set above.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getContext().getResources().getDimensionPixelSize(R.dimen.bjysc_window_user_content_height));
        groupHolder.rlLayoutGroup.setLayoutParams(layoutParams);
        GroupItem groupItem = group.groupItemModel;
        // Produces the name followed by the member count, so a group "A" with 3 users reads
        // "A(3)". Unlike getChildrenCount, this reads userModelList with no null check.
        groupHolder.tvGroupName.setText(groupItem.name + "(" + group.userModelList.size() + ")");
        // The colour string goes through Color.parseColor, so it must be in a form that method
        // accepts, such as "#FF0000".
        groupHolder.viewGroupColor.setColor(Color.parseColor(groupItem.color));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GroupChildHolder groupChildHolder;
        if (convertView == null) {
            groupChildHolder = new GroupChildHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bjysc_item_online_user, parent, false);
            groupChildHolder.tvUserName = convertView.findViewById(R.id.tv_user_name);
            groupChildHolder.tvUserLabel = convertView.findViewById(R.id.tv_user_label);
            groupChildHolder.userContainer = convertView.findViewById(R.id.ll_user_container);
            groupChildHolder.awardContainer = convertView.findViewById(R.id.ll_award_container);
            groupChildHolder.tvAward = convertView.findViewById(R.id.tv_user_award);
            groupChildHolder.ivAwardIcon = convertView.findViewById(R.id.bjysc_online_user_award_icon);
            groupChildHolder.ivCamera = convertView.findViewById(R.id.iv_user_camera);
            groupChildHolder.ivMic = convertView.findViewById(R.id.iv_user_mic);
            groupChildHolder.ivPPTPaint = convertView.findViewById(R.id.iv_user_ppt_paint);
            groupChildHolder.ivPPTAuth = convertView.findViewById(R.id.iv_user_ppt_auth);
            groupChildHolder.ivChat = convertView.findViewById(R.id.iv_user_chat);
            groupChildHolder.ivScreenShare = convertView.findViewById(R.id.iv_user_screen_share);
            groupChildHolder.ivSpeakStauts = convertView.findViewById(R.id.iv_user_speak_status);
            groupChildHolder.ivKickout = convertView.findViewById(R.id.iv_user_kickout);
            convertView.setTag(groupChildHolder);
        } else {
            groupChildHolder = (GroupChildHolder) convertView.getTag();
        }
        LPUserModel userModel = (LPUserModel) getChild(groupPosition, childPosition);
        if (userModel == null) {
            return convertView;
        }

        // Award, kickout and chat controls appear only for students. INVISIBLE rather than GONE
        // keeps their space in the row.
        int visibility = userModel.getType() == LPConstants.LPUserType.Student ? View.VISIBLE : View.INVISIBLE;
        groupChildHolder.awardContainer.setVisibility(visibility);
        groupChildHolder.ivKickout.setVisibility(visibility);
        groupChildHolder.ivChat.setVisibility(visibility);

        // Paint, PPT permission and screen share icons need two conditions: the presenter is not
        // in study gallery mode, and the user is a student.
        int studyRoomVisible = !presenter.isStudyGalleryMode() && userModel.getType() == LPConstants.LPUserType.Student ? View.VISIBLE : View.INVISIBLE;

        groupChildHolder.ivPPTPaint.setVisibility(studyRoomVisible);
        groupChildHolder.ivPPTAuth.setVisibility(studyRoomVisible);
        groupChildHolder.ivScreenShare.setVisibility(studyRoomVisible);//studyRoom paint,pptauth 需要隐藏!

        // A teacher gets a label whose text is the presenter's custom teacher label and whose
        // background uses the theme's product colour. The control container becomes visible only
        // when enable1v1TeacherOffStage allows it.
        if (userModel.getType() == LPConstants.LPUserType.Teacher) {
            groupChildHolder.userContainer.setVisibility(View.INVISIBLE);
            groupChildHolder.tvUserLabel.setText(presenter.getTeacherCustomLabelText());
            groupChildHolder.tvUserLabel.setBackground(ThemeDataUtil.getCustomLabelBg(parent.getContext(),
                    ThemeDataUtil.getColorFromThemeConfigByAttrId(
                            parent.getContext(),
                            R.attr.base_theme_live_product_color
                    )
            ));
            groupChildHolder.tvUserLabel.setVisibility(View.VISIBLE);
            if (presenter.enable1v1TeacherOffStage()) {
                groupChildHolder.userContainer.setVisibility(View.VISIBLE);
            } else {
                //老师不显示头像等内容,显示label即可
                groupChildHolder.userContainer.setVisibility(View.INVISIBLE);
            }
        } else if (userModel.getType() == LPConstants.LPUserType.Assistant) {
            // An assistant keeps the controls and gets its own label text and label colour.
            groupChildHolder.userContainer.setVisibility(View.VISIBLE);
            groupChildHolder.tvUserLabel.setText(presenter.getAssistantCustomLabelText());
            groupChildHolder.tvUserLabel.setBackground(ThemeDataUtil.getCustomLabelBg(parent.getContext(),
                    ThemeDataUtil.getColorFromThemConfigByColorId(
                            parent.getContext(),
                            R.color.bjy_base_assistant_custom_label_bg_color
                    )
            ));
            groupChildHolder.tvUserLabel.setVisibility(View.VISIBLE);
        } else {
            // Any other user type shows controls and no label. Hiding the label is needed because
            // a recycled row may still show one.
            groupChildHolder.userContainer.setVisibility(View.VISIBLE);
            groupChildHolder.tvUserLabel.setVisibility(View.GONE);
        }

        // A viewer who is not an admin loses the whole control container, whatever the role branch
        // above chose. This check must therefore run after that branch.
        if (!presenter.isAdmin()) {
            //学生隐藏所有按钮
            groupChildHolder.userContainer.setVisibility(View.GONE);
        }

        // Mic and camera icons depend on isActiveGroup, which returns true here, so a subclass can
        // hide them.
        groupChildHolder.ivMic.setVisibility(isActiveGroup() ? View.VISIBLE : View.GONE);
        groupChildHolder.ivCamera.setVisibility(isActiveGroup() ? View.VISIBLE : View.GONE);

        // The name is passed through UtilsKt.getEncodePhoneNumber before it is displayed.
        groupChildHolder.tvUserName.setText(UtilsKt.getEncodePhoneNumber(userModel.getName()));
        LPMediaModel mediaModel = presenter.getMediaModel(userModel);
        boolean isAudioOn, isVideoOn;
        // For the local user, the presenter's own audio and video flags are used. For anyone else
        // the media model is used, and a missing model counts as both off.
        if (isSelf(userModel)) {
            isAudioOn = presenter.isSelfAudioOn();
            isVideoOn = presenter.isSelfVideoOn();
        } else {
            isAudioOn = mediaModel != null && mediaModel.audioOn;
            isVideoOn = mediaModel != null && mediaModel.videoOn;
        }
        //coworking-1v1模式单老师不允许上下台
        boolean singleTutorUser = presenter.isSingleTutorUser(userModel);
        // Seat toggling is disabled for PC_H5 users and for the presenter's single tutor user.
        groupChildHolder.ivSpeakStauts.setEnabled(userModel.getEndType() != LPConstants.LPEndType.PC_H5 && !singleTutorUser);

        // Paint, PPT permission and screen share are enabled only in an active group for a user
        // who is not PC_H5. Inside that case, the mic is also disabled in self study mode and for
        // a single tutor user.
        if (isActiveGroup() && userModel.getEndType() != LPConstants.LPEndType.PC_H5) {
            groupChildHolder.ivPPTPaint.setEnabled(true);
            groupChildHolder.ivPPTAuth.setEnabled(true);
            groupChildHolder.ivScreenShare.setEnabled(true);
            groupChildHolder.ivMic.setEnabled(!presenter.isSelfStudyMode() && !singleTutorUser);
            groupChildHolder.ivCamera.setEnabled(!singleTutorUser);
            groupChildHolder.tvAward.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(
                    groupChildHolder.tvAward.getContext(),
                    R.attr.base_theme_window_main_text_color
            ));
        } else {
            groupChildHolder.ivPPTPaint.setEnabled(false);
            groupChildHolder.ivPPTAuth.setEnabled(false);
            groupChildHolder.ivScreenShare.setEnabled(false);
            groupChildHolder.tvAward.setTextColor(ContextCompat.getColor(
                    groupChildHolder.tvAward.getContext(),
                    R.color.base_icon_color
            ));
        }
        // Selected means off or lacking: the camera is selected when video is off, and PPT auth is
        // selected when the user has no PPT permission. Chat is the exception and is selected when
        // chat is forbidden.
        groupChildHolder.ivCamera.setSelected(!isVideoOn);
        groupChildHolder.ivMic.setSelected(!isAudioOn);
        groupChildHolder.ivPPTPaint.setSelected(!InteractiveUtils.hasDrawingAuth(presenter.getRouter().getLiveRoom(), userModel));
        groupChildHolder.ivPPTAuth.setSelected(!presenter.hasPPTAuth(userModel));//判断是否有ppt操作权限
        groupChildHolder.ivScreenShare.setSelected(!presenter.hasScreenShare(userModel));
        groupChildHolder.ivSpeakStauts.setSelected(!presenter.isOnVideoSeat(userModel));
        groupChildHolder.ivChat.setSelected(userModel.isForbidChat);
        groupChildHolder.tvAward.setText(String.valueOf(presenter.getAwardCount(userModel.number)));
        // Runs after the count text is set; it picks the award icon and updates availableAward.
        initAward(parent.getContext(), userModel, groupChildHolder);

        // availableAward is read when the click happens, not when the row is bound. It therefore
        // holds whatever the latest initAward call set. When it is null, one shared popup is
        // created on first use, pointed at this user and shown from the icon. Otherwise the single
        // enabled award is requested directly.
        groupChildHolder.awardContainer.setOnClickListener(v -> {
            if (availableAward == null) {//表示可以所有的气泡都可以点亮
                if (awardPopupWindow == null) {
                    awardPopupWindow = new AwardPopupWindow(parent.getContext(), presenter::requestAward);
                }
                awardPopupWindow.setUserModel(userModel);
                awardPopupWindow.show(groupChildHolder.ivAwardIcon);
            } else {
                presenter.requestAward(userModel, availableAward.key);
            }
        });
        // Camera click passes the camera's selected flag (true when video is off) as the first
        // flag and the current audio state as the second. With video off and mic on, the call gets
        // (userId, true, true).
        groupChildHolder.ivCamera.setOnClickListener(v -> presenter.controlRemoteSpeak(userModel.userId, groupChildHolder.ivCamera.isSelected(), !groupChildHolder.ivMic.isSelected()));
        // Mic click mirrors the camera: the current video state goes first, and the mic's selected
        // flag (true when audio is off) goes second.
        groupChildHolder.ivMic.setOnClickListener(v -> presenter.controlRemoteSpeak(userModel.userId, !groupChildHolder.ivCamera.isSelected(), groupChildHolder.ivMic.isSelected()));
        // These three pass their selected flag, which is true when the user lacks that right, so
        // each click asks for the opposite of what the row shows.
        groupChildHolder.ivPPTAuth.setOnClickListener(v -> presenter.changePPTAuth(groupChildHolder.ivPPTAuth.isSelected(), userModel.number));
        groupChildHolder.ivPPTPaint.setOnClickListener(v -> presenter.changePPTPaint(groupChildHolder.ivPPTPaint.isSelected(), userModel.number));
        groupChildHolder.ivScreenShare.setOnClickListener(v -> presenter.changeScreenShare(groupChildHolder.ivScreenShare.isSelected(), userModel));

        // The choice between forbid and unforbid comes from the model's isForbidChat at click
        // time, not from the icon.
        groupChildHolder.ivChat.setOnClickListener(v -> {
            if (userModel.isForbidChat) {
                listener.unForbidChat(userModel);
            } else {
                listener.forbidChat(userModel);
            }
        });
        // Asks for the opposite of the presenter's current seat state for this user.
        groupChildHolder.ivSpeakStauts.setOnClickListener(v -> listener.upOrDownSeatContainer(userModel, !presenter.isOnVideoSeat(userModel)));
        groupChildHolder.ivKickout.setOnClickListener(v -> listener.kickUserOut(userModel));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are never selectable, so interaction happens only through the icon click handlers.
        return false;
    }

    /**
     * Caches the header views of one recycled group row.
     */
    static class GroupHolder {
        TextView tvGroupName;
        TextView tvGroupExpand;
        TextView tvGroupAwardCount;
        View ivGroupAward;
        CircleColorView viewGroupColor;
        RelativeLayout rlLayoutGroup;
    }

    /**
     * Holds the single enabled award config, or null when zero or several are enabled. It is
     * shared by all rows and left unchanged when the presenter has no configs.
     */
    private LPAwardConfig availableAward = null;

    /**
     * Caches the views of one recycled child row.
     */
    static class GroupChildHolder {
        TextView tvUserName;
        TextView tvUserLabel;
        LinearLayout userContainer;
        LinearLayout awardContainer;
        TextView tvAward;
        ImageView ivAwardIcon;
        ImageView ivCamera;
        ImageView ivMic;
        ImageView ivPPTPaint;
        ImageView ivPPTAuth;
        ImageView ivChat;
        ImageView ivScreenShare;
        ImageView ivSpeakStauts;
        ImageView ivKickout;
    }

    /**
     * One popup is reused for every row. It is created on the first click that needs it, and each
     * later click points it at the clicked user.
     */
    private AwardPopupWindow awardPopupWindow;

    private void initAward(Context context, LPUserModel lpUserModel, GroupChildHolder groupChildHolder) {
        // Without configs, both the icon and availableAward keep their earlier values.
        LPAwardConfig[] configs = presenter.getAwardConfigs();
        if (configs == null) return;
        int enableCount = 0;
        LPAwardConfig current = null;
        // Counts configs with isEnable equal to 1 and remembers the last such config. Flags 0,1,0
        // give a count of 1 and the middle config; flags 1,1 give a count of 2.
        for (LPAwardConfig config : configs) {
            if (config.isEnable == 1) {
                current = config;
                enableCount++;
            }
        }
        // Zero or several enabled awards give the default icon and the popup path. Exactly one
        // gives that award's icon and a direct request on click.
        if (enableCount > 1 || current == null) {
            // The disabled look needs both a non-active group and a PC_H5 user. Since
            // isActiveGroup returns true here, only a subclass can reach it.
            if (!isActiveGroup() && lpUserModel.getEndType() == LPConstants.LPEndType.PC_H5) {
                groupChildHolder.awardContainer.setEnabled(false);
                groupChildHolder.ivAwardIcon.setImageResource(R.drawable.bjysc_ic_user_list_award_default_disable);
            } else {
                groupChildHolder.ivAwardIcon.setImageResource(R.drawable.bjysc_ic_user_list_award_default);
            }
            availableAward = null;
        } else {
            if (!isActiveGroup() && lpUserModel.getEndType() == LPConstants.LPEndType.PC_H5) {
                groupChildHolder.awardContainer.setEnabled(false);
                groupChildHolder.ivAwardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bjysc_user_ic_award_disable));
            } else {
                groupChildHolder.ivAwardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bjysc_user_ic_award));
            }
            availableAward = current;
        }
    }

    private boolean isSelf(IUserModel userModel) {
        // Compares user ids with TextUtils.equals, which treats two null ids as equal.
        return TextUtils.equals(userModel.getUserId(), presenter.getCurrentUser().getUserId());
    }

    /**
     * 显示按钮,是否为一对多
     */
    protected boolean isActiveGroup() {
        // Returning true keeps mic and camera visible and allows the interaction icons to be
        // enabled; a subclass returning false hides and disables them.
        return true;
    }

}
