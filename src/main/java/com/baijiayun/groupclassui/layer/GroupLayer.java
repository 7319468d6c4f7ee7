/*
 * Runs a two-step group setup: init shows a window for choosing the group count, and its next-step
 * callback replaces it with a full-size group management window for that count. It also handles
 * dissolving all groups through router events. A true DisplayWindowAllDissolve hides the
 * management window and opens a confirm dialog whose buttons post GroupDissolveAllEnable. A true
 * value sends a divide-group request with an empty group map and posts false to GroupManageLayout;
 * a false value shows the management window again. The subscriptions live in this layer's own list
 * and are disposed in onDestroy.
 */
package com.baijiayun.groupclassui.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.group.GroupManageWindow;
import com.baijiayun.groupclassui.window.group.SetGroupCountWindow;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.models.LPDivideGroupModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分组，解散组用的layer
 */
public class GroupLayer extends BaseLayer {
    private final String TAG = GroupLayer.class.getCanonicalName();

    private SetGroupCountWindow setGroupCountWindow;
    private GroupManageWindow groupManageWindow;
    private CommonDialog dissolveDialog;
    /**
     * Subscriptions made in init, disposed one by one in onDestroy.
     */
    private List<Disposable> disposables;

    public GroupLayer(@NonNull Context context) {
        super(context);
    }

    public GroupLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GroupLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void init() {
        super.init();
        // False values are dropped, so only a true event opens the dissolve dialog.
        Disposable disposableDisplayAllDissolve = router.getSubjectByKey(EventKey.DisplayWindowAllDissolve)
                .ofType(Boolean.class)
                .filter(aBoolean -> aBoolean)
                .subscribe(aBoolean -> {
                    Log.d(TAG, "DisplayWindowAllDissolve: " + aBoolean);
                    showAllDissolve();
                });
        Disposable disposableDissolveAllEnable = router.getSubjectByKey(EventKey.GroupDissolveAllEnable)
                .ofType(Boolean.class)
                .subscribe(aBoolean -> {
                            Log.d(TAG, "GroupDissolveAllEnable: " + aBoolean);
                            if (aBoolean) {
                                router.getSubjectByKey(EventKey.GroupManageLayout).onNext(false);
                                // Dissolving is requested as a divide-group model whose groups map
                                // is empty.
                                LPDivideGroupModel model = new LPDivideGroupModel();
                                model.groups = new HashMap<>();
                                router.getLiveRoom().requestDivideGroup(model);
                            } else {
                                // A cancelled dissolve brings back the management window hidden by
                                // showAllDissolve.
                                if (groupManageWindow != null) {
                                    groupManageWindow.getView().setVisibility(VISIBLE);
                                }
                            }
                        }
                );
        disposables = new ArrayList<>();
        disposables.add(disposableDisplayAllDissolve);
        disposables.add(disposableDissolveAllEnable);
        showSetGroupCount();
    }

    private void showSetGroupCount() {
        setGroupCountWindow = new SetGroupCountWindow(getContext());
        // The count chosen in this window is passed straight to the management window.
        setGroupCountWindow.setOnNextStepListener(groupCount -> showGroupManage(groupCount));
        addWindow(setGroupCountWindow);
    }

    private void showGroupManage(int groupCount) {
        // The count window is removed before the management window is added over the whole layer.
        if (setGroupCountWindow != null) {
            removeWindow(setGroupCountWindow);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);

        groupManageWindow = new GroupManageWindow(getContext(), groupCount);
        addWindow(groupManageWindow, params);
    }

    private void showAllDissolve() {
        if (groupManageWindow != null) {
            groupManageWindow.getView().setVisibility(INVISIBLE);
        }
        // The dialog is built once and reused; each button only posts the choice, and the
        // subscription in init does the work.
        if (dissolveDialog == null) {
            dissolveDialog = new CommonDialog(getContext()
                    , CommonDialog.ChoiceMode.Double_Red)
                    .setMainDisplayText(getContext().getResources().getString(R.string.bjysc_group_all_dissolve_tips))
                    .setNegative(getContext().getResources().getString(R.string.bjysc_cancel), (dialog, which) -> {
                        router.getSubjectByKey(EventKey.GroupDissolveAllEnable).onNext(false);
                        dialog.dismiss();
                    })
                    .setPositive(getContext().getResources().getString(R.string.bjysc_confirm), (dialog, which) -> {
                        router.getSubjectByKey(EventKey.GroupDissolveAllEnable).onNext(true);
                        dialog.dismiss();
                    });
        }
        dissolveDialog.show();
    }

    @Override
    public void onDestroy() {
        // The null check lets this run before init or twice; each stored subscription is disposed
        // and the list is dropped.
        super.onDestroy();
        if (groupManageWindow != null) groupManageWindow.onDestroy();
        if (dissolveDialog != null && dissolveDialog.isShowing()) dissolveDialog.dismiss();
        dissolveDialog = null;
        if (disposables != null) {
            for (Disposable disposable : disposables) {
                RxUtils.dispose(disposable);
            }
            disposables.clear();
            disposables = null;
        }
    }
}
