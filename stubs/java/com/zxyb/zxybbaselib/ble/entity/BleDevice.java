// Stand-in for the SDK's BleDevice: a hand-writing board found over Bluetooth LE.
package com.zxyb.zxybbaselib.ble.entity;

public class BleDevice {
    public String name;
    public String address;

    public BleDevice() {
    }

    public BleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
