/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The phone's
 * lights and vibra are a device this machine does not have: each call prints one line, so a run
 * shows what the game asked of the device.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
