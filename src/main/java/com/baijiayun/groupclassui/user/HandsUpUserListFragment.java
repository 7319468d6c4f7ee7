/*
 * Shows the students who have raised their hands, each with agree and disagree buttons, plus a
 * switch that forbids or allows hand-raising. onCreateView builds a RecyclerView whose adapter
 * reads every row and the row count from an OnlineUserPresenter that gets this fragment as its
 * listener. The presenter calls back notifyHandsUpUserDataSetChange to refresh the list and
 * notifyForbidHandUp to swap between the list and the forbidden notice. The router must already be
 * taken from the host in onAttach, because setPresenter hands it to the presenter. The presenter
 * lives from onCreateView to onDestroyView.
 */
package com.baijiayun.groupclassui.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiahulian.common.cropperv2.uikit.CircleColorView;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.glide.Glide;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.AliCloudImageUtil;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPGroupItem;

public class HandsUpUserListFragment extends Fragment
        implements IUserInteractionListener {

    /**
     * Replaced by a new instance on each onCreateView and destroyed in onDestroyView; the adapter
     * reads all its data through it.
     */
    private OnlineUserPresenter userPresenter;
    private RecyclerView recyclerView;
    private LinearLayout showForbidHandsUp;
    private TextView btnForbidHandsUp;
    /**
     * Last state reported through notifyForbidHandUp; the button asks for its opposite, so before
     * any report the first click requests forbidding.
     */
    private boolean isForbidHandUp = false;
    private HandsUpUserListRecyclerViewAdapter handsUpAdapter;
    /**
     * Stays null when the host context is not a RouterListener; the presenter then gets a null
     * router and notifyCurrentSeatFull does nothing.
     */
    private IRouter iRouter;

    public HandsUpUserListFragment() {
    }

    public static HandsUpUserListFragment newInstance() {
        return new HandsUpUserListFragment();
    }

    private void setPresenter(OnlineUserPresenter userPresenter) {
        this.userPresenter = userPresenter;
        // The router is set before subscribe, so the subscription already has it.
        this.userPresenter.setRouter(iRouter);
        this.userPresenter.subscribe();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RouterListener) {
            iRouter = ((RouterListener) context).getRouter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bjysc_fragment_handup, container, false);
        final Context context = view.getContext();
        recyclerView = view.findViewById(R.id.bjysc_hands_up_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Runs before the adapter is attached, so getItemCount and onBindViewHolder never see a
        // null presenter.
        setPresenter(new OnlineUserPresenter(this));
        handsUpAdapter = new HandsUpUserListRecyclerViewAdapter();
        recyclerView.setAdapter(handsUpAdapter);
        
        // 禁止举手相关UI
        showForbidHandsUp = view.findViewById(R.id.bjysc_show_forbid_handsUp);
        btnForbidHandsUp = view.findViewById(R.id.bjysc_btn_handUp);
        // The click only sends a request; the button text, icon and list visibility change later,
        // when notifyForbidHandUp reports the new state.
        btnForbidHandsUp.setOnClickListener(view1 -> userPresenter.requestForbidRaiseHand(!isForbidHandUp));

        //设置初始状态
        if (userPresenter != null) {
            // Queries the starting forbid state; the UI is updated only in notifyForbidHandUp,
            // never here.
            userPresenter.getForbidRaiseHandUp();
        }
        return view;
    }

    /**
     * Used by each row's agree button and forwards to the presenter.
     */
    void agreeSpeakApply(IUserModel userModel) {
        userPresenter.agreeSpeakApply(userModel);
    }

    void disagreeSpeakApply(String uid) {
        userPresenter.disagreeSpeakApply(uid);
    }

    /**
     * Holds no data of its own: each position is resolved through the presenter at bind time.
     */
    class HandsUpUserListRecyclerViewAdapter extends RecyclerView.Adapter<HandsUpUserListRecyclerViewAdapter.ViewHolder> {

        @NonNull
        @Override
        public HandsUpUserListRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hands_up_user, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HandsUpUserListRecyclerViewAdapter.ViewHolder viewHolder, int i) {
            // With no user at this position the holder keeps whatever a previous bind left in it.
            final IUserModel userModel = userPresenter.getHandsUpUser(i);
            if (userModel == null) {
                return;
            }
            viewHolder.userNameTv.setText(UtilsKt.getEncodePhoneNumber(userModel.getName()));
            // Glide needs a Context, and getContext() is null once the fragment is detached.
            if (!TextUtils.isEmpty(userModel.getAvatar()) && getContext() != null) {
                Glide.with(getContext())
                        .asDrawable()
                        .load(AliCloudImageUtil.getRoundedAvatarUrl(userModel.getAvatar(), 64))
                        .into(viewHolder.userAvatarIv);
            } else {
                if (getContext() != null) {
                    // Cancelling the Glide request keeps a recycled holder from later receiving an
                    // earlier user's avatar.
                    Glide.with(getContext()).clear(viewHolder.userAvatarIv);
                }
                viewHolder.userAvatarIv.setImageDrawable(null);
            }

            // Both listeners capture this row's user, and each rebind replaces them.
            viewHolder.handsUpIv.setOnClickListener(view -> agreeSpeakApply(userModel));
            viewHolder.disagreeHandsUpIv.setOnClickListener(v -> disagreeSpeakApply(userModel.getUserId()));
            // Group id 0 hides the group tag; any other id shows it unless the lookup below fails.
            if (userModel.getGroup() == 0) {
                viewHolder.groupContainer.setVisibility(View.GONE);
            } else {
                viewHolder.groupContainer.setVisibility(View.VISIBLE);
                LPGroupItem lpGroupItem = userPresenter.getGroupItem(userModel.getGroup());
                // For an unknown group, the container is hidden.
                if (lpGroupItem == null || lpGroupItem.groupItemModel == null) {
                    viewHolder.groupContainer.setVisibility(View.GONE);
                    return;
                }
                viewHolder.groupNameTv.setText(lpGroupItem.groupItemModel.name);
                // The group's color string must be in a form Color.parseColor accepts, such as
                // "#RRGGBB", or it throws IllegalArgumentException.
                viewHolder.groupColorView.setColor(Color.parseColor(lpGroupItem.groupItemModel.color));
            }
        }

        @Override
        public int getItemCount() {
            // Read fresh on every layout pass, so the list follows the presenter after each
            // notifyDataChange.
            return userPresenter.getHandsUpUserCount();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView userAvatarIv;
            TextView userNameTv;
            TextView groupNameTv;
            ImageView handsUpIv;
            ImageView disagreeHandsUpIv;
            View groupContainer;
            CircleColorView groupColorView;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                userAvatarIv = itemView.findViewById(R.id.user_avatar_iv);
                userNameTv = itemView.findViewById(R.id.tv_user_name);
                handsUpIv = itemView.findViewById(R.id.agree_hand_up_iv);
                disagreeHandsUpIv = itemView.findViewById(R.id.disagree_hand_up_iv);
                groupContainer = itemView.findViewById(R.id.ll_group_container);
                groupNameTv = itemView.findViewById(R.id.tv_group_name);
                groupColorView = itemView.findViewById(R.id.view_group_color);
            }
        }
    }

    public void notifyDataChange() {
        // Rebinds every row, since the presenter only signals that something in the hands-up list
        // changed.
        handsUpAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyOnlineUserDataSetChange() {

    }

    @Override
    public void notifyOnlineUserCountChange() {

    }

    @Override
    public void notifyHandsUpUserDataSetChange() {
        // Of the presenter's callbacks, only this one refreshes the list; the empty ones are not
        // needed by this view.
        notifyDataChange();
    }

    @Override
    public void notifyActiveUserDataChange() {

    }

    @Override
    public void notifySpeakApplyResult() {

    }

    @Override
    public void notifyForbidStatus() {

    }

    @Override
    public void notifyUserDataChange() {

    }

    @Override
    public void notifyForbidHandUp(boolean forbidHandUp) {
        // Returns early when detached, since both the drawable and the UI thread come from the
        // host.
        if (getActivity() == null || getContext() == null) {
            return;
        }
        // While forbidden the button shows the icon for lifting the ban, and otherwise the icon
        // for imposing it.
        Drawable drawable = forbidHandUp ? ContextCompat.getDrawable(getContext(), R.drawable.ic_not_forbid_hand_up) :
                ContextCompat.getDrawable(getContext(), R.drawable.ic_forbid_hand_up);
        getActivity().runOnUiThread(() -> {
            // Stored on the UI thread with the view change, so the next click requests the
            // opposite of what the screen shows.
            this.isForbidHandUp = forbidHandUp;
            if (forbidHandUp) {
                recyclerView.setVisibility(View.GONE);
                showForbidHandsUp.setVisibility(View.VISIBLE);
                btnForbidHandsUp.setText(getString(R.string.bjysc_un_forbid_hands_up));
                btnForbidHandsUp.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_live_product_color));
            } else {
                showForbidHandsUp.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                btnForbidHandsUp.setText(getString(R.string.bjysc_forbid_hands_up));
                btnForbidHandsUp.setTextColor(getResources().getColor(R.color.bjysc_red));
            }
            if (drawable != null) {
                // setCompoundDrawables draws nothing without bounds, so they are set to the
                // drawable's minimum size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnForbidHandsUp.setCompoundDrawables(drawable, null, null, null);
            }
        });
    }

    @Override
    public void notifyCurrentSeatFull() {
        if (iRouter != null) {
            // OnlineUserWindow subscribes to this key and shows the seat-full dialog on the main
            // thread.
            iRouter.getPublishSubjectByKey(EventCode.NotifyCurrentSeatFull).onNext(true);
        }
    }

    @Override
    public void showBlockedUserFreeAllUI() {

    }

    @Override
    public void notifyStudyRoomSwitch() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new presenter is created with the next view, so this one must be released together
        // with this view.
        if (userPresenter != null) {
            userPresenter.destroy();
        }
    }
}
