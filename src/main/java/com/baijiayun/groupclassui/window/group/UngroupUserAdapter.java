/*
 * Binds the list of users not in any group, each row showing the name and a circle-cropped avatar.
 * Rows get a state-list background that switches on the view's selected state. Touches go only to
 * a gesture detector: a single tap toggles the row's selection and reports the full selected list,
 * and a long press reports the row view, its position and screen coordinates.
 */
package com.baijiayun.groupclassui.window.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.StateListDrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.request.RequestOptions;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.base.BaseRecyclerAdapter;
import com.baijiayun.groupclassui.base.BaseViewHolder;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.ThemeDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists users not yet in a group. Selection is tracked twice: as user models to report and to
 * restore the look on rebind, and by position.
 */
public class UngroupUserAdapter extends BaseRecyclerAdapter<IUserModel> {

    //当需要对子控件进行点击事件，可以调用此接口
    public interface OnUserEventListener {
        /**
         * Receives the adapter's own selected list, not a copy.
         */
        void onUserSelected(List<IUserModel> userModels);

        /**
         * 长按 view
         *
         * @param view         长按的 view
         * @param position     长按 view 的位置
         * @param offsetX      view 在屏幕上的横坐标
         * @param offsetY      view 在屏幕上的纵坐标
         * @param downX        触摸点在屏幕上的横坐标
         * @param downY        触摸点在屏幕上的纵坐标
         */
        void onUserLongClick(View view, int position, float offsetX, float offsetY, float downX, float downY);
    }

    private static final String TAG = BaseRecyclerAdapter.class.getCanonicalName();
    private OnUserEventListener mOnUserEventListener;
    /**
     * The listener gets this same list object on every tap, so its contents follow later taps and
     * clearSelectState.
     */
    private List<IUserModel> mSelectedUser = new ArrayList<>();
    /**
     * Records, per adapter position, whether the row was last toggled on.
     */
    private SparseBooleanArray selectedStateArray = new SparseBooleanArray();

    public UngroupUserAdapter(Context context) {
        super(context, R.layout.item_group_window_user);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The background is built once per holder here, so rebinding only needs to flip the
        // selected state.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_group_window_user, parent, false);
        //根布局的背景，两种状态，选中和未选中
        Drawable selectedDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(mContext, R.attr.base_theme_window_bg_color))
                .cornerRadius(mContext.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build();
        Drawable normalDrawable = new DrawableBuilder().solidColor(ContextCompat.getColor(mContext, R.color.bjysc_transparent)).build();
        // Set on the inner container; View.setSelected on the root passes the state down to child
        // views, and that state picks the drawable.
        view.findViewById(R.id.item_group_user_root_container)
                .setBackground(new StateListDrawableBuilder()
                        .normal(normalDrawable)
                        .selected(selectedDrawable)
                        .build());
        return new BaseViewHolder(mContext, view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void convert(BaseViewHolder holder, IUserModel groupUser) {
        View view = holder.getRootView();
        // Users not in the selected list bind unselected.
        view.setSelected(mSelectedUser.contains(groupUser));
        // A new detector is made on each bind and captures the position at bind time; taps act on
        // that index in getData().
        UserListGestureListener gestureListener = new UserListGestureListener(view, holder.getAdapterPosition());
        GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(mContext.getApplicationContext(), gestureListener);
        view.setOnTouchListener((view1, event) -> {
            gestureDetectorCompat.onTouchEvent(event);
            // Consumes every event so the row reacts only through the gesture detector.
            return true;
        });
        holder.setText(R.id.item_group_window_tv_name, UtilsKt.getEncodePhoneNumber(groupUser.getName()));
        // Loads with the application context, so the request follows the application's lifecycle
        // rather than an activity's.
        Glide.with(mContext.getApplicationContext())
                .load(groupUser.getAvatar())
                .apply(RequestOptions.circleCropTransform())
                .into((ImageView) holder.getView(R.id.item_group_window_iv_head));
    }

    @Override
    protected boolean isEnableListener() {
        return false;
    }

    public void setOnUserEventListener(OnUserEventListener onUserLongClickListener) {
        mOnUserEventListener = onUserLongClickListener;
    }

    /**
     * Handles gestures for one bound row, holding its view and the position it was bound at.
     */
    class UserListGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int position;
        private View view;

        public UserListGestureListener(View view, int position) {
            this.position = position;
            this.view = view;
            Log.d(TAG, "UserListGestureListener: " + position);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Toggles first, then mirrors the new state into the selected list and the position
            // array so that both follow the view.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                mSelectedUser.add(getData().get(position));
                selectedStateArray.put(position, true);
            } else {
                mSelectedUser.remove(getData().get(position));
                selectedStateArray.put(position, false);
            }
            if (mOnUserEventListener != null) {
                mOnUserEventListener.onUserSelected(mSelectedUser);
            }
            return super.onSingleTapUp(motionEvent);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (mOnUserEventListener != null) {
                // rawX - x gives the view's left edge on screen; for example, a touch at screen x
                // 300 that lands 40 pixels into the view gives 260.
                mOnUserEventListener.onUserLongClick(view, position, e.getRawX() - e.getX(), e.getRawY() - e.getY(), e.getRawX(), e.getRawY());
            }
        }
    }

    /**
     * Only the tracking is cleared; rows already on screen keep their look until rebound, when
     * contains() finds nothing selected.
     */
    public void clearSelectState() {
        mSelectedUser.clear();
        selectedStateArray.clear();
    }

}
