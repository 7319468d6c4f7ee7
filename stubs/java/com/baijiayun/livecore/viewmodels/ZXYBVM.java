// Stand-in for the SDK's ZXYBVM: the hand-writing board; none is paired here.
package com.baijiayun.livecore.viewmodels;

import com.baijiayun.livebase.context.LPConstants;
import com.zxyb.zxybbaselib.ble.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class ZXYBVM {
    public boolean enableUseHandWritingBoard() {
        return false;
    }

    public LPConstants.ZXYBConnectType getConnectType() {
        return LPConstants.ZXYBConnectType.TYPE_BLE;
    }

    public List<BleDevice> getRecentBleDevices() {
        return new ArrayList<>();
    }
}
