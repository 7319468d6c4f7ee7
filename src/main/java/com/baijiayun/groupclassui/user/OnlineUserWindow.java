/*
 * Floating window with two tabs, all online users and hands-up users, each a fragment in a
 * ViewPager. onRoomStatusChange builds everything through initView on room entry and tears it down
 * through destroy on leaving, so one window can be built several times. A tip dot on the hands-up
 * tab shows while hands-up users exist and that tab has not been looked at. Through the router it
 * listens for seat-full events, keeps the latest replacement-user payload and passes it to the
 * seat-full dialog. A startHandsUpList call made before the tabs exist is saved and carried out at
 * the end of initView.
 */
package com.baijiayun.groupclassui.user;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.StateListDrawableBuilder;
import com.baijiayun.bjyutils.enums.ResStateType;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.util.ReplaceWindowGenerateUtil;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Objects;

public class OnlineUserWindow extends InteractiveBaseWindow implements IUserInteractionListener {

    private ViewPager viewPager;
    private OnlineUserPresenter onlineUserPresenter;
    /**
     * Pending request from startHandsUpList, cleared once the hands-up tab is selected.
     */
    private boolean startHandsUpList;
    /**
     * Set true when page 1 is selected; notifyHandsUpUserDataSetChange resets it to whether the
     * hands-up tab is selected right then.
     */
    private boolean hasCheck;
    private TabLayout.Tab onlineUserTab;
    private TabLayout.Tab handsUpTab;
    private TextView onlineUserTabTv;
    private TextView handsUpTabTv;
    private Context context;
    private AllOnlineUserListFragment onlineUserListFragment;
    /**
     * Latest payload of the UserWhenFullActiveAdd event, passed to the seat-full dialog; null
     * until one arrives.
     */
    private ReplaceUserWithStatus userWhenFullActiveAdd;
    private Disposable disposableOfSeatFull;
    private Disposable disposableOfSeatFullUserAdd;
    /**
     * Found inside the hands-up tab's custom view, so it stays null if that tab was never set up.
     */
    private View handsupTip;

    public OnlineUserWindow(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(Context context) {
        View view = View.inflate(context, R.layout.bjy_group_dialog_online_user, null);
        view.setBackground(ThemeDataUtil.getCommonWindowBg(context));
        this.context = context;
        return view;
    }

    private void subscribeSeatFullEvents() {
        // Old subscriptions are disposed first, so subscribing again never leaves two listeners
        // per event.
        RxUtils.dispose(disposableOfSeatFull);
        RxUtils.dispose(disposableOfSeatFullUserAdd);
        // Observed on the main thread because the handler opens a dialog; HandsUpUserListFragment
        // is one sender of this event.
        disposableOfSeatFull = iRouter.getPublishSubjectByKey(EventCode.NotifyCurrentSeatFull)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> notifyCurrentSeatFull());
        // Only stores the payload, so no thread switch is needed.
        disposableOfSeatFullUserAdd = iRouter.getPublishSubjectByKey(EventCode.UserWhenFullActiveAdd)
                .ofType(ReplaceUserWithStatus.class)
                .subscribe(replaceUser -> {
                    userWhenFullActiveAdd = replaceUser;
                });
    }

    private void initView(View view) {
        setAllowTouch(false);
        subscribeSeatFullEvents();
        HandsUpUserListFragment handsUpUserListFragment = HandsUpUserListFragment.newInstance();
        onlineUserListFragment = AllOnlineUserListFragment.newInstance();
        viewPager = view.findViewById(R.id.online_user_viewpager);
        TabLayout tabs = view.findViewById(R.id.user_tab);
        // A new presenter on every room entry; destroy releases the previous one.
        onlineUserPresenter = new OnlineUserPresenter(this);
        onlineUserPresenter.setRouter(iRouter);
        // For a context that is not a FragmentActivity, the pager, tabs, close button and
        // presenter subscription are all skipped.
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) context;
        // The fragments are kept by the activity's FragmentManager rather than by this window,
        // which is why destroy removes them explicitly.
        viewPager.setAdapter(new FragmentPagerAdapter(fragmentActivity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return i == 0 ? onlineUserListFragment : handsUpUserListFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Example: three hands-up users while page 0 is shown and the hands-up tab has
                // never been checked show the dot; opening page 1 sets hasCheck and hides it.
                if (i == 1) {
                    hasCheck = true;
                }
                if (onlineUserPresenter.getHandsUpUserCount() > 0 && !hasCheck) {
                    handsupTip.setVisibility(View.VISIBLE);
                } else {
                    handsupTip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Creates one tab per adapter page, so indexes 0 and 1 exist after this call.
        tabs.setupWithViewPager(viewPager);
        onlineUserTab = tabs.getTabAt(0);
        handsUpTab = tabs.getTabAt(1);


        // Both tabs share these two backgrounds: an outline when normal and the product color fill
        // when selected, with only the top corners rounded by 2dp.
        Drawable tabBgNor = new DrawableBuilder()
                .rectangle()
                .cornerRadii(UtilsKt.getDp(2), UtilsKt.getDp(2), 0, 0)
                .strokeWidth((int) UtilsKt.getDp(0.5f))
                .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke))
                .build();

        Drawable tabBgSel = new DrawableBuilder()
                .rectangle()
                .cornerRadii(UtilsKt.getDp(2), UtilsKt.getDp(2), 0, 0)
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .build();

        ColorStateList colorStateList = DisplayUtils.getColorStateList(
                ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_positive_text_color),
                ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color),
                ResStateType.selected);
        if (handsUpTab != null) {
            // The hands-up tab at index 1 uses the left-item layout and the online tab at index 0
            // the right-item layout.
            handsUpTab.setCustomView(R.layout.user_dialog_tab_left_item);
            handsUpTabTv = Objects.requireNonNull(handsUpTab.getCustomView()).findViewById(R.id.left_tab_tv);
            handsupTip = Objects.requireNonNull(handsUpTab.getCustomView()).findViewById(R.id.view_tip);
            // The count is formatted into the label, so three hands-up users become the
            // hands_up_user string filled with 3.
            handsUpTabTv.setText(context.getString(R.string.hands_up_user, onlineUserPresenter.getHandsUpUserCount()));
            handsUpTabTv.setTextColor(colorStateList);
            handsUpTabTv.setBackground(
                    new StateListDrawableBuilder()
                            .normal(tabBgNor)
                            .selected(tabBgSel)
                            .build()
            );
        }
        if (onlineUserTab != null) {
            onlineUserTab.setCustomView(R.layout.user_dialog_tab_right_item);
            onlineUserTabTv = Objects.requireNonNull(onlineUserTab.getCustomView()).findViewById(R.id.right_tab_tv);
            onlineUserTabTv.setText(context.getString(R.string.all_online_user, onlineUserPresenter.getAllUserCount()));
            onlineUserTabTv.setTextColor(colorStateList);
            onlineUserTabTv.setBackground(
                    new StateListDrawableBuilder()
                            .normal(tabBgNor)
                            .selected(tabBgSel)
                            .build()
            );
        }

        ImageView close = view.findViewById(R.id.online_user_close_iv);
        close.setOnClickListener(v -> onlineUserPresenter.closeWindow());

        // Subscribed only after the tab text views exist, since the count callbacks write into
        // them.
        onlineUserPresenter.subscribe();

        // Applies a startHandsUpList request made before the tabs were built.
        if (startHandsUpList) {
            if (handsUpTab != null) {
                handsUpTab.select();
                startHandsUpList = false;
            }
        }
    }

    public void startHandsUpList() {
        // Before initView has run the tab is null, so the request is kept for later.
        if (handsUpTab != null) {
            handsUpTab.select();
        } else {
            startHandsUpList = true;
        }
    }

    public void destroy() {
        if (onlineUserPresenter != null) {
            onlineUserPresenter.destroy();
        }
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        // The seat-full subscriptions end with the window, and initView subscribes again on the
        // next room entry.
        RxUtils.dispose(disposableOfSeatFull);
        RxUtils.dispose(disposableOfSeatFullUserAdd);
        // Removes this window's two list fragments from the activity's support FragmentManager.
        removeListFragments();
    }

    @Override
    public void notifyOnlineUserDataSetChange() {
    }

    @Override
    public void notifyOnlineUserCountChange() {
        // Refreshes the label from the presenter's current total.
        onlineUserTabTv.setText(context.getString(R.string.all_online_user, onlineUserPresenter.getAllUserCount()));
    }

    @Override
    public void notifyHandsUpUserDataSetChange() {
        // With the hands-up tab open, new hands-up users never bring up the dot; with the other
        // tab open and a count above zero they do.
        hasCheck = handsUpTab.isSelected();
        if (onlineUserPresenter.getHandsUpUserCount() > 0 && !hasCheck) {
            handsupTip.setVisibility(View.VISIBLE);
        } else {
            handsupTip.setVisibility(View.GONE);
        }
        handsUpTabTv.setText(context.getString(R.string.hands_up_user, onlineUserPresenter.getHandsUpUserCount()));

    }


    @Override
    public void notifyActiveUserDataChange() {
    }

    private void removeListFragments() {
        if (context == null) return;
        // Each matching fragment is removed in its own transaction, committed allowing state loss
        // so the removal does not throw after the activity has saved its state.
        List<Fragment> fragments = ((AppCompatActivity) context).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AllOnlineUserListFragment || f instanceof HandsUpUserListFragment) {
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }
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

    }

    @Override
    public void notifyCurrentSeatFull() {
        // Reached from the router subscription, which already delivers on the main thread.
        showFullDialog();
    }

    @Override
    public void showBlockedUserFreeAllUI() {

    }

    @Override
    public void notifyStudyRoomSwitch() {

    }

    private void showFullDialog() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // No dialog is shown for an activity that is going away.
            if (activity.isDestroyed() || activity.isFinishing()) return;
            ReplaceWindowGenerateUtil.generateWindow((GroupClassActivity) context, iRouter, userWhenFullActiveAdd);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (onlineUserPresenter != null) {
            onlineUserPresenter.destroy();
        }
    }

    @Override
    public boolean onRoomStatusChange(boolean enterOrLeave) {
        boolean canExecute = super.onRoomStatusChange(enterOrLeave);
        // Only acts when the base class allows it: leaving tears the window down and entering
        // rebuilds it, while the result is true either way.
        if (canExecute) {
            if (!enterOrLeave) {
                destroy();
            } else {
                initView(view);
            }
        }
        return true;
    }


}
