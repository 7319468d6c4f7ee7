// Stand-in for the SDK's WritingBoardWrapper: the hand-writing board entry of the menu. No board
// driver is present in this build: a scan reports the room's recently paired boards, and a chosen
// board fails to connect, leaving the icon in its disconnected state.
package com.baijiayun.liveuibase.toolbox.zxyb;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.liveuibase.R;
import com.zxyb.zxybbaselib.ble.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class WritingBoardWrapper {
    private static final long SCAN_MS = 2000;
    private static final long CONNECT_MS = 1500;

    private final AppCompatActivity activity;
    private final LiveRoom liveRoom;
    private final ImageView anchorIcon;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Config config = new Config();
    private DeviceScanCallback deviceScanCallback;
    private ConnectStateCallback connectStateCallback;
    private AlertDialog dialog;
    private boolean scanning;
    private boolean destroyed;

    public WritingBoardWrapper(AppCompatActivity activity, LiveRoom liveRoom, ImageView anchorIcon) {
        this.activity = activity;
        this.liveRoom = liveRoom;
        this.anchorIcon = anchorIcon;
    }

    public void setConfig(Config config) {
        this.config = config == null ? new Config() : config;
        showDisconnectedIcon();
    }

    public void setDeviceScanCallback(DeviceScanCallback deviceScanCallback) {
        this.deviceScanCallback = deviceScanCallback;
    }

    public void setConnectStateCallback(ConnectStateCallback connectStateCallback) {
        this.connectStateCallback = connectStateCallback;
    }

    /** Scans for boards, then lets the user pick one of those found. */
    public void showBleDialogWithPermission() {
        if (destroyed || scanning || activity == null) return;
        scanning = true;
        List<BleDevice> found = liveRoom == null ? new ArrayList<>() : new ArrayList<>(liveRoom.getZXYBVM().getRecentBleDevices());
        if (deviceScanCallback != null) {
            deviceScanCallback.onStartScan();
            for (BleDevice device : found) deviceScanCallback.onScanDevice(device);
        }
        handler.postDelayed(() -> {
            scanning = false;
            if (deviceScanCallback != null) deviceScanCallback.onStopScan();
            showDeviceDialog(found);
        }, SCAN_MS);
    }

    private void showDeviceDialog(List<BleDevice> found) {
        if (destroyed || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.uibase_zxyb_title)
                .setNegativeButton(R.string.uibase_cancel, null);
        if (found.isEmpty()) {
            builder.setMessage(R.string.uibase_zxyb_no_device);
        } else {
            String[] names = new String[found.size()];
            for (int i = 0; i < names.length; i++) {
                BleDevice device = found.get(i);
                names[i] = device.name != null ? device.name : String.valueOf(device.address);
            }
            builder.setItems(names, (d, which) -> connect());
        }
        dialog = builder.show();
    }

    private void connect() {
        notifyState(LPConstants.ZXYBConnectStatus.CONNECT_STATUS_CONNECTING);
        handler.postDelayed(() -> {
            notifyState(LPConstants.ZXYBConnectStatus.CONNECT_STATUS_FAIL);
            showDisconnectedIcon();
        }, CONNECT_MS);
    }

    private void notifyState(LPConstants.ZXYBConnectStatus status) {
        if (!destroyed && connectStateCallback != null) connectStateCallback.onConnectStateChange(status);
    }

    private void showDisconnectedIcon() {
        if (anchorIcon == null) return;
        boolean usb = liveRoom != null && liveRoom.getZXYBVM().getConnectType() == LPConstants.ZXYBConnectType.TYPE_USB;
        int res = usb ? config.usbDisconnectResId : config.bleDisconnectResId;
        if (res != 0) anchorIcon.setImageResource(res);
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    /** Icons of the menu entry for each board state. */
    public static class Config {
        int bleConnectResId, bleDisconnectResId, bleSleepResId;
        int usbConnectResId, usbDisconnectResId, usbSleepResId;

        public Config() {
        }

        public void setBleConnectResId(int resId) {
            bleConnectResId = resId;
        }

        public void setBleDisconnectResId(int resId) {
            bleDisconnectResId = resId;
        }

        public void setBleSleepResId(int resId) {
            bleSleepResId = resId;
        }

        public void setUsbConnectResId(int resId) {
            usbConnectResId = resId;
        }

        public void setUsbDisconnectResId(int resId) {
            usbDisconnectResId = resId;
        }

        public void setUsbSleepResId(int resId) {
            usbSleepResId = resId;
        }
    }

    public interface DeviceScanCallback {
        void onStartScan();

        void onScanDevice(@Nullable BleDevice bleDevice);

        void onStopScan();
    }

    public interface ConnectStateCallback {
        void onConnectStateChange(LPConstants.ZXYBConnectStatus status);
    }
}
