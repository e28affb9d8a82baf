/*
 * Callback receiving a device's new level and mute flag.
 */
package com.syratec.softphone;

public interface SoundDeviceVolumeHandler {
    void onVolumeChanged(int level, boolean muted);
}
