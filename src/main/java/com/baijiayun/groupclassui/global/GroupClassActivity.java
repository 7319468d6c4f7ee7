package com.baijiayun.groupclassui.global;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baijiayun.groupclassui.InteractiveClassUI;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.window.IRoomStatusListener;
import com.baijiayun.groupclassui.window.status.StatusBarWindow;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.listener.LPLaunchListener;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The class room: enters the room given by the "code" or "sign" extra, then lays out the windows
 * and tells every IRoomStatusListener whether the room is usable.
 */
public class GroupClassActivity extends AppCompatActivity implements RouterListener {

    private RouterImpl router;
    private final List<IRoomStatusListener> roomStatusListeners = new CopyOnWriteArrayList<>();
    private boolean isRoomActive;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private StatusBarWindow statusBarWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LPLaunchListener launchListener = new LPLaunchListener() {
            @Override
            public void onLaunchSteps(int step, int totalStep) {
            }

            @Override
            public void onLaunchError(LPError error) {
                showEnterError(error);
            }

            @Override
            public void onLaunchSuccess(LiveRoom liveRoom) {
                onRoomEntered(liveRoom);
            }
        };
        Serializable code = getIntent().getSerializableExtra("code");
        Serializable sign = getIntent().getSerializableExtra("sign");
        if (code instanceof LPJoinCodeEnterRoomModel) {
            LiveSDK.enterRoom(this, (LPJoinCodeEnterRoomModel) code, launchListener);
        } else if (sign instanceof LPSignEnterRoomModel) {
            LiveSDK.enterRoom(this, (LPSignEnterRoomModel) sign, launchListener);
        } else {
            finish();
        }
    }

    private void onRoomEntered(LiveRoom liveRoom) {
        if (isFinishing()) {
            liveRoom.quitRoom();
            return;
        }
        liveRoom.getRecorder().setCaptureVideoDefinition(InteractiveClassUI.defaultResolution);
        router = new RouterImpl(liveRoom);
        setContentView(R.layout.activity_group_class);
        subscribeRouter();

        statusBarWindow = new StatusBarWindow(this);
        addWindow(R.id.activity_group_class_status_bar_container, statusBarWindow.getView());

        setRoomStatus(true);
    }

    private void subscribeRouter() {
        disposables.add(router.getSubjectByKey(EventKey.ReminderMessage)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showToast));
        disposables.add(router.getSubjectByKey(EventKey.ReminderErrorMessage)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showToast));
        disposables.add(router.getSubjectByKey(EventKey.CloseDialog)
                .ofType(Boolean.class)
                .filter(show -> show)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> showExitDialog()));
    }

    private void addWindow(int containerId, android.view.View view) {
        ((ViewGroup) findViewById(containerId)).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setRoomStatus(boolean active) {
        isRoomActive = active;
        for (IRoomStatusListener listener : roomStatusListeners) {
            listener.onRoomStatusChange(active);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showEnterError(LPError error) {
        Toast.makeText(this, getString(R.string.bjy_group_enter_room_error, error.getMessage()), Toast.LENGTH_LONG).show();
        finish();
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bjy_group_exit_room_confirm)
                .setNegativeButton(R.string.bjysc_cancel, null)
                .setPositiveButton(R.string.bjysc_confirm, (DialogInterface dialog, int which) -> finish())
                .show();
    }

    @Override
    public IRouter getRouter() {
        return router;
    }

    @Override
    public LiveRoom getLiveRoom() {
        return router == null ? null : router.getLiveRoom();
    }

    @Override
    public void addRoomStatusListener(IRoomStatusListener listener) {
        if (!roomStatusListeners.contains(listener)) {
            roomStatusListeners.add(listener);
        }
        if (isRoomActive) {
            listener.onRoomStatusChange(true);
        }
    }

    @Override
    public void removeRoomStatusListener(IRoomStatusListener listener) {
        roomStatusListeners.remove(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        if (router != null) {
            setRoomStatus(false);
            if (statusBarWindow != null) {
                statusBarWindow.onDestroy();
            }
            router.release();
        }
        roomStatusListeners.clear();
    }
}
