/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's speaker is
 * a device this machine does not have: each play prints one line, so a run shows what the game
 * asked of the device.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound.play(" + loop + "): " + data.length + " tone bytes");
    }
}
